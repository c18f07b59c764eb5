package net.fennora.carman.config;

/**
 * The SDK options in force: those the host handed to preInit, else the defaults.
 */
public class KeyConfig {
    private static final KeyConfig INSTANCE = new KeyConfig();
    private volatile ThirdKeyConfig sdkConfig = new ThirdKeyConfig();

    public static KeyConfig get() {
        return INSTANCE;
    }

    public static ThirdKeyConfig sdkConfig() {
        return INSTANCE.sdkConfig;
    }

    /** null goes back to the defaults. */
    public static void setSdkConfig(ThirdKeyConfig config) {
        INSTANCE.sdkConfig = config == null ? new ThirdKeyConfig() : config;
    }

    public boolean supportXMLY() {
        return sdkConfig.xmly;
    }

    public boolean supportRadio() {
        return sdkConfig.radio;
    }
}
