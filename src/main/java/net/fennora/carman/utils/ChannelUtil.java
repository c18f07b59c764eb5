package net.fennora.carman.utils;

/**
 * The build channel (the customer this build is made for); this build is the SDK channel.
 */
public class ChannelUtil {
    private static final String CHANNEL = "SDK";

    public static boolean isJSBD30Channel() {
        return "JSBD30".equals(CHANNEL);
    }

    public static boolean isJSBD28Channel() {
        return "JSBD28".equals(CHANNEL);
    }
}
