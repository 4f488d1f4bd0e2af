// Stand-in for the SWC base platform (kd.swc.hsbp): string utilities.
package kd.swc.hsbp.common.util;

import java.util.Objects;

public final class SWCStringUtils {

    private SWCStringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
