/*
 * Turns strings into lowercase hexadecimal hashes: an HMAC of a message under a named algorithm
 * and secret, and a SHA-1 digest. Both public methods return an empty string instead of throwing
 * when hashing fails.
 */
package org.ralrabex.shield.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HashUtils {

    /**
     * Each byte becomes two lowercase hex digits, high nibble first: byte -1 masks to 255 and
     * gives "ff", byte 10 gives "0a", so the text is twice as long as the input.
     */
    private static String toHex(byte[] bytes) {

        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * algorithm is a JCA Mac name such as HmacSHA256, used for both the Mac instance and the key
     * spec.
     */
    private static byte[] hmac(String algorithm, byte[] key, byte[] message) throws InvalidKeyException, NoSuchAlgorithmException {

        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(message);
    }

    public String hmacHex(String secret, String message, String algorithm) {

        try {
            // getBytes() here uses the platform default charset for secret and message, while
            // sha1Hex encodes its input as UTF-8.
            byte[] hmac = hmac(algorithm, secret.getBytes(), message.getBytes());
            return toHex(hmac);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String sha1Hex(String date) {

        try {
            final MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
            sha1Digest.reset();
            byte[] token = sha1Digest.digest(date.getBytes(StandardCharsets.UTF_8));
            return toHex(token);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

}
