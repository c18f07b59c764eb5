package com.huawei.hms.ml.scan;

/**
 * STAND-IN for HMS Scan Kit's scan options (the kit is not served). The callers set none, so it
 * carries nothing: the stand-in scanner reads any text.
 */
public class HmsScanAnalyzerOptions {
    private HmsScanAnalyzerOptions() {
    }

    public static class Creator {
        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions();
        }
    }
}
