package net.fennora.carman.sdk_communication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One frame of the link: int cmd, int length, payload (UTF-8 JSON for structured payloads, raw
 * bytes for custom data). The command ids are shared by the phone and the head unit.
 */
public final class PxcFrame {
    /** phone to car */
    public static final int P2C_PHONE_INFO = 0x0001;
    public static final int P2C_AUTH_RESULT = 0x0002;
    public static final int P2C_CUSTOM_DATA = 0x0003;
    public static final int P2C_PHONE_SIGNAL = 0x0004;
    public static final int P2C_EC_STATUS = 0x0005;
    public static final int P2C_NET_LINK_SERVICE = 0x0010;
    public static final int P2C_BACKGROUND_RUNNING_RESULT = 0x0011;
    /** the current track: {"sources","title","singer","duration","playing"} */
    public static final int P2C_MUSIC_INFO = 0x0030;
    /** the car runs an adb shell command against the phone: {"id","cmd"}; the reply is C2P_ADB_SHELL_RESULT */
    public static final int P2C_ADB_SHELL_CMD = 0x0050;
    /** the car opens its Bluetooth settings (no payload) */
    public static final int P2C_CAR_BLUETOOTH_SETTING = 0x0051;
    /** open ({"page","open":true}) or close ({"open":false}) a page on the car */
    public static final int P2C_OPEN_PAGE = 0x0040;
    /** the orientation of the app the car shows: {"orientation"}, 100 landscape, 200 portrait */
    public static final int P2C_ORIENTATION = 0x0041;
    /** stop the car's overlays in the mask: {"mask"}, 1 = the safe-drive overlay */
    public static final int P2C_STOP_OVERLAY = 0x0042;
    /** bring the phone's screen to the front of the car: {"reason"} */
    public static final int P2C_EC_FRONT = 0x0043;
    /** restart the split-screen mirror (no payload) */
    public static final int P2C_RESTART_MIRROR = 0x0044;
    /** navigation started ({"navigating":true,"name","lat","lon"}: the destination) or stopped ({"navigating":false}) */
    public static final int P2C_NAVI_STATUS = 0x0060;
    /** the car goes back to its own desktop (no payload) */
    public static final int P2C_BACK_DESKTOP = 0x0070;
    /** car to phone */
    public static final int C2P_CLIENT_INFO = 0x1001;
    public static final int C2P_CUSTOM_DATA = 0x1003;
    /** The car opens ({"open":true}, or no payload) or closes ({"open":false}) the virtual screen. */
    public static final int C2P_VIRTUAL_SCREEN = 0x1020;
    /** The car's voice wake-up (MVW) was switched: {"open":bool}. */
    public static final int C2P_MVW_STATUS = 0x1021;
    /** the net-link service state and the traffic it saved: {"enable":bool,"savedKB":int} */
    public static final int C2P_NET_LINK_STATUS = 0x1010;
    /** the head unit's requests to the app (no payload), 0x1011..0x1019 */
    public static final int C2P_REQUEST_ALERT_WINDOW = 0x1011;
    public static final int C2P_REQUEST_MEDIA_PROJECTION = 0x1012;
    public static final int C2P_REQUEST_BACKGROUND_LOCATION = 0x1013;
    public static final int C2P_REQUEST_IGNORE_BATTERY = 0x1014;
    public static final int C2P_REQUEST_READ_STORAGE = 0x1015;
    public static final int C2P_REQUEST_BACKGROUND_RUNNING = 0x1016;
    public static final int C2P_TRUE_MIRROR_FOREGROUND = 0x1017;
    public static final int C2P_OPEN_NAVI_FOREGROUND = 0x1018;
    public static final int C2P_OPEN_LOCAL_MUSIC_FOREGROUND = 0x1019;
    /** the car asks to download, install and power on the twin space (no payload) */
    public static final int C2P_TWIN_SPACE_INSTALL = 0x1030;
    /** the car asks to uninstall the twin space (no payload) */
    public static final int C2P_TWIN_SPACE_UNINSTALL = 0x1031;
    /** the car asks to install an app into the twin space: {"pkg"} */
    public static final int C2P_TWIN_SPACE_INSTALL_APP = 0x1032;
    /** the output (stdout and stderr) of P2C_ADB_SHELL_CMD: {"id","output"} */
    public static final int C2P_ADB_SHELL_RESULT = 0x1050;
    /** the car asks for the open-Bluetooth dialog: {"operateState"} (1 on the car, 0 on the phone) */
    public static final int C2P_OPEN_BLUETOOTH = 0x1051;
    /** the car asks for the tip to switch its audio to Bluetooth (A2DP) (no payload) */
    public static final int C2P_SWITCH_A2DP_TIP = 0x1052;
    /** the page the car shows now: {"page"}, 0 = its home */
    public static final int C2P_CAR_PAGE = 0x1040;
    /** the car's home key (no payload) */
    public static final int C2P_HOME_KEY = 0x1070;
    /** link states of an NI head unit (no payload): its mirror of the phone's apps is up, or down */
    public static final int C2P_STATE_NI_MIRROR_ON = 0x10010;
    public static final int C2P_STATE_NI_MIRROR_OFF = 0x10011;

    private static final int MAX_LENGTH = 16 * 1024 * 1024;

    public final int cmd;
    public final byte[] payload;

    public PxcFrame(int cmd, byte[] payload) {
        this.cmd = cmd;
        this.payload = payload == null ? new byte[0] : payload;
    }

    public String text() {
        return new String(payload, StandardCharsets.UTF_8);
    }

    public static PxcFrame read(DataInputStream in) throws IOException {
        int cmd = in.readInt();
        int length = in.readInt();
        if (length < 0 || length > MAX_LENGTH) throw new IOException("bad frame length " + length);
        byte[] payload = new byte[length];
        in.readFully(payload);
        return new PxcFrame(cmd, payload);
    }

    public static void write(DataOutputStream out, int cmd, byte[] payload) throws IOException {
        synchronized (out) {
            out.writeInt(cmd);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }

    /** Custom data: int type, then the bytes. */
    public static byte[] customPayload(int type, byte[] data) {
        byte[] payload = new byte[4 + data.length];
        payload[0] = (byte) (type >>> 24);
        payload[1] = (byte) (type >>> 16);
        payload[2] = (byte) (type >>> 8);
        payload[3] = (byte) type;
        System.arraycopy(data, 0, payload, 4, data.length);
        return payload;
    }

    public int customType() {
        return ((payload[0] & 0xff) << 24) | ((payload[1] & 0xff) << 16) | ((payload[2] & 0xff) << 8) | (payload[3] & 0xff);
    }

    public byte[] customData() {
        byte[] data = new byte[payload.length - 4];
        System.arraycopy(payload, 4, data, 0, data.length);
        return data;
    }
}
