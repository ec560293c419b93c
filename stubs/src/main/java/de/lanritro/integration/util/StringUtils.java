// Stand-in for the X4 server's string helper.
package de.lanritro.integration.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
