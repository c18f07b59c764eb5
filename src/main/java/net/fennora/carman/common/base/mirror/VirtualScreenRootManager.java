/*
 * A singleton registry of VirtualScreenRoot objects keyed by display id. Registration and lookups
 * run on the caller's thread, while clearStack and release are posted to the main thread.
 * Releasing removes the root, destroys it and frees the VirtualContext for that display.
 */
package net.fennora.carman.common.base.mirror;

import android.view.View;

import java.util.Hashtable;
import java.util.Map;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MediaProjectService;
import net.fennora.carman.utils.L;

public class VirtualScreenRootManager {

    /**
     * Hashtable synchronizes each call individually. Putting a second root under the same id
     * replaces the old one without destroying it.
     */
    private final Map<Integer, VirtualScreenRoot> roots = new Hashtable<>();

    private static volatile VirtualScreenRootManager instance;

    private VirtualScreenRootManager() {

    }

    public static VirtualScreenRootManager get() {
        if (instance == null) {
            synchronized (VirtualScreenRootManager.class) {
                if (instance == null) {
                    instance = new VirtualScreenRootManager();
                }
            }
        }
        return instance;
    }

    public void addVirtualScreenRoot(int displayId, VirtualScreenRoot root) {
        roots.put(displayId, root);
    }

    /**
     * Does nothing if no root is registered for the id or its content view is not a
     * VirtualScreenRootView.
     */
    public void clearStack(int displayId) {
        CBThreadPoolExecutor.runOnMainThread(() -> doClearStack(displayId));
    }

    public View getVirtualScreenRootView(int displayId) {
        VirtualScreenRoot root = roots.get(displayId);
        return root != null ? root.getContentView() : null;
    }

    public VirtualScreenRoot getVirtualScreenRoot(int displayId) {
        return roots.get(displayId);
    }

    /**
     * Releases the root of the display id reported as default by MediaProjectService.
     */
    public void release() {
        release(MediaProjectService.getInstance().getDefaultDisplayId());
    }

    public void release(int displayId) {
        L.ps("VirtualScreenRootManager", "release() displayId:" + displayId);
        CBThreadPoolExecutor.runOnMainThread(() -> doRelease(displayId));
    }

    private void doClearStack(int displayId) {
        VirtualScreenRoot root = roots.get(displayId);
        L.d("VirtualScreenRootManager", "clearStack() displayId:" + displayId + ", root:" + root);
        if (root != null) {
            View rootView = root.getContentView();
            if (rootView instanceof VirtualScreenRootView) {
                ((VirtualScreenRootView) rootView).clearStack();
            }
        }
    }

    /**
     * The root is removed before it is destroyed, so lookups return null from then on. A repeated
     * release for the same id finds nothing and only logs.
     */
    private void doRelease(int displayId) {
        synchronized (VirtualScreenRootManager.class) {
            VirtualScreenRoot root = roots.remove(displayId);

            L.d("VirtualScreenRootManager", "release() onMainThread displayId:" + displayId + ", root:" + root);
            if (root != null) {
                root.onDestroy();
                VirtualContext.releaseVirtualContext(displayId);
                System.gc();
            }
        }
    }

}
