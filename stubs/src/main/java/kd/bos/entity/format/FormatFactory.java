// Stand-in for the Cosmic platform (kd.bos): gives the display format of a kind for a pattern.
package kd.bos.entity.format;

import java.text.Format;
import java.text.SimpleDateFormat;

public final class FormatFactory {

    private FormatFactory() {
    }

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory();
    }

    public Format getFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
