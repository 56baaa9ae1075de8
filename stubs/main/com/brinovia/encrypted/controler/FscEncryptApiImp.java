/*
 * Stand-in for the module vendor's login handshake (com.brinovia.encrypted.controler), whose
 * algorithm is not in this tree. Each key is 16 random bytes; the module proves it holds the
 * shared secret by answering the first 16 bytes of SHA-256(key + PIN), the PIN being empty when
 * none is used. Any other answer is refused, so the link is dropped.
 */
package com.brinovia.encrypted.controler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public final class FscEncryptApiImp implements FscEncryptApi {
    private static final FscEncryptApiImp INSTANCE = new FscEncryptApiImp();
    private final SecureRandom random = new SecureRandom();
    private byte[] expected;

    private FscEncryptApiImp() {
    }

    public static FscEncryptApiImp getInstance() {
        return INSTANCE;
    }

    @Override
    public byte[] createKey() {
        return createKey(null, "");
    }

    @Override
    public synchronized byte[] createKey(String address, String pin) {
        byte[] key = new byte[16];
        random.nextBytes(key);
        expected = answer(key, pin == null ? "" : pin);
        return key;
    }

    @Override
    public synchronized boolean verifyResponse(byte[] response) {
        return expected != null && Arrays.equals(expected, response);
    }

    /** The answer a module holding pin gives to key. */
    public static byte[] answer(byte[] key, String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(key);
            digest.update(pin.getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOf(digest.digest(), 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
