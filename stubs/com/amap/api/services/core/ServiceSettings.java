package com.amap.api.services.core;

import android.content.Context;

import amapsearch.LocalSearch;

/**
 * Stand-in for the AMap search SDK's settings (its search server cannot be reached here): the
 * privacy consent that the searches require, and the request timeouts.
 */
public class ServiceSettings {
    private static final ServiceSettings INSTANCE = new ServiceSettings();

    public static ServiceSettings getInstance() {
        return INSTANCE;
    }

    /** The privacy policy was contained in the app and shown to the user. */
    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        LocalSearch.privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        LocalSearch.privacyAgreed = isAgree;
    }

    // The searches read a local data file and make no connection, so there is nothing to time out.
    public void setConnectionTimeOut(int millis) {
    }

    public void setSoTimeOut(int millis) {
    }
}
