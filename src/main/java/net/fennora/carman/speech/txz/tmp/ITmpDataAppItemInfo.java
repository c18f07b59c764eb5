package net.fennora.carman.speech.txz.tmp;

/**
 * An app the recogniser should know: its name and package (extra is unused, "").
 */
public class ITmpDataAppItemInfo {
    private final String name;
    private final String packageName;
    private final String extra;

    public ITmpDataAppItemInfo(String name, String packageName, String extra) {
        this.name = name;
        this.packageName = packageName;
        this.extra = extra;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
