/*
 * Robolectric tests for mirroring the phone UI onto a virtual car screen. When the linked head
 * unit asks for a virtual screen, or its client info requests one on connect, a 1280x720 virtual
 * display, a VirtualContext and a root view are created and the EC status moves to 3. Closing the
 * screen or dropping the link releases them. Layers pushed through LayerManager, MToast texts and
 * DialogFactory dialogs go to that car screen while it exists and to the phone otherwise. RecLayer
 * records each lifecycle and theme callback so the tests can compare exact sequences.
 */
package net.fennora.carman.common.base.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.fennora.carman.EcActivity;
import net.fennora.carman.bridge.ActivityBridge;
import net.fennora.carman.common.R;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.MediaProjectService;
import net.fennora.carman.common.dialog.StandardDialog;
import net.fennora.carman.common.dialog.VirtualDialogFactory;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.EcManagerTest;
import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.theme.ThemeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import headunit.LinkTestBase;

@RunWith(RobolectricTestRunner.class)
public class CarScreenTest extends LinkTestBase {

    /** A layer that records its lifecycle. */
    public static class RecLayer extends BaseLayer {
        /**
         * Lifecycle and theme callbacks in call order; a theme is stored in its string form, such
         * as Theme{day}.
         */
        final List<String> events = new ArrayList<>();

        @Override
        protected int getLayoutId() {
            // Any inflatable layout will do; the layer only needs a root view.
            return R.layout.mirrot_toast;
        }

        @Override
        public void onCreate(View root) {
            super.onCreate(root);
            events.add("create");
        }

        @Override
        public void onThemeChanged(Theme theme) {
            events.add(String.valueOf(theme));
        }

        @Override
        public void onResume() {
            events.add("resume");
        }

        @Override
        public void onPause() {
            events.add("pause");
        }

        @Override
        public void onDestroy() {
            events.add("destroy");
        }
    }

    @After
    public void dayTheme() {
        // The theme outlives a single test, and the phone layer test switches it to night;
        // restoring day keeps the Theme{day} expectations of the next test valid.
        ThemeManager.get().setTheme(Theme.DAY);
    }

    /**
     * Registers the recorder for status changes as well as for the connect result, so tests can
     * wait on "status N" events.
     */
    private EcManagerTest.Recorder connect() {
        EcManagerTest.Recorder r = new EcManagerTest.Recorder();
        EcManager.getManager().setEcStatusCallback(r);
        EcManager.getManager().connectDevice(EcManagerTest.URL, r);
        await(() -> r.events.contains("success"));
        return r;
    }

    /**
     * Returns the root view of the current default virtual display, which is null before a screen
     * is opened or after it is released.
     */
    private static VirtualScreenRootView carRoot() {
        return (VirtualScreenRootView) VirtualScreenRootManager.get().getVirtualScreenRootView(MediaProjectService.getInstance().getDefaultDisplayId());
    }

