/*
 * Hashes input with MessageDigest and renders the digest as lowercase hex: md5ToHex hashes a
 * string's UTF-8 bytes and sha256ToHex hashes raw bytes, both through digestToHex.
 */
package android.taobao.windvane.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    public static String md5ToHex(String str) {
        // Null input, an unsupported charset or an unavailable algorithm all yield null instead of
        // an exception.
        if (str == null) {
            return null;
        }
        try {
            return digestToHex("MD5", str.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String sha256ToHex(byte[] data) {
        return digestToHex("SHA-256", data);
    }

    private static String digestToHex(String algorithm, byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                // Two digits per byte, so 0x0a becomes '0a', which gives 32 characters for MD5 and
                // 64 for SHA-256.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
