package codec;

/**
 * Stand-in for the serial-port library's command codec (no registry serves that library), written
 * from LightManager's calls only. encode gives the hex form the serial protocol sends
 * (LightManager turns it back into bytes with hex2bytes). decode receives the app's hidden light
 * commands; it does not decode them: each token is handed on unchanged.
 */
public final class CommandEncoder {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private CommandEncoder() {
    }

    /** The bytes of text (UTF-8) as upper-case hex, two digits a byte. */
    public static String encode(String text) {
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /** Hands the token on unchanged. */
    public static String decode(String token) {
        return token;
    }
}
