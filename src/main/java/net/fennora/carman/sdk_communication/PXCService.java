/*
 * Connects are admitted one at a time under the object's lock, then run on a pool thread. That
 * thread retries the socket open until a deadline and checks the reported head unit against an
 * expected name or MAC. It then either asks the link listener to verify an unknown huid or
 * completes at once. A parked verification waits in the pending-auth slot until authAgree,
 * authRefuse or disconnect takes it. Completing sends the auth result, starts the reader, stores
 * the unit for reconnect and reports success. Each frame from the reader goes to a per-command
 * handler if one is set, otherwise to the link listener.
 */
package net.fennora.carman.sdk_communication;

import android.content.Context;
import android.text.TextUtils;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_AUTH_RESULT;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_EC_STATUS;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_PHONE_INFO;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.SpUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The link service: connects to the head unit (TCP to the address in the settings "pxc_host" and
 * "pxc_port", by default this machine), runs the pairing of unknown head units, remembers the
 * last one for reconnects and hands what the car sends to the link listener. Every connect path
 * (QR URL, USB accessory, Bluetooth, BLE) ends here and differs in the connect type it reports.
 */
public class PXCService {
    private static final String TAG = "PXCService";
    public static final int DEFAULT_PORT = 36101;
    /**
     * Milliseconds; every open retry of one connect shares the single deadline built from the
     * timeout passed in.
     */
    public static final int DEFAULT_TIMEOUT = 10000;

    /**
     * Codes handed to ConnectListener.onError, all negative, one for each way a connect ends
     * without a link.
     */
    public static final int ERR_NOT_STARTED = -10;
    public static final int ERR_BUSY = -11;
    public static final int ERR_TIMEOUT = -12;
    public static final int ERR_NOT_FOUND = -13;
    public static final int ERR_AUTH_REFUSED = -14;
    public static final int ERR_NO_LAST = -15;
    public static final int ERR_IO = -16;

    private static final String SP_HOST = "pxc_host";
    private static final String SP_PORT = "pxc_port";
    /**
     * Comma-joined huids the user agreed to; trusted() reads the whole set and authAgree rewrites
     * it.
     */
    private static final String SP_TRUSTED = "pxc_trusted_huids";
    /**
     * Connect type of the last completed link; absent reads as 0, which reconnect reports as
     * ERR_NO_LAST.
     */
    private static final String SP_LAST_TYPE = "pxc_last_type";
    private static final String SP_LAST_NAME = "pxc_last_name";

    /** Results of one connect, on the main thread. */
    public interface ConnectListener {
        /**
         * Posted on the main thread once the head unit passed the name/MAC check, before any
         * verification; a no-op unless overridden.
         */
        default void onFound(String name) {
        }

        void onSuccess();

        void onError(int code, String message);
    }

    /** The link's events for the EC facade, on the link's threads. */
    public interface LinkListener {
        /** True when the user is asked; false lets the connect go on. */
        boolean onVerifyAuth(String huName, String huid);

        void onConnected(PXCForCar car);

        void onStatusChanged(int status);

        void onFrame(PxcFrame frame);
    }

    /**
     * Double-checked singleton; volatile, so no thread sees a half-built instance.
     */
    private static volatile PXCService sInstance;
    private final PXCForCar mCar = new PXCForCar();
    private volatile LinkListener mLinkListener;
    /**
     * Looked up by the reader thread while other threads add or remove handlers.
     */
    private final Map<Integer, Consumer<PxcFrame>> mFrameHandlers = new ConcurrentHashMap<>();
    private volatile boolean mStarted;
    /**
     * Guarded by this: true from an admitted connect until endConnect, complete or disconnect
     * clears it, so a second connect meanwhile gets ERR_BUSY.
     */
    private boolean mConnecting;
    /**
     * Guarded by this: set only while onVerifyAuth has parked a connect and no answer or
     * disconnect has taken it yet.
     */
    private PendingAuth mPendingAuth;

