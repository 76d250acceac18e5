/*
 * Computes uppercase hexadecimal MD5 digests of strings, optionally with a key appended in braces
 * before hashing. md5 supplies the shared static salt to md5WithKey, which builds the input,
 * hashes its UTF-8 bytes and maps each byte to two characters from HEX_DIGITS.
 */
package app.brabevik.codec;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Hasher {

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Public and mutable, so reassigning it changes every later md5 result.
     */
    public static String salt = "YOUR_MD5_SALT_PLACEHOLDER";


    /**
     * 使用默认盐值计算字符串的MD5
     *
     * @param src
     * @return
     */
    public static String md5(String src) {
        // Null gives null here, whereas md5WithKey hashes a null source as the empty string.
        if (src == null)
            return null;

        return md5WithKey(src, salt);
    }

    /**
     * 拼接密钥后计算MD5
     *
     * @param src
     * @param key  密钥
     * @return
     */
    public static String md5WithKey(String src, String key) {
        // src为空时使用空字符串
        if (src == null)
            src = "";
        if (key != null && !"".equals(key)) {
            // For example, source "abc" with key "k" hashes "abc{k}"; a null or empty key hashes
            // the source unchanged.
            src += "{" + key.toString() + "}";
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("No such algorithm [MD5]", e);
        }
        try {
            byte[] btInput = src.getBytes("UTF-8");
            byte[] arrayOfByte = digest.digest(btInput);
            // MD5 yields 16 bytes, so the result is always 32 characters.
            char[] str = new char[arrayOfByte.length * 2];
            int k = 0;
            for (int i = 0; i < arrayOfByte.length; i++) {
                byte byte0 = arrayOfByte[i];
                // High nibble first; byte -81 (0xAF) shifts to -6, and masking with 0xF keeps 0xA,
                // giving "AF".
                str[(k++)] = HEX_DIGITS[(byte0 >> 4 & 0xF)];
                str[(k++)] = HEX_DIGITS[(byte0 & 0xF)];
            }
            return new String(str);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not supported!");
        }
    }

}
