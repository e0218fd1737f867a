package lansaren.util.codec;

import java.util.Base64;

public class Base64DecoderEx {
    /**
     * Decodes standard Base64; line breaks in the text are skipped.
     */
    public static byte[] decodeBuffer (String text) {
        return Base64.getMimeDecoder ().decode (text);
    }
}
