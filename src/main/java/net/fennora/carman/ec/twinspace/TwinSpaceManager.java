/*
 * Manages a twin space run by the VM engine: it downloads and installs the ROM, boots it, removes
 * it, and keeps a list of apps whose install state comes from the engine and the phone's package
 * manager. Long steps run on this class's own daemon pool, and results reach the host's callbacks
 * and the static listeners on the main thread. Downloads write into .part files and resume with a
 * Range request; a pause works through flags that the download loop polls. The app list is rebuilt
 * at power-on, refreshed on phone package changes, and used to route head-unit install requests by
 * status.
 */
package net.fennora.carman.ec.twinspace;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import net.fennora.carman.ActivityStackManager;
import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.bridge.VMBridge;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import vmengine.VmEngine;

/**
 * The twin space: a virtual Android ROM run by the VM engine. The ROM and the app catalogue come
 * from the ROM server at the setting "twin_space_server" (default: this machine); downloads resume
 * after a pause. Apps are installed into the twin space from the phone, by download, or through
 * the phone's app market. Callbacks come on the main thread.
 */
public class TwinSpaceManager {
    private static final String TAG = "TwinSpaceManager";
    /**
     * Settings key of the server's base URL; paths such as /rom, /apps and /apk/ are appended to
     * it.
     */
    public static final String SP_SERVER = "twin_space_server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:36102";
    /** error code when no HTTP status came (network, file) */
    public static final int ERR_IO = -1;
    /** the head unit's commands this manager handles */
    public static final int[] CAR_COMMANDS = {PxcFrame.C2P_TWIN_SPACE_INSTALL, PxcFrame.C2P_TWIN_SPACE_UNINSTALL,
            PxcFrame.C2P_TWIN_SPACE_INSTALL_APP};

    private volatile TwinSpaceRomDownloadCallback mRomCallback;
    private volatile TwinSpaceRunStatusCallback mRunCallback;
    private volatile TwinSpaceAppStatusCallback mAppCallback;
    private volatile TwinSpaceCarEventCallback mCarCallback;

    /**
     * Cached by fetchRomInfo and reused by downloadAndInstallRom, so a ROM download resumed after
     * a pause keeps the same part file name.
     */
    private volatile TwinSpaceRomInfo mRomInfo;
    /**
     * Set under the lock in startDownloadRom so only one ROM download runs at a time; cleared on
     * pause, on error, and after the install step.
     */
    private volatile boolean mRomDownloading;
    /**
     * Polled by the download loop; startDownloadRom resets it, and unInstallTwinSpace sets it to
     * stop a running download.
     */
    private volatile boolean mRomPause;
    /**
     * True from the first onRomDownloadStart until the download completes or fails, so resuming
     * after a pause does not report a start again.
     */
    private volatile boolean mRomBegun;
    /**
     * True from powerOnTwinSpace's check until its worker ends, so a second power-on call in that
     * window returns early.
     */
    private volatile boolean mPowering;
    /**
     * Guarded by this object's lock, since workers and the main thread both touch it; insertion
     * order is the list order, with engine apps first and then catalogue-only apps.
     */
    private final Map<String, TwinSpaceApp> mApps = new LinkedHashMap<>();
    /**
     * Catalogue entries by package, filled at each rebuild; installAppByDownload reads the
     * versionCode from here.
     */
    private final Map<String, JSONObject> mCatalogue = new ConcurrentHashMap<>();
    /**
     * Packages whose download should stop; the download loop polls membership, and
     * installAppByDownload removes the package before it starts.
     */
    private final Set<String> mAppPause = ConcurrentHashMap.newKeySet();
    /**
     * Static, so listeners outlive any one manager; copy-on-write lets each delivery iterate
     * without a lock while listeners are added or removed.
     */
    private static final CopyOnWriteArrayList<Object> LISTENERS = new CopyOnWriteArrayList<>();

    /** The server answered with an error status. */
    public static class HttpException extends IOException {
        /**
         * The HTTP status, passed on as the error code of onRomDownloadError.
         */
        public final int code;

