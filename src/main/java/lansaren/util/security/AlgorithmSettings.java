package lansaren.util.security;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;

public class AlgorithmSettings {
    public static final int KEY_SIZE = 1024;
    public static final String KEY_ALGORITHM = "RSA";
    public static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    public static final String SECURITY_PROVIDER = "SUN";
    public static final String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";

    /**
     * Creates {@link Signature} object which uses "SHA1withRSA" algorithm.
     *
     * @return {@link Signature} object which uses "SHA1withRSA" algorithm
     * @throws NoSuchAlgorithmException if the signature cannot be created
     * @throws NoSuchProviderException if the signature cannot be created
     */
    @SuppressFBWarnings(value = {"WEAK_MESSAGE_DIGEST_SHA1"}, 
                        justification = "Used for license generation purposes, not for user's sensitive information")
    public static Signature createSignature() throws NoSuchAlgorithmException, NoSuchProviderException {
        return Signature.getInstance(SIGNATURE_ALGORITHM);
    }

    /**
     * Creates {@link SecureRandom} object which uses "SHA1PRNG" algorithm.
     *
     * @return {@link SecureRandom} object which uses "SHA1PRNG" algorithm
     * @throws NoSuchAlgorithmException if the secure random cannot be created
     * @throws NoSuchProviderException if the secure random cannot be created
     */
    public static SecureRandom createSecureRandom() throws NoSuchAlgorithmException, NoSuchProviderException {
        return SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM);
    }

    /**
     * Creates {@link KeyPairGenerator} object which uses "RSA" algorithm.
     *
     * @return {@link KeyPairGenerator} object which uses "RSA" algorithm
     * @throws NoSuchAlgorithmException if the key pair generator cannot be created
     * @throws NoSuchProviderException if the key pair generator cannot be created
     */
    public static KeyPairGenerator createKeyPairGenerator() throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(AlgorithmSettings.KEY_ALGORITHM);
        keyGen.initialize(AlgorithmSettings.KEY_SIZE, createSecureRandom());
        return keyGen;
    }
}
