/*
 * A lazily created singleton that holds one phone number, set by setPhoneNumber and read back by
 * getPhoneNumber; it is null until first set.
 */
package net.fennora.carman.common.utils;

import android.content.Context;

import net.fennora.carman.utils.L;

/**
 * Keeps the number of the current incoming call, for the car's caller display.
 */
public class PhoneListenerUtils {
    private static final String TAG = "PhoneListenerUtils";
    private static volatile PhoneListenerUtils sInstance;
    private String mPhoneNumber;

    public static PhoneListenerUtils getInstance(Context context) {
        // Double-checked locking: the volatile field lets the first, unlocked check skip the lock
        // once the instance exists.
        if (sInstance == null) {
            synchronized (PhoneListenerUtils.class) {
                if (sInstance == null) sInstance = new PhoneListenerUtils();
            }
        }
        return sInstance;
    }

    public void setPhoneNumber(String number) {
        L.d(TAG, "setPhoneNumber " + number);
        mPhoneNumber = number;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }
}
