package cn.trinea.android.common.util;

/**
 * STAND-IN for the string helpers of the trinea Android common library (not served): only the
 * member the app calls.
 */
public class StringUtils {
    /** The text without symbols, punctuation or spaces (letters of any script and digits stay), or null. */
    public static String screenSign(String text) {
        return text == null ? null : text.replaceAll("[^\\p{L}\\p{N}]", "");
    }
}
