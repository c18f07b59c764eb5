/*
 * Robolectric tests for the app's start screen and its call screening service. MainActivity shows
 * a permission guide on the first start only; a preference flag records that it was shown. After
 * the guide it runs a chain: request the dangerous permissions, ask to enable Bluetooth, request a
 * role, and ask for the battery optimisation exemption. It then opens EcActivity with the launch
 * intent's action and data and finishes itself. A screened ringing call passes its number, or null
 * when the number is withheld, to PhoneListenerUtils, and the call is answered.
 */
package com.pelriria.sqzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.Call;
import android.telecom.ParcelableCall;

import net.fennora.carman.EcActivity;
import net.fennora.carman.common.utils.PhoneListenerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The permissions requested together once the guide is passed; the test compares only their
     * count.
     */
    private static final String[] DANGER = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.NEARBY_WIFI_DEVICES};

    /**
     * Creates, starts and resumes the activity, then idles the main looper so work posted in those
     * callbacks, such as the permission request, has run before the caller asserts.
     */
    private MainActivity start(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    @Test
    public void firstStartShowsGuideThenStartsChain_secondStartSkipsIt() {
        MainActivity activity = start(new Intent());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("NewPermissionGuideFragment"));
        assertNotNull(activity.findViewById(R.id.root_container).findViewById(R.id.bt_start));
        // No permission is asked for until the guide button is pressed.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Pressing start stores GUIDE_SHOWED in the "preferences" file and requests every
        // permission in DANGER in one request.
        activity.findViewById(R.id.bt_start).performClick();
        assertTrue(activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("GUIDE_SHOWED", false));
        assertEquals(DANGER.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        // With the flag set, a second start skips the guide and goes straight to the permission
        // request.
        MainActivity second = start(new Intent());
        assertNull(second.getSupportFragmentManager().findFragmentByTag("NewPermissionGuideFragment"));
        assertNotNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void chainRunsThroughBluetoothRoleAndBatteryToEcActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // Skips the guide, grants every permission and leaves Bluetooth off, so the chain has each
        // later step to take; commit() writes at once, so the flag is in place before the activity
        // reads it.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("GUIDE_SHOWED", true).commit();
        shadowOf(app).grantPermissions(DANGER);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // a screen that answers the exemption request
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Battery");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        // Registering this activity with a matching filter (action, default category, package
        // scheme) lets the exemption intent resolve to it.
        IntentFilter filter = new IntentFilter(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);

        // A custom action and data that must survive the whole chain and reappear on the
        // EcActivity intent.
        Intent launch = new Intent("net.fennora.ACTION_LINK", Uri.parse("fennora://link?x=1"));
        MainActivity activity = start(launch);
        ShadowActivity sa = shadowOf(activity);
        // all permissions held: the callback came at once and asked to enable Bluetooth
        ShadowActivity.IntentForResult bt = sa.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, bt.intent.getAction());
        // Refusing Bluetooth does not stop the chain; the role request follows.
        sa.receiveResult(bt.intent, Activity.RESULT_CANCELED, null);

        ShadowActivity.IntentForResult role = sa.getNextStartedActivityForResult();
        assertNotNull(role);
        sa.receiveResult(role.intent, Activity.RESULT_OK, null);

        // Once the role is granted, the exemption request comes next; refusing it shows a warning
        // toast, but the chain still continues.
        ShadowActivity.IntentForResult battery = sa.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.getAction());
        sa.receiveResult(battery.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.refuse_battery_ignore_warn), ShadowToast.getTextOfLatestToast());

        // The jump to EcActivity is posted with a delay: nothing has started yet, and after 300 ms
        // of looper time the activity is launched and this one finishes.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = sa.getNextStartedActivity();
        assertEquals(EcActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("net.fennora.ACTION_LINK", next.getAction());
        assertEquals(launch.getData(), next.getData());
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds ringing call details through the parcelable call builder. The list fields are set to
     * empty lists, and the handle may be null to stand for a withheld number.
     */
    private static Call.Details ringing(Uri handle) {
        return Call.Details.createFromParcelableCall(new ParcelableCall.ParcelableCallBuilder().setState(Call.STATE_RINGING)
                .setHandle(handle).setChildCallIds(Collections.emptyList())
                .setConferenceableCallIds(Collections.emptyList()).setCannedSmsResponses(Collections.emptyList())
                .createParcelableCall());
    }

    @Test
    public void ringingCallNumberReachesPhoneListener() {
        MyCallScreeningService service = Robolectric.setupService(MyCallScreeningService.class);
        Call.Details call = ringing(Uri.parse("tel:13800138000"));
        service.onScreenCall(call);
        // The stored number is the tel: URI without its scheme.
        assertEquals("13800138000", PhoneListenerUtils.getInstance(service).getPhoneNumber());
        // each call is answered at once, and let through
        assertSame(call, shadowOf(service).getLastRespondToCallInput().get().getCallDetails());
        assertFalse(shadowOf(service).getLastRespondToCallInput().get().getCallResponse().getDisallowCall());

        // A call with no handle clears the stored number to null and is still answered.
        Call.Details withheld = ringing(null);
        service.onScreenCall(withheld);
        assertNull(PhoneListenerUtils.getInstance(service).getPhoneNumber());
        assertSame(withheld, shadowOf(service).getLastRespondToCallInput().get().getCallDetails());
    }
}