        HttpException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    public void setRomDownloadCallback(TwinSpaceRomDownloadCallback cb) {
        mRomCallback = cb;
    }

    public void setTwinSpaceRunStatusCallback(TwinSpaceRunStatusCallback cb) {
        mRunCallback = cb;
    }

    public void setAppStatusCallback(TwinSpaceAppStatusCallback cb) {
        mAppCallback = cb;
    }

    public void setCarEventCallback(TwinSpaceCarEventCallback cb) {
        mCarCallback = cb;
    }

    public boolean isRomInstall() {
        return engine().isRomInstalled();
    }

    public String getTwinSpaceRomVersion() {
        return engine().getRomVersion();
    }

    public boolean isRomDownloading() {
        return mRomDownloading;
    }

    public boolean isTwinSpaceRunning() {
        return engine().isRunning();
    }

    public boolean isTwinSpaceLaunching() {
        // Also true while this class's own power-on worker runs, whatever the engine reports.
        return mPowering || engine().isLaunching();
    }

    /** Asks the server for its ROM: null to the callback when it is the installed one or unreachable. */
    public void checkUpdateRom(TwinSpaceRomUpdateCallback cb) {
        bg(() -> {
            TwinSpaceRomInfo info = null;
            try {
                info = fetchRomInfo();
                // A server ROM with the same version string as the installed one is not an update,
                // so null is offered; a fetch or parse error also ends as null.
                if (engine().isRomInstalled() && TextUtils.equals(info.getVersion(), engine().getRomVersion())) info = null;
            } catch (IOException | JSONException e) {
                L.e(TAG, "checkUpdateRom: " + e);
            }
            TwinSpaceRomInfo offer = info;
            main(() -> cb.onRomUpdate(offer));
        });
    }

    /** Downloads the ROM (resuming a paused download), then installs it. */
    public void startDownloadRom() {
        // Check and set together under the lock, so two concurrent calls start only one download.
        synchronized (this) {
            if (mRomDownloading) return;
            mRomDownloading = true;
            // Clears an earlier pause so the download resumes from the part file's length.
            mRomPause = false;
        }
        bg(this::downloadAndInstallRom);
    }

    public void pauseDownloadRom() {
        // Has an effect only while downloading; the worker sees the flag after its next chunk and
        // then reports onRomDownloadPause.
        if (mRomDownloading) mRomPause = true;
    }

    private void downloadAndInstallRom() {
        File part;
        try {
            // Reuses the info fetched earlier so the part file name stays the same across a pause;
            // the first call fetches it, which also caches it.
            TwinSpaceRomInfo info = mRomInfo != null ? mRomInfo : fetchRomInfo();
            // Characters other than word characters, dots and dashes become underscores, so a new
            // version starts a new part file; for example, name "Base ROM" and version "1.2" give
            // rom-Base_ROM-1.2.part.
            part = new File(dir(), ("rom-" + info.getRomName() + "-" + info.getVersion()).replaceAll("[^\\w.-]", "_") + ".part");
            if (!mRomBegun) {
                mRomBegun = true;
                romCb(cb -> cb.onRomDownloadStart(info.getFileSize()));
            }
            // Progress goes through romCb, so it reaches the callback on the main thread; a false
            // result means the pause flag stopped the download before the end.
            if (!download("/rom/file", part, () -> mRomPause, (got, total) -> romCb(cb -> cb.onRomDownloadProgress(got, total)))) {
                mRomDownloading = false;
                romCb(TwinSpaceRomDownloadCallback::onRomDownloadPause);
                return;
            }
            // Reset only here and on error, so the next fresh download reports a start again.
            mRomBegun = false;
            romCb(TwinSpaceRomDownloadCallback::onRomDownloadComplete);
        } catch (IOException | JSONException e) {
            L.e(TAG, "ROM download: " + e);
            mRomBegun = false;
            mRomDownloading = false;
            // An HttpException passes its status on; other IO errors and JSON errors report
            // ERR_IO.
            int code = e instanceof HttpException ? ((HttpException) e).code : ERR_IO;
            romCb(cb -> cb.onRomDownloadError(code));
            return;
        }
        // The part file is deleted whether the install succeeds or fails, so a failed install
        // downloads the ROM again from zero.
        try {
            engine().installRom(part, percent -> romCb(cb -> cb.onRomInstallProgress(percent)));
            romCb(TwinSpaceRomDownloadCallback::onRomInstallComplete);
            // getImpl() is evaluated now on the worker thread; only notifyVmSwitch itself runs on
            // the main thread.
            main(VMBridge.getImpl()::notifyVmSwitch);
        } catch (IOException e) {
            L.e(TAG, "ROM install: " + e);
            romCb(cb -> cb.onRomInstallError(ERR_IO, e.getMessage()));
        } finally {
            part.delete();
            // Cleared only after the install, so startDownloadRom refuses a new download while the
            // ROM is still installing.
            mRomDownloading = false;
        }
    }

