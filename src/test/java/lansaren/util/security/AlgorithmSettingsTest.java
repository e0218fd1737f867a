/*
 * Tests that AlgorithmSettings and Manager work together. A signature made with a generated
 * private key must verify with the public key after it was written as MIME Base64 and read back,
 * and must fail on other data.
 */
package lansaren.util.security;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AlgorithmSettingsTest {
    @Test
    public void signatureMadeWithGeneratedKeyVerifiesWithKeyReadFromBase64() throws Exception {
        KeyPair pair = AlgorithmSettings.createKeyPairGenerator().generateKeyPair();
        // The generated key must be of the algorithm that Manager's KeyFactory uses, or reading it
        // back would fail.
        assertEquals(AlgorithmSettings.KEY_ALGORITHM, pair.getPublic().getAlgorithm());
        byte[] data = "licence".getBytes(StandardCharsets.UTF_8);

        Signature signer = AlgorithmSettings.createSignature();
        signer.initSign(pair.getPrivate(), AlgorithmSettings.createSecureRandom());
        signer.update(data);
        byte[] signature = signer.sign();
        // The signature has one byte per 8 bits of KEY_SIZE.
        assertEquals(AlgorithmSettings.KEY_SIZE / 8, signature.length);

        // The MIME encoder breaks long output into lines, which the MIME decoder in
        // Base64DecoderEx skips.
        String base64 = Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded());
        PublicKey key = Manager.getPublicKeyFromBase64(base64);
        Signature verifier = AlgorithmSettings.createSignature();
        verifier.initVerify(key);
        verifier.update(data);
        assertTrue(verifier.verify(signature));

        // initVerify resets the verifier, so the second check starts from fresh data; changing one
        // letter makes it fail.
        verifier.initVerify(key);
        verifier.update("licensE".getBytes(StandardCharsets.UTF_8));
        assertFalse(verifier.verify(signature));
    }
}
