// Stand-in for the SWC base platform (kd.swc.hsbp): string utilities.
package kd.swc.hsbp.common.util;

import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;

public final class SWCStringUtils {

    private SWCStringUtils() {
    }

    public static boolean isEmpty(String value) {
        return StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return StringUtils.isNotEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
