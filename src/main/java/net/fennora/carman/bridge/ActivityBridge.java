package net.fennora.carman.bridge;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.ProjectionType;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_OPEN_PAGE;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.speech.SpeechFragment;
import net.fennora.carman.utils.L;

import java.lang.ref.WeakReference;

/**
 * The library's way to the host activity's pages: fragments go into the fragment container of the
 * host (EcActivity); without a live host they are dropped.
 */
public class ActivityBridge {
    private static final String TAG = "ActivityBridge";
    private static final ActivityBridge IMPL = new ActivityBridge();
    private volatile WeakReference<FragmentActivity> host = new WeakReference<>(null);
    private volatile int containerId;

    public static ActivityBridge getImpl() {
        return IMPL;
    }

    /** The activity whose container (a view id) takes the fragments. */
    public void setHost(FragmentActivity activity, int containerId) {
        this.containerId = containerId;
        host = new WeakReference<>(activity);
    }

    /** Closes the voice pages (SpeechFragment) at once, with what was added over them. */
    public void popAllSpeechFragment() {
        FragmentActivity activity = host.get();
        if (activity == null || activity.isDestroyed() || activity.getSupportFragmentManager().isStateSaved()) return;
        activity.getSupportFragmentManager().popBackStackImmediate(SpeechFragment.class.getSimpleName(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void addFragment(Fragment fragment) {
        addFragment(fragment, null);
    }

    /** Main thread. The fragment goes on the back stack, so back closes it. */
    public void addFragment(Fragment fragment, Bundle args) {
        FragmentActivity activity = host.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            L.d(TAG, "no host for " + fragment.getClass().getSimpleName());
            return;
        }
        if (args != null) fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    /** Opens the page with this shortcut id on the car (100: the twin space). */
    public void shortCutStartFragment(int id) {
        L.d(TAG, "shortCutStartFragment " + id);
        PXCService.getInstance(MainApplication.getInstance()).getPXCForCar()
                .addSendCmdIfConnected(new ECP_P2C_OPEN_PAGE(MainApplication.getInstance(), id, true));
    }

    /** Moves the host's task to the back (nonRoot: also when the host is not its task's root). */
    public void moveTaskToBack(String reason, boolean nonRoot) {
        FragmentActivity activity = host.get();
        L.d(TAG, "moveTaskToBack " + reason);
        if (activity != null) activity.moveTaskToBack(nonRoot);
    }

    /** Invites friends to the talkie room: the room's invitation goes out through a share page. */
    public void toTalkieInviteFriendFragment(String roomId, String from) {
        FragmentActivity activity = host.get();
        L.d(TAG, "invite to room " + roomId + " from " + from);
        if (activity == null || activity.isFinishing()) return;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, activity.getString(net.fennora.carman.navi.R.string.talkie_invite_text, roomId));
        activity.startActivity(Intent.createChooser(send, activity.getString(net.fennora.carman.navi.R.string.talkie_invite)));
    }

    public void onProjectionTypeChanged(ProjectionType type) {
        L.d(TAG, "projection type " + type);
    }
}
