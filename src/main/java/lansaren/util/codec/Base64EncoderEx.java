/*
 * Encodes bytes as one line of standard Base64 text with the JDK encoder, with no line breaks.
 */
package lansaren.util.codec;

import java.util.Base64;

public class Base64EncoderEx {
    public static String encode (byte[] data) {
        return Base64.getEncoder ().encodeToString (data);
    }
}