    private static final class PendingAuth {
        final int type;
        final String huid;
        final ConnectListener listener;

        PendingAuth(int type, String huid, ConnectListener listener) {
            this.type = type;
            this.huid = huid;
            this.listener = listener;
        }
    }

    /**
     * The context argument is not used; settings go through the application context.
     */
    public static PXCService getInstance(Context ctx) {
        if (sInstance == null) {
            synchronized (PXCService.class) {
                if (sInstance == null) sInstance = new PXCService();
            }
        }
        return sInstance;
    }

    public PXCForCar getPXCForCar() {
        return mCar;
    }

    public void setLinkListener(LinkListener listener) {
        mLinkListener = listener;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        L.d(TAG, "start");
        mStarted = true;
    }

    /** Stops the service: the link goes down and connects are refused until start(). */
    public void stop() {
        L.d(TAG, "stop");
        mStarted = false;
        disconnect();
    }

    public void connect(int connectType, String expectName, String expectMac, int timeoutMs, ConnectListener l) {
        // Both checks and the flag set share one lock, so two concurrent callers cannot both pass
        // as not busy.
        synchronized (this) {
            if (!mStarted) {
                fail(l, ERR_NOT_STARTED, "link service not started");
                return;
            }
            if (mConnecting) {
                // Uses fail, not endConnect: this call never set the flag, and clearing it would
                // free the slot of the connect still running.
                fail(l, ERR_BUSY, "connecting");
                return;
            }
            mConnecting = true;
        }
        // The socket work runs on the pool, never on the caller's thread, which may be the main
        // thread.
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> doConnect(connectType, expectName, expectMac, timeoutMs, l));
    }

    /** Connects again to the last head unit. */
    public void reconnect(int timeoutMs, ConnectListener l) {
        int type = SpUtil.getInt(ctx(), SP_LAST_TYPE, 0);
        if (type == 0) {
            fail(l, ERR_NO_LAST, "no head unit connected before");
            return;
        }
        // The stored name becomes expectName, so a different head unit answering ends in
        // ERR_NOT_FOUND; a null name accepts any unit.
        connect(type, SpUtil.getString(ctx(), SP_LAST_NAME, null), null, timeoutMs, l);
    }

    /** The name of the last head unit, or "". */
    public String getLastCarName() {
        return SpUtil.getString(ctx(), SP_LAST_NAME, "");
    }

    private void doConnect(int type, String expectName, String expectMac, int timeoutMs, ConnectListener l) {
        String host = SpUtil.getString(ctx(), SP_HOST, "127.0.0.1");
        int port = SpUtil.getInt(ctx(), SP_PORT, DEFAULT_PORT);
        // One absolute deadline: open() derives its connect and read timeouts from whatever is
        // left of it.
        long deadline = System.currentTimeMillis() + timeoutMs;
        JSONObject info = null;
        // The head unit may come up late: try again until the deadline.
        while (info == null && mStarted && System.currentTimeMillis() < deadline) {
            try {
                info = mCar.open(host, port, new ECP_P2C_PHONE_INFO(ctx(), type), deadline);
            } catch (IOException e) {
                L.d(TAG, "connect " + host + ":" + port + " failed: " + e.getMessage());
                // Waits at most 300 ms between tries and never past the deadline: with 120 ms left
                // it sleeps 120, and with none left sleep returns at once.
                sleep(Math.min(300, deadline - System.currentTimeMillis()));
            }
        }
        // Also reached when stop() cleared mStarted during the retries, which is reported as
        // ERR_TIMEOUT as well.
        if (info == null) {
            endConnect(l, ERR_TIMEOUT, "connect timeout");
            return;
        }
        String huName = info.optString("name");
        String huid = info.optString("huid");
        boolean byName = !TextUtils.isEmpty(expectName) && expectName.equals(huName);
        boolean byMac = !TextUtils.isEmpty(expectMac) && expectMac.equalsIgnoreCase(info.optString("mac"));
        // With neither name nor MAC expected, any unit is accepted; otherwise one match suffices,
        // and the MAC ignores case. Example: expectName "A", no MAC and a unit named "B" give
        // ERR_NOT_FOUND.
        if ((!TextUtils.isEmpty(expectName) || !TextUtils.isEmpty(expectMac)) && !byName && !byMac) {
            // The socket that open() left in place must be closed, since no link will own it.
            mCar.close();
            endConnect(l, ERR_NOT_FOUND, "device not found: " + (TextUtils.isEmpty(expectName) ? expectMac : expectName));
            return;
        }
        if (l != null) CBThreadPoolExecutor.runOnMainThread(() -> l.onFound(huName));
        LinkListener listener = mLinkListener;
        // A listener is asked only for an unknown huid, and only when one is set; without a
        // listener an unknown unit completes without asking.
        if (!isTrusted(huid) && listener != null) {
            // The slot is filled before asking, so an answer given before onVerifyAuth returns
            // still finds it.
            synchronized (this) {
                mPendingAuth = new PendingAuth(type, huid, l);
            }
            // Returning leaves mConnecting true and the socket open until authAgree, authRefuse or
            // disconnect ends the connect.
            if (listener.onVerifyAuth(huName, huid)) return;
            synchronized (this) {
                // The listener declined to ask, so the slot is cleared and the connect goes on.
                mPendingAuth = null;
            }
        }
        complete(type, l);
    }

    private void complete(int type, ConnectListener l) {
        try {
            // Written on this thread before establish, and addSendCmdIfConnected drops commands
            // until establish sets the status, so the auth result is the first frame after the
            // phone info.
            mCar.send(new ECP_P2C_AUTH_RESULT(ctx(), true));
            // No longer busy before the link shows as up, so a connect made once it is up is taken.
            synchronized (this) {
                mConnecting = false;
            }
            mCar.establish(type, this::onFrame, this::onLinkClosed);
        } catch (IOException e) {
            mCar.close();
            // The message is "null" when the exception has none.
            endConnect(l, ERR_IO, String.valueOf(e.getMessage()));
            return;
        }
        // Stored only after a link is up, so reconnect targets a unit that completed a connect.
        SpUtil.put(ctx(), SP_LAST_TYPE, type);
        // Client info "name", or "" when absent; reconnect then passes "", which counts as no
        // expected name and accepts any unit.
        SpUtil.put(ctx(), SP_LAST_NAME, mCar.getCarName());
        LinkListener listener = mLinkListener;
        // onConnected runs on this pool thread; only the ConnectListener is moved to the main
        // thread.
        if (listener != null) listener.onConnected(mCar);
        if (l != null) CBThreadPoolExecutor.runOnMainThread(l::onSuccess);
    }

    /** The user trusts the head unit: it is remembered and the connect goes on. */
    public void authAgree(String huName, String huid) {
        // Null when nothing is pending or the huid differs, so a stale or repeated answer does
        // nothing.
        PendingAuth pending = takePendingAuth(huid);
        if (pending == null) return;
        L.d(TAG, "authAgree " + huName);
        Set<String> trusted = trusted();
        trusted.add(huid);
        SpUtil.put(ctx(), SP_TRUSTED, TextUtils.join(",", trusted));
        // complete writes to the socket, so it runs on the pool, not on the caller's thread.
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> complete(pending.type, pending.listener));
    }

    /** The user refuses: the head unit is told and the link closes. */
    public void authRefuse(String huName, String huid) {
        PendingAuth pending = takePendingAuth(huid);
        if (pending == null) return;
        L.d(TAG, "authRefuse " + huName);
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            try {
                // A failed send is only logged; the socket is still closed and the refusal
                // reported.
                mCar.send(new ECP_P2C_AUTH_RESULT(ctx(), false));
            } catch (IOException e) {
                L.e(TAG, e);
            }
            mCar.close();
            endConnect(pending.listener, ERR_AUTH_REFUSED, "auth refused");
        });
    }

    /**
     * Taking and clearing under one lock means only the first of authAgree and authRefuse acts on
     * a pending connect.
     */
    private synchronized PendingAuth takePendingAuth(String huid) {
        PendingAuth pending = mPendingAuth;
        // TextUtils.equals counts two nulls as equal.
        if (pending == null || !TextUtils.equals(pending.huid, huid)) return null;
        mPendingAuth = null;
        return pending;
    }

    public void disconnect() {
        synchronized (this) {
            // A parked verification has no thread left to clear the busy flag; a connect still
            // inside doConnect or complete clears it itself.
            if (mPendingAuth != null) mConnecting = false;
            mPendingAuth = null;
        }
        // Reported only when a socket was open; the reader then finds its socket no longer current
        // and stays silent, so the change is reported once.
        if (mCar.close()) notifyStatus(PXCForCar.STATUS_DISCONNECTED);
    }

    /** Sets the link status (3 virtual screen, 4 mirror, back to 1) and tells the head unit. */
    public void setEcStatus(int status) {
        // Ignored unless the link is up.
        if (!mCar.isConnecting()) return;
        mCar.setStatus(status);
        mCar.addSendCmdIfConnected(new ECP_P2C_EC_STATUS(ctx(), status));
        notifyStatus(status);
    }

    /** The handler of one car-to-phone command, on the link's reader thread; null removes it. */
    public void setFrameHandler(int cmd, Consumer<PxcFrame> handler) {
        // ConcurrentHashMap rejects null values, so null becomes a removal.
        if (handler == null) {
            mFrameHandlers.remove(cmd);
        } else {
            mFrameHandlers.put(cmd, handler);
        }
    }

    private void onFrame(PxcFrame frame) {
        // A registered handler takes the frame alone; the link listener sees only commands that
        // have none.
        Consumer<PxcFrame> handler = mFrameHandlers.get(frame.cmd);
        if (handler != null) {
            handler.accept(frame);
            return;
        }
        LinkListener listener = mLinkListener;
        if (listener != null) listener.onFrame(frame);
    }

    private void onLinkClosed() {
        // Runs only when the reader's socket was still current, that is, when the link ended
        // without disconnect().
        notifyStatus(PXCForCar.STATUS_DISCONNECTED);
    }

    private void notifyStatus(int status) {
        LinkListener listener = mLinkListener;
        if (listener != null) listener.onStatusChanged(status);
    }

    private boolean isTrusted(String huid) {
        // An empty or null huid is never trusted: trusted() removes "" and never holds null.
        return trusted().contains(huid);
    }

    private Set<String> trusted() {
        String joined = SpUtil.getString(ctx(), SP_TRUSTED, "");
        // An empty setting splits to one "", removed below; "a,b" gives {a, b}.
        Set<String> set = new HashSet<>(Arrays.asList(joined.split(",")));
        set.remove("");
        return set;
    }

    /**
     * For admitted connects: frees the busy flag, then reports.
     */
    private void endConnect(ConnectListener l, int code, String message) {
        synchronized (this) {
            mConnecting = false;
        }
        fail(l, code, message);
    }

    private static void fail(ConnectListener l, int code, String message) {
        L.d(TAG, "connect error " + code + ": " + message);
        if (l != null) CBThreadPoolExecutor.runOnMainThread(() -> l.onError(code, message));
    }

    private static Context ctx() {
        return MainApplication.getInstance();
    }

    private static void sleep(long ms) {
        // The min() in doConnect goes negative once the deadline has passed, and Thread.sleep
        // rejects negative values.
        if (ms <= 0) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the retry loop then runs until the deadline or stop().
            Thread.currentThread().interrupt();
        }
    }
}
