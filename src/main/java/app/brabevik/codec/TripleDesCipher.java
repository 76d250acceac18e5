/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding, using the key and
 * IV held in static fields, and carries ciphertext as Base64 text. encrypt and decrypt build the
 * same key and IV from those fields, so output of encrypt decodes with decrypt. Both catch every
 * exception and return null instead.
 */
package app.brabevik.codec;


import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES工具类
 */
public class TripleDesCipher {

    private final static String secretKey = "YOUR_3DES_SECRET_KEY_PLACEHOLDER"; //密钥
    private final static String iv = "01234567";
    private final static String encoding = "utf-8";


    /**
     * 对字符串Base64解码，然后再 3DES 解密
     *
     * @param base64Text
     * @return
     */
    public static String decrypt(String base64Text) {

        try {

            // DESedeKeySpec takes the first 24 bytes of the key string's default-charset bytes and
            // throws if fewer than 24 exist.
            DESedeKeySpec keySpec = new DESedeKeySpec(secretKey.getBytes());

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");

            SecretKey key = keyFactory.generateSecret(keySpec);

            Cipher decipher = Cipher.getInstance("desede/CBC/PKCS5Padding");

            // DESede CBC needs an 8-byte IV, which this 8-character ASCII string supplies.
            IvParameterSpec paramIV = new IvParameterSpec(iv.getBytes());

            decipher.init(Cipher.DECRYPT_MODE, key, paramIV);

            byte[] bytesText = Base64.decode(base64Text);  //Base64解码


            byte[] result = decipher.doFinal(bytesText);  //3DES解密


            // Decoded as UTF-8 to match how encrypt turned the plaintext into bytes.
            return new String(result, encoding);

        } catch (Exception e) {
            // The message is discarded, so bad Base64, bad padding or a key mismatch all reach the
            // caller only as null.
            e.getMessage();


        }
        return null;
    }


    /**
     * 对字符串使用desede加密，再Base64编码，使用固定密钥
     * @param text
     * @return
     */
    public static  String encrypt(String text) {

        try {

            DESedeKeySpec keySpec = new DESedeKeySpec(secretKey.getBytes());

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");

            SecretKey key = keyFactory.generateSecret(keySpec);

            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");

            IvParameterSpec paramIV = new IvParameterSpec(iv.getBytes());

            cipher.init(Cipher.ENCRYPT_MODE, key, paramIV);

            // A null text throws inside the try and therefore yields null.
            byte[] desBytes = cipher.doFinal(text.getBytes("utf-8"));

            char[] base64Text = Base64.encode(desBytes); // Base64编码


            return new String(base64Text);

        } catch (Exception e) {
            e.getMessage();

        }

        return null;

    }
}
