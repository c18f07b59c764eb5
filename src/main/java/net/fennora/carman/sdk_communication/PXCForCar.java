package net.fennora.carman.sdk_communication;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_EC_FRONT;
import net.fennora.carman.sdk_communication.P2C.P2CCommand;
import net.fennora.carman.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The session with the head unit: the socket, the car's client info, the link status, sending
 * commands and reading what the car sends. One object for the process: it survives reconnects.
 */
public class PXCForCar {
    private static final String TAG = "PXCForCar";
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_DISCONNECTED = 2;

    private volatile Socket mSocket;
    private volatile DataOutputStream mOut;
    private DataInputStream mIn;
    private volatile JSONObject mClientInfo = new JSONObject();
    private volatile int mStatus = STATUS_DISCONNECTED;
    private volatile int mConnectType;
    /** Writes off the caller's thread (the main thread may not touch the network), in order. */
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "PXCForCar-writer");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Opens the socket, introduces the phone and waits for the car's client info, all before the
     * deadline.
     */
    synchronized JSONObject open(String host, int port, P2CCommand hello, long deadline) throws IOException {
        close();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), (int) Math.max(1, deadline - System.currentTimeMillis()));
            socket.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            PxcFrame.write(out, hello.getCmd(), hello.getPayload());
            PxcFrame frame = PxcFrame.read(in);
            if (frame.cmd != PxcFrame.C2P_CLIENT_INFO) throw new IOException("no client info: " + frame.cmd);
            JSONObject info = new JSONObject(frame.text());
            socket.setSoTimeout(0);
            mSocket = socket;
            mOut = out;
            mIn = in;
            mClientInfo = info;
            return info;
        } catch (JSONException | SocketTimeoutException e) {
            socket.close();
            throw new IOException(e);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /** The link is up: status 1 and a reader that hands every frame on until the socket ends. */
    void establish(int connectType, Consumer<PxcFrame> onFrame, Runnable onClosed) throws IOException {
        Socket socket = mSocket;
        DataInputStream in = mIn;
        if (socket == null) throw new IOException("not open");
        mConnectType = connectType;
        mStatus = STATUS_CONNECTED;
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    onFrame.accept(PxcFrame.read(in));
                }
            } catch (IOException e) {
                L.d(TAG, "reader ends: " + e);
            }
            if (closeIfCurrent(socket)) onClosed.run();
        }, "PXCForCar-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private synchronized boolean closeIfCurrent(Socket socket) {
        if (mSocket != socket) return false;
        close();
        return true;
    }

    /** Closes the socket; true when a link was open. */
    synchronized boolean close() {
        Socket socket = mSocket;
        mSocket = null;
        mOut = null;
        mStatus = STATUS_DISCONNECTED;
        if (socket == null) return false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    void send(P2CCommand cmd) throws IOException {
        write(cmd.getCmd(), payloadOf(cmd));
    }

    private void write(int cmd, byte[] payload) throws IOException {
        DataOutputStream out = mOut;
        if (out == null) throw new IOException("not connected");
        PxcFrame.write(out, cmd, payload);
    }

    private static byte[] payloadOf(P2CCommand cmd) throws IOException {
        try {
            return cmd.getPayload();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * When the link is up the command is serialised now and written in order on the writer
     * thread; otherwise it is dropped.
     */
    public void addSendCmdIfConnected(P2CCommand cmd) {
        if (!isConnecting()) {
            L.d(TAG, "drop " + cmd.getClass().getSimpleName() + ": not connected");
            return;
        }
        try {
            byte[] payload = payloadOf(cmd);
            mWriter.execute(() -> {
                try {
                    write(cmd.getCmd(), payload);
                } catch (IOException e) {
                    L.e(TAG, e);
                }
            });
        } catch (IOException e) {
            L.e(TAG, e);
        }
    }

    /** True while the link with the head unit is up. */
    public boolean isConnecting() {
        return mOut != null && mStatus != STATUS_DISCONNECTED;
    }

    public int getStatus() {
        return mStatus;
    }

    void setStatus(int status) {
        mStatus = status;
    }

    public int getConnectType() {
        return mConnectType;
    }

    public JSONObject getClientInfo() {
        return mClientInfo;
    }

    public String getHuid() {
        return mClientInfo.optString("huid");
    }

    public String getCarName() {
        return mClientInfo.optString("name");
    }

    /** The car is a DA product (client info "daProduct"). */
    public boolean isDAProduct() {
        return mClientInfo.optBoolean("daProduct");
    }

    /** The car takes phone calls over Bluetooth (client info "supportBTCall"). */
    public boolean isSupportBTCall() {
        return mClientInfo.optBoolean("supportBTCall");
    }

    /** The car opens its Bluetooth settings on ECP_P2C_CAR_BLUETOOTH_SETTING (client info "supportBTSetting"). */
    public boolean supportBTSetting() {
        return mClientInfo.optBoolean("supportBTSetting");
    }

    /** The car's channel wants the tip to switch its audio to Bluetooth (client info "switchBtA2dpTip"). */
    public boolean shouldShowSwitchBtA2dpTip() {
        return mClientInfo.optBoolean("switchBtA2dpTip");
    }

    /** The car's customer channel (client info "channel") is SD14. */
    public boolean channelSD14() {
        return "SD14".equals(mClientInfo.optString("channel"));
    }

    public boolean channelSD17() {
        return "SD17".equals(mClientInfo.optString("channel"));
    }

    public boolean channelSD18() {
        return "SD18".equals(mClientInfo.optString("channel"));
    }

    /** The car is an "Ni" product (client info "niProduct"): apps open only with the screen-capture grant. */
    public boolean isNiProduct() {
        return mClientInfo.optBoolean("niProduct");
    }

    /** The car has a desktop of its own to go back to (client info "supportBackDesktop"). */
    public boolean supportBackDesktop() {
        return mClientInfo.optBoolean("supportBackDesktop");
    }

    /** The car shows the phone's mirrored screen (client info "screenMirroring"). */
    public boolean supportScreenMirroring() {
        return mClientInfo.optBoolean("screenMirroring");
    }

    /** The car takes the true (system) mirror only (client info "fixTrueMirror"). */
    public boolean isFixTrueMirror() {
        return mClientInfo.optBoolean("fixTrueMirror");
    }

    /** Asks the car to show the phone's screen in front. */
    public void switchEc2Front(String reason) {
        L.d(TAG, "switchEc2Front" + reason);
        addSendCmdIfConnected(new ECP_P2C_EC_FRONT(MainApplication.getInstance(), reason));
    }
}
