/*
 * Turns Base64 text into a public key: the text is decoded, read as X.509 SubjectPublicKeyInfo
 * bytes, and built by a KeyFactory for AlgorithmSettings.KEY_ALGORITHM.
 */
package lansaren.util.security;

import lansaren.util.codec.Base64DecoderEx;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Manager {
    /**
     * Reads a Base64 X.509-encoded public key of AlgorithmSettings.KEY_ALGORITHM.
     */
    public static PublicKey getPublicKeyFromBase64 (String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance (AlgorithmSettings.KEY_ALGORITHM);
        // Malformed Base64 throws IllegalArgumentException, while bytes that are no valid key of
        // that algorithm throw InvalidKeySpecException.
        return factory.generatePublic (new X509EncodedKeySpec (Base64DecoderEx.decodeBuffer (key)));
    }
}
