package kd.bos.util;

/** Stand-in for the platform's string helpers. */
public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
