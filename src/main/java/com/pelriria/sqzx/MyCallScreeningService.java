package com.pelriria.sqzx;

import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import net.fennora.carman.common.utils.PhoneListenerUtils;
import net.fennora.carman.utils.L;

/**
 * Records the number of incoming calls for PhoneListenerUtils and lets each call through.
 */
public class MyCallScreeningService extends CallScreeningService {

    private static final String TAG = "MyCallScreeningService";
    @Override
    public void onScreenCall(Call.Details callDetails) {
        L.d(TAG, "onScreenCall() callDetails:" + callDetails);
        // Acts only on API 31+, where Call.Details.getState() is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int state = callDetails.getState();
            if(state == Call.STATE_RINGING || state == Call.STATE_NEW){
                Uri handle = callDetails.getHandle();
                // For a tel: handle this is the bare number. A withheld number has no handle.
                String phoneNumber = handle == null ? null : handle.getSchemeSpecificPart();
                PhoneListenerUtils.getInstance(getApplicationContext()).setPhoneNumber(phoneNumber);
            }
        }
        // The system waits for an answer before the call rings: let every call through.
        respondToCall(callDetails, new CallResponse.Builder().build());
    }
}
