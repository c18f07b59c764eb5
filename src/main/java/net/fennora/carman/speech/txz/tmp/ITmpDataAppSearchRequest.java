/*
 * Holds the spoken app name that an ITmpIAppManager search looks for; it is fixed at construction.
 */
package net.fennora.carman.speech.txz.tmp;

public class ITmpDataAppSearchRequest {
    private final String appName;

    public ITmpDataAppSearchRequest(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }
}