    /** Boots the installed twin space; the app list comes with onPowerOnComplete. */
    public void powerOnTwinSpace() {
        VmEngine engine = engine();
        synchronized (this) {
            // Returns quietly when no ROM is installed, the engine already runs, or a boot is in
            // progress; the check and mPowering are set under the lock so two callers cannot both
            // boot.
            if (!engine.isRomInstalled() || engine.isRunning() || isTwinSpaceLaunching()) return;
            mPowering = true;
        }
        // Sent from the caller's thread before the worker starts, and delivered on the main
        // thread.
        runCb(TwinSpaceRunStatusCallback::onPowerOnStart);
        bg(() -> {
            boolean supported = engine.isSupported();
            // Sent for every attempt before the boot, so the UI learns that a device is
            // unsupported even though power-on then fails.
            appCb(cb -> cb.onSupportVm(supported));
            try {
                if (!supported) throw new IOException("VM not supported on " + Arrays.toString(Build.SUPPORTED_ABIS));
                engine.powerOn();
                // rebuildApps reads the engine's apps and the server catalogue; a catalogue
                // failure leaves only the installed apps, while an engine failure fails the whole
                // power-on.
                List<TwinSpaceApp> list = rebuildApps();
                // Watching starts only after a successful boot, matching the receiver's own check
                // that the engine is running.
                watchPackages(true);
                runCb(cb -> cb.onPowerOnComplete(list));
            } catch (IOException e) {
                L.e(TAG, "power on: " + e);
                runCb(TwinSpaceRunStatusCallback::onPowerOnError);
            } finally {
                // Cleared in finally so a failed boot can be tried again.
                mPowering = false;
            }
        });
    }

    /** Powers off and removes the ROM with its apps. */
    public void unInstallTwinSpace(TwinSpaceUninstallCallback cb) {
        main(cb::onUninstallStart);
        bg(() -> {
            boolean wasRunning = engine().isRunning();
            // Stops a running ROM download after its next chunk; mRomDownloading clears when that
            // worker exits.
            mRomPause = true;
            synchronized (this) {
                // Marks every listed app's download as paused so those workers stop, then empties
                // the list.
                mAppPause.addAll(mApps.keySet());
                mApps.clear();
            }
            engine().uninstall();
            watchPackages(false);
            // onPowerOff is reported only if the engine was running before the uninstall.
            if (wasRunning) runCb(TwinSpaceRunStatusCallback::onPowerOff);
            main(() -> {
                cb.onUninstallComplete();
                VMBridge.getImpl().notifyVmSwitch();
            });
        });
    }

