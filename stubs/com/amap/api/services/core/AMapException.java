package com.amap.api.services.core;

/**
 * Stand-in for the AMap search SDK's exception: thrown by the search constructors before the
 * user's privacy consent was given through ServiceSettings.
 */
public class AMapException extends Exception {
    public AMapException(String message) {
        super(message);
    }
}
