package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Asks the car (the adb host on a USB link) to run a shell command on the phone. Each send gets
 * its own request id, tied to the callback that is current at that moment; the car's reply
 * carries the id, so a late reply reaches its own callback, never a later one's.
 */
public class ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD extends P2CCommand {
    private static final String TAG = "ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD";
    /** Requests still waiting for a reply; the oldest are dropped past 32. */
    private static final Map<Long, OnShellResult> PENDING = new LinkedHashMap<Long, OnShellResult>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, OnShellResult> eldest) {
            return size() > 32;
        }
    };
    private static final AtomicLong NEXT_ID = new AtomicLong();

    /** The command's output (stdout and stderr), on the link's reader thread. */
    public interface OnShellResult {
        void onResult(String value);
    }

    private volatile String mCmd;
    private volatile OnShellResult mCallback;

    public ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD(Context context) {
        super(context);
    }

    /** Replaces the command and the callback; the next send goes out with both. */
    public void setShellCmd(String cmd, OnShellResult callback) {
        mCmd = cmd;
        mCallback = callback;
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_ADB_SHELL_CMD;
    }

    /** Built at send time: a new id for the callback current now. */
    @Override
    protected JSONObject toJson() throws JSONException {
        long id = NEXT_ID.incrementAndGet();
        OnShellResult callback = mCallback;
        if (callback != null) {
            synchronized (PENDING) {
                PENDING.put(id, callback);
            }
        }
        return new JSONObject().put("id", id).put("cmd", mCmd);
    }

    /** The car's reply (C2P_ADB_SHELL_RESULT): hands the output to the request's callback. */
    public static void onResult(PxcFrame frame) {
        OnShellResult callback;
        String output;
        try {
            JSONObject reply = new JSONObject(frame.text());
            output = reply.optString("output");
            synchronized (PENDING) {
                callback = PENDING.remove(reply.optLong("id"));
            }
        } catch (JSONException e) {
            L.e(TAG, e);
            return;
        }
        if (callback == null) {
            L.d(TAG, "no request for " + frame.text());
        } else {
            callback.onResult(output);
        }
    }
}
