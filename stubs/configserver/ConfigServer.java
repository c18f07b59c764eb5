package configserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * STAND-IN for the per-customer config server behind CustomMadeManager (a server that cannot be
 * reached here): HTTP on this machine serving a JSON file at /custom_made, read anew on each
 * request so an edit shows at the next one. Runs alone with {@link #main} or inside tests.
 */
public class ConfigServer {
    private final HttpServer mServer;

    /** Port 0 takes a free port. */
    public ConfigServer(int port, File json) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/custom_made", exchange -> {
            byte[] body;
            int code = 200;
            try {
                body = Files.readAllBytes(json.toPath());
            } catch (IOException e) {
                body = String.valueOf(e).getBytes();
                code = 500;
            }
            exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** {@code java configserver.ConfigServer [port [json]]}: default 36103 and stubs/configserver/custom_made.json. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 36103;
        File json = new File(args.length > 1 ? args[1] : "stubs/configserver/custom_made.json");
        new ConfigServer(port, json);
        System.out.println("[ConfigServer] serving " + json + " on port " + port);
    }
}
