package headunit;

import net.fennora.carman.sdk_communication.PxcFrame;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the car's head unit (a device): a small TCP server on this machine playing the
 * car's side of the link. It answers the phone's introduction with its client info, waits for the
 * pairing answer, keeps every frame the phone sends and sends what it is told to (custom data,
 * car-side events). As the adb host of a USB link it runs the shell commands the phone asks for
 * with {@code sh -c} on this machine and returns their output. Runs alone with {@link #main} or
 * inside tests.
 */
public class HeadUnit {
    private final ServerSocket mServer;
    private final JSONObject mClientInfo;
    private final List<PxcFrame> mReceived = new ArrayList<>();
    private volatile Socket mPhone;
    private volatile DataOutputStream mOut;
    private volatile boolean mPaired;
    private volatile boolean mNetLinkEnabled;
    private volatile String mNaviDestination;
    /** A folder searched first for the shell commands' programs (PATH), or null. */
    public volatile File shellBin;

    /** Port 0 takes a free port. */
    public HeadUnit(int port, JSONObject clientInfo) throws IOException {
        mServer = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        mClientInfo = clientInfo;
        Thread accept = new Thread(this::acceptLoop, "HeadUnit-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * The default client info: name, huid, mac, screen (size, dpi, type 4 = square, round), whether
     * the car shows the phone's virtual screen at once, voice wake-up (MVW) open, VR text support,
     * DA product, Bluetooth calls and settings, the A2DP tip, the customer channel, NI product, a
     * desktop of its own, mirroring of the phone's screen and the fixed true mirror.
     */
    public static JSONObject defaultClientInfo() {
        try {
            return new JSONObject().put("name", "CAR-000001").put("huid", "HU-000001")
                    .put("mac", "02:00:00:00:00:01").put("screenWidth", 1280).put("screenHeight", 720)
                    .put("densityDpi", 160)
                    .put("screenType", 0).put("screenCircle", false).put("virtualScreen", false)
                    .put("mvwOpen", false).put("supportVrText", false).put("daProduct", false)
                    .put("supportBTCall", true).put("supportBTSetting", true).put("switchBtA2dpTip", true)
                    .put("channel", "SD01").put("niProduct", false).put("supportBackDesktop", true)
                    .put("screenMirroring", false).put("fixTrueMirror", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public JSONObject getClientInfo() {
        return mClientInfo;
    }

    /** Where the phone navigates to, or null while it does not. */
    public String getNaviDestination() {
        return mNaviDestination;
    }

    /** True once the phone agreed to pair and the link is up. */
    public boolean isPaired() {
        return mPaired && mPhone != null;
    }

    private void acceptLoop() {
        while (!mServer.isClosed()) {
            try {
                Socket socket = mServer.accept();
                serve(socket);
            } catch (IOException e) {
                log("accept ends: " + e.getMessage());
            }
        }
    }

    /** One phone at a time: the link ends when the phone or the car closes it. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            mOut = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            mPhone = s;
            // accept() can still hand over a connection that raced with stop().
            if (mServer.isClosed()) return;
            while (true) {
                PxcFrame frame = PxcFrame.read(in);
                // handled first, so whoever awaits the frame sees the state it set
                handle(frame);
                synchronized (mReceived) {
                    mReceived.add(frame);
                    mReceived.notifyAll();
                }
            }
        } catch (IOException | JSONException e) {
            log("phone link ends: " + e.getMessage());
        } finally {
            mPhone = null;
            mOut = null;
            mPaired = false;
        }
    }

    private void handle(PxcFrame frame) throws IOException, JSONException {
        switch (frame.cmd) {
            case PxcFrame.P2C_PHONE_INFO:
                log("phone: " + frame.text());
                send(PxcFrame.C2P_CLIENT_INFO, mClientInfo.toString().getBytes(StandardCharsets.UTF_8));
                break;
            case PxcFrame.P2C_AUTH_RESULT:
                mPaired = new JSONObject(frame.text()).optBoolean("agree");
                log("paired: " + mPaired);
                if (!mPaired) disconnect();
                break;
            case PxcFrame.P2C_NET_LINK_SERVICE:
                mNetLinkEnabled = new JSONObject(frame.text()).optBoolean("enable");
                log("net link service: " + mNetLinkEnabled);
                break;
            case PxcFrame.P2C_MUSIC_INFO:
                JSONObject music = new JSONObject(frame.text());
                log((music.optBoolean("playing") ? "playing: " : "paused: ") + music.optString("title") + " - " + music.optString("singer"));
                break;
            case PxcFrame.P2C_ADB_SHELL_CMD:
                JSONObject req = new JSONObject(frame.text());
                new Thread(() -> runShell(req.optLong("id"), req.optString("cmd")), "HeadUnit-shell").start();
                break;
            case PxcFrame.P2C_CAR_BLUETOOTH_SETTING:
                log("opens the Bluetooth settings");
                break;
            case PxcFrame.P2C_OPEN_PAGE:
                JSONObject page = new JSONObject(frame.text());
                showPage(page.optBoolean("open") ? page.optInt("page") : 0);
                break;
            case PxcFrame.P2C_EC_FRONT:
                log("phone to front (" + new JSONObject(frame.text()).optString("reason").trim() + ")");
                send(PxcFrame.C2P_VIRTUAL_SCREEN, "{\"open\":true}".getBytes(StandardCharsets.UTF_8));
                break;
            case PxcFrame.P2C_ORIENTATION:
                log("app shown " + (new JSONObject(frame.text()).optInt("orientation") == 100 ? "landscape" : "portrait"));
                break;
            case PxcFrame.P2C_NAVI_STATUS:
                JSONObject navi = new JSONObject(frame.text());
                mNaviDestination = navi.optBoolean("navigating") ? navi.optString("name") : null;
                log(mNaviDestination == null ? "navigation stopped" : "navigating to " + mNaviDestination);
                break;
            case PxcFrame.P2C_BACK_DESKTOP:
                log("shows its own desktop: the phone's virtual screen closes");
                send(PxcFrame.C2P_VIRTUAL_SCREEN, "{\"open\":false}".getBytes(StandardCharsets.UTF_8));
                break;
            case PxcFrame.P2C_CUSTOM_DATA:
                log("custom data " + frame.customType() + ": " + new String(frame.customData(), StandardCharsets.UTF_8));
                break;
            default:
                log("frame " + frame.cmd + ": " + frame.text());
        }
    }

    /** Runs the command with {@code sh -c} and replies with its output (stdout and stderr). */
    private void runShell(long id, String cmd) {
        String output;
        try {
            ProcessBuilder pb = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true);
            File bin = shellBin;
            if (bin != null) pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
            Process process = pb.start();
            output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            output = String.valueOf(e.getMessage());
        }
        log("shell " + cmd + ": " + output.trim());
        try {
            send(PxcFrame.C2P_ADB_SHELL_RESULT, new JSONObject().put("id", id).put("output", output).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            log("shell reply failed: " + e.getMessage());
        }
    }

    public void send(int cmd, byte[] payload) throws IOException {
        DataOutputStream out = mOut;
        if (out == null) throw new IOException("no phone connected");
        PxcFrame.write(out, cmd, payload);
    }

    public void sendCustomData(int type, byte[] data) throws IOException {
        send(PxcFrame.C2P_CUSTOM_DATA, PxcFrame.customPayload(type, data));
    }

    /** Reports the net-link service as the phone last set it, with the traffic it saved (KB). */
    public void reportNetLink(int savedKB) throws IOException, JSONException {
        JSONObject report = new JSONObject().put("enable", mNetLinkEnabled).put("savedKB", savedKB);
        send(PxcFrame.C2P_NET_LINK_STATUS, report.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Shows this page of the car (0: its home) and tells the phone. */
    public void showPage(int page) throws IOException {
        log("page " + page);
        send(PxcFrame.C2P_CAR_PAGE, ("{\"page\":" + page + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** Names of the car's requests to the app, for {@code ask <name>}. */
    private static final String[] REQUESTS = {"alert", "capture", "location", "battery", "storage",
            "background", "mirror", "navi", "music"};

    /** Sends a request of the car to the app: one of {@link #REQUESTS}. */
    public void ask(String name) throws IOException {
        int i = Arrays.asList(REQUESTS).indexOf(name);
        if (i < 0) throw new IllegalArgumentException("unknown request " + name);
        send(PxcFrame.C2P_REQUEST_ALERT_WINDOW + i, new byte[0]);
    }

    /** Asks the phone to install (download, install, power on) or to uninstall its twin space. */
    public void askTwinSpace(boolean install) throws IOException {
        send(install ? PxcFrame.C2P_TWIN_SPACE_INSTALL : PxcFrame.C2P_TWIN_SPACE_UNINSTALL, new byte[0]);
    }

    /** Asks the phone to install this app into its twin space. */
    public void askTwinSpaceApp(String pkg) throws IOException, JSONException {
        send(PxcFrame.C2P_TWIN_SPACE_INSTALL_APP, new JSONObject().put("pkg", pkg).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Asks the phone for the open-Bluetooth dialog (1 on the car, 0 on the phone). */
    public void askBluetooth(int operateState) throws IOException, JSONException {
        send(PxcFrame.C2P_OPEN_BLUETOOTH, new JSONObject().put("operateState", operateState).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Asks the phone for the tip to switch the car's audio to Bluetooth (A2DP). */
    public void askA2dpTip() throws IOException {
        send(PxcFrame.C2P_SWITCH_A2DP_TIP, new byte[0]);
    }

    /** The home key: the phone's home grid on the car goes home. */
    public void pressHome() throws IOException {
        send(PxcFrame.C2P_HOME_KEY, new byte[0]);
    }

    /** As an NI head unit: its mirror of the phone's apps came up or went down. */
    public void sendNiMirrorState(boolean on) throws IOException {
        send(on ? PxcFrame.C2P_STATE_NI_MIRROR_ON : PxcFrame.C2P_STATE_NI_MIRROR_OFF, new byte[0]);
    }

    /** Waits for the next frame of this command that the phone sent, or null after the timeout. */
    public PxcFrame awaitFrame(int cmd, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (mReceived) {
            while (true) {
                for (int i = 0; i < mReceived.size(); i++) {
                    if (mReceived.get(i).cmd == cmd) return mReceived.remove(i);
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return null;
                mReceived.wait(left);
            }
        }
    }

    public void disconnect() {
        Socket phone = mPhone;
        if (phone == null) return;
        try {
            phone.close();
        } catch (IOException ignored) {
        }
    }

    public void stop() {
        try {
            mServer.close();
        } catch (IOException ignored) {
        }
        disconnect();
    }

    private static void log(String msg) {
        System.out.println("[HeadUnit] " + msg);
    }

    /**
     * {@code java headunit.HeadUnit [port]}: serves on this machine (default port 36101) and reads
     * commands from standard input: {@code custom <type> <text>}, {@code send <cmd> <json>},
     * {@code netlink <savedKB>}, {@code ask <request>}, {@code twinspace install|uninstall|<app package>}, {@code page <n>},
     * {@code bluetooth 0|1}, {@code a2dptip}, {@code home}, {@code nimirror on|off}, {@code disconnect}, {@code quit}.
     */
    public static void main(String[] args) throws IOException {
        HeadUnit unit = new HeadUnit(args.length > 0 ? Integer.parseInt(args[0]) : 36101, defaultClientInfo());
        log("listening on 127.0.0.1:" + unit.getPort());
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] parts = line.trim().split(" ", 3);
            try {
                switch (parts[0]) {
                    case "custom":
                        unit.sendCustomData(Integer.parseInt(parts[1]), parts[2].getBytes(StandardCharsets.UTF_8));
                        break;
                    case "send":
                        unit.send(Integer.decode(parts[1]), (parts.length > 2 ? parts[2] : "").getBytes(StandardCharsets.UTF_8));
                        break;
                    case "netlink":
                        unit.reportNetLink(Integer.parseInt(parts[1]));
                        break;
                    case "ask":
                        unit.ask(parts[1]);
                        break;
                    case "twinspace":
                        if (parts[1].equals("install") || parts[1].equals("uninstall")) unit.askTwinSpace(parts[1].equals("install"));
                        else unit.askTwinSpaceApp(parts[1]);
                        break;
                    case "bluetooth":
                        unit.askBluetooth(Integer.parseInt(parts[1]));
                        break;
                    case "a2dptip":
                        unit.askA2dpTip();
                        break;
                    case "page":
                        unit.showPage(Integer.parseInt(parts[1]));
                        break;
                    case "home":
                        unit.pressHome();
                        break;
                    case "nimirror":
                        unit.sendNiMirrorState(parts[1].equals("on"));
                        break;
                    case "disconnect":
                        unit.disconnect();
                        break;
                    case "quit":
                        unit.stop();
                        return;
                    default:
                        log("unknown command: " + line);
                }
            } catch (IOException | JSONException | RuntimeException e) {
                log("failed: " + e.getMessage());
            }
        }
        unit.stop();
    }
}
