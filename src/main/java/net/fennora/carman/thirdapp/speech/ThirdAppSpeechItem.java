/*
 * An immutable pair of an app's display name and its package, built by SpeechTask for each match;
 * toString prints it as name(package).
 */
package net.fennora.carman.thirdapp.speech;

/**
 * An app a spoken name may mean.
 */
public class ThirdAppSpeechItem {
    private final String name;
    private final String packageName;

    public ThirdAppSpeechItem(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return name + "(" + packageName + ")";
    }
}
