package certa.vics.util;

import java.nio.charset.Charset;

/**
 * Text in DOS Cyrillic code page 866, one byte a character.
 */
public class CP866 {
    private static final Charset CHARSET = Charset.forName("IBM866");

    public static String decode(byte[] data, int offset, int length) {
        return new String(data, offset, length, CHARSET);
    }
}