    /** Installs the phone's copy of the app into the twin space. */
    public void installApp(TwinSpaceApp app) {
        // Does nothing, with no callback, while the twin space is not running.
        if (!engine().isRunning()) return;
        app.setStatus(TwinSpaceAppStatus.INSTALLING);
        installCb(app, TwinSpaceInstallStatus.STATUS_START);
        bg(() -> {
            try {
                // The APK is the phone's installed copy; a package that has left the phone throws
                // NameNotFoundException and ends as STATUS_FAILURE.
                PackageInfo pi = ctx().getPackageManager().getPackageInfo(app.getPackageName(), 0);
                engine().installApp(app.getPackageName(), app.getAppName(), version(pi), app.getType(), new File(pi.applicationInfo.sourceDir));
                // refreshStatus runs on success and on failure, so the app leaves INSTALLING
                // either way.
                refreshStatus(app);
                installCb(app, TwinSpaceInstallStatus.STATUS_COMPLETE);
            } catch (IOException | PackageManager.NameNotFoundException e) {
                L.e(TAG, "install " + app.getPackageName() + ": " + e);
                refreshStatus(app);
                installCb(app, TwinSpaceInstallStatus.STATUS_FAILURE);
            }
        });
    }

    /** Opens the phone's app market on the app; once on the phone it can be installed. */
    public void installAppByMarker(TwinSpaceApp app) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an activity,
        // starts it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the link, only a log line results; no callback reports it.
            L.e(TAG, "no app market: " + e);
        }
    }

    /** Downloads the app from the server (resuming a paused download), then installs it. */
    public void installAppByDownload(TwinSpaceApp app) {
        String pkg = app.getPackageName();
        TwinSpaceAppStatus was;
        // Status check and change happen under the lock, so a second call for an app already
        // downloading returns, while a PAUSED app resumes.
        synchronized (this) {
            was = app.getStatus();
            if (!engine().isRunning() || was == TwinSpaceAppStatus.DOWNLOADING) return;
            app.setStatus(TwinSpaceAppStatus.DOWNLOADING);
            // Clears an earlier pause, including the marks set by unInstallTwinSpace, so the loop
            // does not stop at once.
            mAppPause.remove(pkg);
        }
        // A resumed download skips DOWNLOAD_START and goes on straight to progress.
        if (was != TwinSpaceAppStatus.PAUSED) downloadCb(app, TwinSpaceAppStatusCallback.DOWNLOAD_START);
        bg(() -> {
            // The part file is named after the package, so a resumed download continues where the
            // paused one stopped.
            File part = new File(dir(), pkg + ".apk.part");
            try {
                if (!download("/apk/" + pkg, part, () -> mAppPause.contains(pkg), (got, total) -> {
                    // Whole percent of the file: 3,000,000 of 12,000,000 bytes gives 25.
                    app.setProgress((int) (got * 100 / total));
                    downloadCb(app, TwinSpaceAppStatusCallback.DOWNLOAD_PROGRESS);
                })) {
                    // The part file is kept so a later installAppByDownload can resume it.
                    app.setStatus(TwinSpaceAppStatus.PAUSED);
                    downloadCb(app, TwinSpaceAppStatusCallback.DOWNLOAD_PAUSE);
                    return;
                }
            } catch (IOException e) {
                L.e(TAG, "download " + pkg + ": " + e);
                // Error and progress are set and refreshStatus sets the status from where the app
                // is, so it leaves DOWNLOADING; the part file stays on disk.
                app.setError(e);
                app.setProgress(0);
                refreshStatus(app);
                List<TwinSpaceApp> list = snapshot();
                appCb(cb -> cb.onAppDownloadError(list, app));
                return;
            }
            app.setProgress(0);
            downloadCb(app, TwinSpaceAppStatusCallback.DOWNLOAD_COMPLETE);
            app.setStatus(TwinSpaceAppStatus.INSTALLING);
            installCb(app, TwinSpaceInstallStatus.STATUS_START);
            try {
                JSONObject entry = mCatalogue.get(pkg);
                // The versionCode comes from the catalogue entry, or is 0 when the catalogue has
                // no entry for the package.
                engine().installApp(pkg, app.getAppName(), entry == null ? 0 : entry.optLong("versionCode"), app.getType(), part);
                refreshStatus(app);
                installCb(app, TwinSpaceInstallStatus.STATUS_COMPLETE);
            } catch (IOException e) {
                L.e(TAG, "install " + pkg + ": " + e);
                refreshStatus(app);
                installCb(app, TwinSpaceInstallStatus.STATUS_FAILURE);
            } finally {
                // Deleted after any install attempt, so a failed install needs a full download
                // again.
                part.delete();
            }
        });
    }

    public void pauseDownloadApp(TwinSpaceApp app) {
        // Only marks the package; the worker stops after its next chunk, then sets PAUSED and
        // reports DOWNLOAD_PAUSE.
        if (app.getStatus() == TwinSpaceAppStatus.DOWNLOADING) mAppPause.add(app.getPackageName());
    }

    public void unInstallApp(TwinSpaceApp app) {
        if (!engine().isRunning()) return;
        app.setStatus(TwinSpaceAppStatus.UNINSTALLING);
        uninstallCb(app, TwinSpaceInstallStatus.STATUS_START);
        bg(() -> {
            TwinSpaceInstallStatus result = TwinSpaceInstallStatus.STATUS_COMPLETE;
            try {
                engine().uninstallApp(app.getPackageName());
            } catch (IOException e) {
                L.e(TAG, "uninstall " + app.getPackageName() + ": " + e);
                result = TwinSpaceInstallStatus.STATUS_FAILURE;
            }
            // The status is read again from the engine and the phone, whatever the outcome.
            refreshStatus(app);
            uninstallCb(app, result);
        });
    }

    /** A request of the head unit (on the link's thread). */
    public void onCarFrame(PxcFrame frame) {
        String pkg;
        try {
            // Only the install-app request carries JSON; its pkg is parsed here, before the switch
            // to the main thread, and a bad body drops the request. A missing pkg becomes an empty
            // string.
            pkg = frame.cmd == PxcFrame.C2P_TWIN_SPACE_INSTALL_APP ? new JSONObject(frame.text()).optString("pkg") : null;
        } catch (JSONException e) {
            L.e(TAG, "bad car request: " + frame.text());
            return;
        }
        main(() -> {
            if (frame.cmd == PxcFrame.C2P_TWIN_SPACE_INSTALL || frame.cmd == PxcFrame.C2P_TWIN_SPACE_UNINSTALL) {
                TwinSpaceCarEventCallback cb = mCarCallback;
                if (cb == null) return;
                if (frame.cmd == PxcFrame.C2P_TWIN_SPACE_INSTALL) cb.onReceiveDownloadInstallTwinSpace();
                else cb.onReceiveUninstallTwinSpace();
                return;
            }
            TwinSpaceApp app;
            synchronized (this) {
                // Looked up under the lock because mApps is a plain LinkedHashMap shared with
                // worker threads.
                app = mApps.get(pkg);
            }
            TwinSpaceAppStatusCallback cb = mAppCallback;
            if (app == null || cb == null) {
                L.d(TAG, "car asks to install unknown app " + pkg);
                return;
            }
            // The current top activity is passed to the market and download callbacks.
            Activity top = ActivityStackManager.getInstance().getTopActivity();
            TwinSpaceAppStatus status = app.getStatus();
            // UN_INSTALL or INSTALL_ED_HAS_UPDATE installs from the phone; UN_INSTALL_ON_PHONE
            // with the TYPE_MARKET bit goes to the market, for example type 0x4001 & 0x4000 is
            // non-zero; UN_INSTALL_ON_PHONE without it, or PAUSED, goes to download. Other
            // statuses get no call.
            if (status == TwinSpaceAppStatus.UN_INSTALL || status == TwinSpaceAppStatus.INSTALL_ED_HAS_UPDATE) {
                cb.onReceiveInstallApp(app);
            } else if (status == TwinSpaceAppStatus.UN_INSTALL_ON_PHONE && (app.getType() & TwinSpaceApp.TYPE_MARKET) != 0) {
                cb.onReceiveInstallAppByMarker(top, app);
            } else if (status == TwinSpaceAppStatus.UN_INSTALL_ON_PHONE || status == TwinSpaceAppStatus.PAUSED) {
                cb.onReceiveInstallAppByDownload(top, app);
            }
        });
    }

    /** The twin space's apps now (empty until it is powered on). */
    public List<TwinSpaceApp> getApps() {
        // A copy, so callers can iterate it while workers change the list; the TwinSpaceApp
        // objects inside are shared and keep changing.
        return snapshot();
    }

    /**
     * Adds a listener heard after the host's callback: a TwinSpaceRunStatusCallback and/or a
     * TwinSpaceAppStatusCallback (the home grid's). Kept across managers; added once.
     */
    public static void addListener(Object listener) {
        // addIfAbsent keeps one entry per listener, so adding it twice does not double its calls.
        LISTENERS.addIfAbsent(listener);
    }

    public static void removeListener(Object listener) {
        LISTENERS.remove(listener);
    }

    /** Stops watching the phone's apps. */
    public void release() {
        // Only the package receiver stops; downloads and the engine are left as they are.
        watchPackages(false);
    }

    // ---- the model ----

    /** While the twin space runs, an app added to or removed from the phone changes the list. */
    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the twin space is not running are ignored.
            if (!engine().isRunning()) return;
            bg(() -> {
                for (TwinSpaceApp app : snapshot()) {
                    TwinSpaceAppStatus s = app.getStatus();
                    // Apps in the middle of a download, install or uninstall keep their status, so
                    // the running work's status is not overwritten.
                    if (s != TwinSpaceAppStatus.DOWNLOADING && s != TwinSpaceAppStatus.PAUSED
                            && s != TwinSpaceAppStatus.INSTALLING && s != TwinSpaceAppStatus.UNINSTALLING) refreshStatus(app);
                }
                List<TwinSpaceApp> list = snapshot();
                appCb(cb -> cb.onAppListChanged(list));
            });
        }
    };
    /**
     * Guarded by watchPackages' lock, so the receiver is registered at most once and unregistered
     * only after it was registered.
     */
    private boolean mWatching;

    private synchronized void watchPackages(boolean on) {
        if (on == mWatching) return;
        mWatching = on;
        if (on) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Package broadcasts come from the system, so the receiver is registered as
                // exported.
                ctx().registerReceiver(mPackageReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                ctx().registerReceiver(mPackageReceiver, filter);
            }
        } else {
            try {
                ctx().unregisterReceiver(mPackageReceiver);
            } catch (IllegalArgumentException e) {
                // A receiver that is no longer registered only causes a log line.
                L.d(TAG, "receiver was gone: " + e.getMessage());
            }
        }
    }

    /** The list after power-on: the twin space's apps, then the catalogue's others. */
    private List<TwinSpaceApp> rebuildApps() throws IOException {
        // Read before taking the lock, so the engine and network calls do not block snapshot and
        // the other locked methods.
        List<VmEngine.App> installed = engine().getApps();
        JSONArray catalogue = new JSONArray();
        try {
            catalogue = new JSONArray(get("/apps"));
        } catch (IOException | JSONException e) {
            L.e(TAG, "no app catalogue: " + e);
        }
        synchronized (this) {
            Map<String, TwinSpaceApp> apps = new LinkedHashMap<>();
            // Engine apps start with a null status, which refreshStatus fills in below.
            for (VmEngine.App a : installed) apps.put(a.packageName, new TwinSpaceApp(a.packageName, a.appName, a.type, null));
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject o = catalogue.optJSONObject(i);
                String pkg = o == null ? "" : o.optString("pkg");
                // Entries that are not objects, or that have no pkg, are skipped.
                if (pkg.isEmpty()) continue;
                mCatalogue.put(pkg, o);
                TwinSpaceApp old = mApps.get(pkg);
                // An app with a running or paused download keeps its object, so the worker and its
                // progress stay attached to the listed app; others get a new object.
                boolean busy = old != null && (old.getStatus() == TwinSpaceAppStatus.DOWNLOADING || old.getStatus() == TwinSpaceAppStatus.PAUSED);
                // A package that is both in the engine and in the catalogue keeps the engine's
                // entry, because installed apps went in first; its catalogue entry is still stored
                // in mCatalogue.
                if (!apps.containsKey(pkg)) apps.put(pkg, busy ? old : new TwinSpaceApp(pkg, o.optString("name", pkg), o.optInt("type"), null));
            }
            mApps.clear();
            mApps.putAll(apps);
        }
        // Statuses are resolved outside the lock, since refreshStatus calls the engine and the
        // package manager.
        for (TwinSpaceApp app : snapshot()) {
            if (app.getStatus() == null) refreshStatus(app);
        }
        return snapshot();
    }

    /** Sets the app's status from where it is: twin space (and the phone's version), phone, neither. */
    private void refreshStatus(TwinSpaceApp app) {
        // -1 stands for not there; the comparisons below treat any value of 0 or more as present.
        long inVm = -1;
        try {
            for (VmEngine.App a : engine().getApps()) {
                if (a.packageName.equals(app.getPackageName())) inVm = a.versionCode;
            }
        } catch (IOException e) {
            // An engine error counts as the app not being in the twin space.
            L.e(TAG, e);
        }
        long onPhone;
        try {
            onPhone = version(ctx().getPackageManager().getPackageInfo(app.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            onPhone = -1;
        }
        // With version 5 in the twin space, a phone version of 7 gives INSTALL_ED_HAS_UPDATE,
        // while 5 or absent gives INSTALL_ED; not in the twin space but on the phone gives
        // UN_INSTALL, and on neither gives UN_INSTALL_ON_PHONE.
        if (inVm >= 0) {
            app.setStatus(onPhone > inVm ? TwinSpaceAppStatus.INSTALL_ED_HAS_UPDATE : TwinSpaceAppStatus.INSTALL_ED);
        } else {
            app.setStatus(onPhone >= 0 ? TwinSpaceAppStatus.UN_INSTALL : TwinSpaceAppStatus.UN_INSTALL_ON_PHONE);
        }
    }

    private synchronized List<TwinSpaceApp> snapshot() {
        // Copied under the lock so callers iterate a list that no worker changes.
        return new ArrayList<>(mApps.values());
    }

    private static long version(PackageInfo pi) {
        // getLongVersionCode exists from API 28; older releases only have the int versionCode.
        return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
    }

    // ---- the server ----

    private TwinSpaceRomInfo fetchRomInfo() throws IOException, JSONException {
        // name and size are required and throw JSONException when missing; version defaults to an
        // empty string.
        JSONObject o = new JSONObject(get("/rom"));
        TwinSpaceRomInfo info = new TwinSpaceRomInfo(o.getString("name"), o.optString("version"), o.getLong("size"));
        mRomInfo = info;
        return info;
    }

    private HttpURLConnection open(String path) throws IOException {
        // The base URL is read from the settings on each request, so a changed server applies to
        // the next request.
        HttpURLConnection c = (HttpURLConnection) new URL(SpUtil.getString(ctx(), SP_SERVER, DEFAULT_SERVER) + path).openConnection();
        // 10 seconds to connect and 30 seconds for each read, in milliseconds.
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        return c;
    }

    private String get(String path) throws IOException {
        HttpURLConnection c = open(path);
        try {
            // Any status other than 200 becomes an HttpException that carries the status.
            if (c.getResponseCode() != 200) throw new HttpException(c.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            c.disconnect();
        }
    }

    private interface Progress {
        void on(long got, long total);
    }

    /**
     * Downloads into the part file, going on from its length. False when paused; progress is
     * reported whenever the whole percent changes.
     */
    private boolean download(String path, File part, BooleanSupplier paused, Progress progress) throws IOException {
        // The part file's length is the resume point; a missing file gives 0 and a plain request.
        long have = part.length();
        HttpURLConnection c = open(path);
        if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
        try {
            int code = c.getResponseCode();
            // 416 means the server has nothing past the requested byte, so the part file is taken
            // as complete.
            if (code == 416) return true;
            if (code != 200 && code != 206) throw new HttpException(code);
            // A 200 reply ignored the Range header and sends the whole file, so counting restarts
            // at 0 and the file is overwritten instead of appended.
            if (code == 200) have = 0;
            // What is on disk plus what is still to come: with 4,000,000 bytes kept and a 206
            // reply of 6,000,000, total is 10,000,000.
            long total = have + c.getContentLengthLong();
            int reported = -1;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part, have > 0)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    have += n;
                    // Reports only when the whole percent changes, so a file of any size triggers
                    // the callback at most 101 times.
                    int percent = (int) (have * 100 / total);
                    if (percent != reported) {
                        reported = percent;
                        progress.on(have, total);
                    }
                    // Pause is checked after each chunk is written and is ignored once the file is
                    // complete.
                    if (paused.getAsBoolean() && have < total) return false;
                }
            }
            // A stream that ends before total bytes throws, and the part file stays for a later
            // resume.
            if (have < total) throw new IOException("download cut at " + have + " of " + total);
            return true;
        } finally {
            c.disconnect();
        }
    }

    // ---- plumbing ----

    private static Context ctx() {
        return MainApplication.getInstance();
    }

    private static VmEngine engine() {
        return VmEngine.get(ctx());
    }

    private static File dir() {
        File dir = new File(ctx().getFilesDir(), "twinspace");
        // Created on demand for the ROM and APK part files.
        dir.mkdirs();
        return dir;
    }

    private interface Call<T> {
        void on(T cb);
    }

    /**
     * The ROM callback goes only to the host, not to the static listeners.
     */
    private void romCb(Call<TwinSpaceRomDownloadCallback> call) {
        main(() -> {
            TwinSpaceRomDownloadCallback cb = mRomCallback;
            if (cb != null) call.on(cb);
        });
    }

    private void runCb(Call<TwinSpaceRunStatusCallback> call) {
        main(() -> each(TwinSpaceRunStatusCallback.class, mRunCallback, call));
    }

    private void appCb(Call<TwinSpaceAppStatusCallback> call) {
        main(() -> each(TwinSpaceAppStatusCallback.class, mAppCallback, call));
    }

    /** The host's callback, then the listeners of that type. */
    private static <T> void each(Class<T> type, T cb, Call<T> call) {
        // Host first, then each listener that is an instance of the type, so one listener object
        // can hear both run and app events.
        if (cb != null) call.on(cb);
        for (Object l : LISTENERS) {
            if (type.isInstance(l)) call.on(type.cast(l));
        }
    }

    private void installCb(TwinSpaceApp app, TwinSpaceInstallStatus status) {
        // The snapshot is taken on the calling thread, so the callback sees the list as it was at
        // the event, not when the main thread gets to it.
        List<TwinSpaceApp> list = snapshot();
        appCb(cb -> cb.onInstallAppStatusChanged(list, app, status));
    }

    private void uninstallCb(TwinSpaceApp app, TwinSpaceInstallStatus status) {
        List<TwinSpaceApp> list = snapshot();
        appCb(cb -> cb.onUninstallAppStatusChanged(list, app, status));
    }

    private void downloadCb(TwinSpaceApp app, int status) {
        List<TwinSpaceApp> list = snapshot();
        appCb(cb -> cb.onAppDownloadStatusChanged(list, app, status));
    }

    private static void main(Runnable r) {
        CBThreadPoolExecutor.runOnMainThread(r);
    }

    /** Downloads can take long: they get threads of their own, not the shared pool's. */
    private static final ExecutorService WORK = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "TwinSpace");
        t.setDaemon(true);
        return t;
    });

    private static void bg(Runnable r) {
        WORK.execute(r);
    }
}