    private void sendVirtualScreen(boolean open) throws Exception {
        // Acts as the head unit opening or closing the virtual screen with a JSON flag.
        headUnit.send(PxcFrame.C2P_VIRTUAL_SCREEN, ("{\"open\":" + open + "}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void headUnitAsksForTheVirtualScreen_disconnectReleasesIt() throws Exception {
        EcManagerTest.Recorder r = connect();
        // No virtual display exists right after connecting.
        assertEquals(Display.INVALID_DISPLAY, MediaProjectService.getInstance().getDefaultDisplayId());
        sendVirtualScreen(true);
        // Opening moves the EC status to 3, which is reported both to the callback and to the head
        // unit as a status frame.
        await(() -> r.events.contains("status 3"));
        assertTrue(headUnit.awaitFrame(PxcFrame.P2C_EC_STATUS, 2000).text().contains("3"));
        int id = MediaProjectService.getInstance().getDefaultDisplayId();
        DisplayManager dm = MainApplication.getInstance().getSystemService(DisplayManager.class);
        DisplayMetrics metrics = new DisplayMetrics();
        // The virtual display is 1280x720, and the root view runs in the VirtualContext created
        // for that display.
        dm.getDisplay(id).getRealMetrics(metrics);
        assertEquals(1280, metrics.widthPixels);
        assertEquals(720, metrics.heightPixels);
        VirtualScreenRootView root = carRoot();
        assertTrue(root.isAttachedToWindow());
        assertSame(VirtualContext.getVirtualContext(id), root.getContext());

        RecLayer layer = new RecLayer();
        // Adding to the car impl creates, themes and resumes the layer; clearing this display's
        // stack pauses and destroys it and empties the car layer list.
        LayerManager.get().getCarImpl().add(layer, null);
        assertEquals(1, LayerManager.get().getLayerCount());
        VirtualScreenRootManager.get().clearStack(id);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("create", "Theme{day}", "resume", "pause", "destroy"), layer.events);
        assertEquals(0, LayerManager.get().getCarImpl().getLayerCount());

        // the car closes it and opens it again; then the link drops
        sendVirtualScreen(false);
        // A status 1 may already exist from the connect, so the test waits for a status 1 recorded
        // after the status 3.
        await(() -> r.events.lastIndexOf("status 1") > r.events.indexOf("status 3"));
        assertNull(VirtualScreenRootManager.get().getVirtualScreenRoot(id));
        sendVirtualScreen(true);
        await(() -> carRoot() != null);
        // Reopening may create a display with a new id, so the id is read again before the link
        // drops.
        int id2 = MediaProjectService.getInstance().getDefaultDisplayId();
        headUnit.disconnect();
        // Losing the link sets status 2 and releases the root, the virtual context, the display
        // and the car layer impl, leaving the default id invalid.
        await(() -> r.events.contains("status 2") && VirtualScreenRootManager.get().getVirtualScreenRoot(id2) == null);
        assertNull(VirtualContext.getVirtualContext(id2));
        assertNull(dm.getDisplay(id2));
        assertNull(LayerManager.get().getCarImpl());
        assertEquals(Display.INVALID_DISPLAY, MediaProjectService.getInstance().getDefaultDisplayId());
    }

    @Test
    public void mToastOnTheCarScreenWhileShown_elseOnThePhone() throws Exception {
        // With no car screen, MToast falls back to a system toast.
        MToast.show("手机");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("手机", ShadowToast.getTextOfLatestToast());

        // With virtualScreen in the client info, the screen opens on connect without an explicit
        // open frame.
        headUnit.getClientInfo().put("virtualScreen", true);
        connect();
        await(() -> carRoot() != null);
        // On the car screen the text goes into the root's toast container as a white,
        // bottom-centred TextView with a background. No new system toast appears, so the count
        // stays at the earlier one.
        MToast.show(R.string.dialog_enter);
        shadowOf(Looper.getMainLooper()).idle();
        ToastContainer toasts = carRoot().getToastContainer();
        assertEquals(1, toasts.getChildCount());
        TextView text = (TextView) toasts.getChildAt(0);
        assertEquals("确定", text.getText().toString());
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        assertNotNull(text.getBackground());
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) text.getLayoutParams()).gravity);
        assertEquals(1, ShadowToast.shownToastCount());
        // After DURATION_MS of looper time the view is removed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MToast.DURATION_MS));
        assertEquals(0, toasts.getChildCount());
    }

    @Test
    public void carAndPhoneDialogsReachTheirListeners() throws Exception {
        // Without a car screen, createDialog returns null.
        assertNull(DialogFactory.createDialog(MirrorStandardDialog.class));
        List<String> clicks = new ArrayList<>();
        EcActivity activity = Robolectric.buildActivity(EcActivity.class).setup().get();
        // phone: without button texts the single centre button
        MirrorStandardDialog phone = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
        assertSame(activity, ((android.content.ContextWrapper) phone.getContext()).getBaseContext());
        phone.setActionListener(new StandardDialog.OnActionListener() {
            @Override
            public void onCenterEnterClick() {
                clicks.add("center");
            }
        });
        phone.show();
        // Clicking the centre button calls onCenterEnterClick and closes the dialog.
        phone.findViewById(R.id.btn_dialog_center).performClick();
        assertFalse(phone.isShowing());
        // the positive/negative listener of a StandardDialog (enter/cancel pair)
        StandardDialog standard = VirtualDialogFactory.create(StandardDialog.class);
        standard.setActionListener(new StandardDialog.onActionListener() {
            @Override
            public void onPositiveClick() {
                clicks.add("positive");
            }

            @Override
            public void onNegativeClick(boolean clickImmediately) {
                clicks.add("negative " + clickImmediately);
            }
        });
        standard.show();
        assertEquals(View.GONE, standard.findViewById(R.id.btn_dialog_center).getVisibility());
        standard.findViewById(R.id.btn_dialog_cancel).performClick();

        headUnit.getClientInfo().put("virtualScreen", true);
        connect();
        await(() -> carRoot() != null);
        // On the car screen the dialog's context belongs to the virtual display.
        MirrorCheckedDialog car = DialogFactory.createDialog(MirrorCheckedDialog.class);
        assertEquals(MediaProjectService.getInstance().getDefaultDisplayId(), car.getContext().getDisplay().getDisplayId());
        // The checked state set beforehand is passed to onEnterClick when the centre button is
        // clicked.
        car.setChecked(true);
        car.setCenterEnterText(R.string.dialog_enter);
        car.setActionListener(new MirrorCheckedDialog.OnActionListener() {
            @Override
            public void onEnterClick(boolean checked) {
                clicks.add("checked " + checked);
            }
        });
        car.show();
        car.findViewById(R.id.btn_dialog_center).performClick();
        // a dialog left open closes when the car link connects, unless told otherwise
        MirrorStandardDialog kept = DialogFactory.createDialog(MirrorStandardDialog.class);
        kept.setDismissOnPXCConnected(false);
        kept.show();
        MirrorStandardDialog closed = DialogFactory.createDialog(MirrorStandardDialog.class);
        closed.show();
        // Status 1 closes open mirror dialogs unless setDismissOnPXCConnected(false) was called on
        // them.
        MirrorStandardDialog.onEcStatusChanged(1);
        assertTrue(kept.isShowing());
        assertFalse(closed.isShowing());
        kept.dismiss();
        // Clicks arrive in the order the dialogs were used.
        assertEquals(List.of("center", "negative true", "checked true"), clicks);
    }

    @Test
    public void phoneLayerStackAndThemeSwitch() {
        EcActivity activity = Robolectric.buildActivity(EcActivity.class).setup().get();
        LayerManagerImpl phone = LayerManager.get().getPhoneImpl();
        RecLayer a = new RecLayer(), b = new RecLayer(), c = new RecLayer(), d = new RecLayer();
        // a and then b are stacked, and replace swaps b for c, so two layers remain and a, which
        // is not on top, is hidden.
        phone.add(a, null);
        phone.add(b, null);
        phone.replace(c, null);
        assertEquals(2, LayerManager.get().getLayerCount());
        assertEquals(View.GONE, a.getRoot().getVisibility());
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        // A night configuration passed to EcManager switches the theme. Only a and c, still on the
        // stack, receive Theme{night}; b was destroyed by the replace, and a had been paused when
        // b covered it.
        EcManager.getManager().onConfigurationChanged(night);
        assertEquals(List.of("create", "Theme{day}", "resume", "pause", "destroy"), b.events);
        assertEquals(List.of("create", "Theme{day}", "resume", "pause", "Theme{night}"), a.events);
        assertEquals(List.of("create", "Theme{day}", "resume", "Theme{night}"), c.events);
        // A fragment added through ActivityBridge sits above the layers, so back closes it before
        // any layer.
        ActivityBridge.getImpl().addFragment(new Fragment(), null);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed(); // closes the fragment over the layers
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(2, phone.getLayerCount());
        activity.onBackPressed(); // closes the top layer, shows the one below
        assertEquals(View.VISIBLE, a.getRoot().getVisibility());
        // replaceAll leaves only d, which gets the current night theme on creation.
        phone.replaceAll(d, null);
        assertEquals(List.of("create", "Theme{night}", "resume"), d.events);
        assertEquals(1, phone.getLayerCount());
        // popAll leaves no layers, and a's last recorded event is its destroy.
        LayerManager.get().popAll();
        assertEquals(0, LayerManager.get().getLayerCount());
        assertEquals("destroy", a.events.get(a.events.size() - 1));
    }
}
