/*
 * Converts between bytes and standard Base64 text: A–Z, a–z, 0–9, '+' and '/', with '=' as
 * padding. The static block fills encodeTable with the 64 symbols in value order and builds
 * decodeTable as its inverse over ASCII, which decode uses to reject foreign characters. encode
 * turns each group of three bytes into four symbols, and decode turns four symbols back into up to
 * three bytes.
 */
package app.brabevik.codec;

public class Base64 {


    public static final char[] encodeTable;

    public static final byte[] decodeTable;


    static {

        System.getProperty("line.separator");

        encodeTable = new char[64];

        int i = 0;

        for (char c = 'A'; c <= 'Z'; c++) {
            encodeTable[i++] = c;
        }

        for (char c = 'a'; c <= 'z'; c++) {
            encodeTable[i++] = c;
        }

        for (char c = '0'; c <= '9'; c++) {
            encodeTable[i++] = c;
        }

        encodeTable[i++] = '+';

        encodeTable[i++] = '/';

        // Sized 128 so that any ASCII char can index it; -1 marks a char that is not a Base64
        // symbol.
        decodeTable = new byte[128];

        for (int j = 0; j < decodeTable.length; j++) {
            decodeTable[j] = -1;
        }

        for (int j = 0; j < 64; j++) {
            decodeTable[encodeTable[j]] = (byte) j;
        }

    }


    /**
     * Base64解码
     *
     * @param base64String
     * @return
     */
    public static byte[] decode(String base64String) {

        char[] in = base64String.toCharArray();

        int offset = 0;

        int len = in.length;

        if (len % 4 != 0) {

            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");

        }

        // Padding is dropped before sizing. For "TWE=", len goes from 4 to 3, so outLength is 9/4
        // = 2, and the last group is read with a filler 'A' (value 0) whose bits are never
        // written. Input of only '=' gives an empty array.
        while (len > 0 && in[offset + len - 1] == '=') {

            len--;

        }

        int outLength = (len * 3) / 4;

        byte[] out = new byte[outLength];

        int outIndex = 0, inIndex = 0;


        int actualLen = offset + len;

        while (inIndex < actualLen) {

            char i0 = in[inIndex++];

            char i1 = in[inIndex++];

            char i2 = inIndex < actualLen ? in[inIndex++] : 'A';
            char i3 = inIndex < actualLen ? in[inIndex++] : 'A';


            // Checked before the lookup, since decodeTable has only 128 entries.
            if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) {

                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");

            }

            byte b0 = decodeTable[i0];

            byte b1 = decodeTable[i1];

            byte b2 = decodeTable[i2];

            byte b3 = decodeTable[i3];

            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {

                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");

            }

            // Rebuilds 24 bits from four 6-bit values; the bounds checks below drop the bytes that
            // only filler or padding produced.
            int o0 = (b0 << 2) | (b1 >>> 4);

            int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);

            int o2 = ((b2 & 3) << 6) | b3;

            out[outIndex++] = (byte) o0;

            if (outIndex < outLength) {

                out[outIndex++] = (byte) o1;

            }

            if (outIndex < outLength) {

                out[outIndex++] = (byte) o2;

            }

        }

        return out;

    }


    public static char[] encode(byte[] in) {

        char[] out;

        int iLen = in.length;

        // The count of real symbols before padding. Two input bytes give (8+2)/3 = 3, so oLen is 4
        // and the fourth symbol becomes '='.
        int oDataLen = (iLen * 4 + 2) / 3;

        int oLen = ((iLen + 2) / 3) * 4;

        out = new char[oLen];

        int ip = 0;

        int iEnd = iLen + 0;

        int op = 0;

        while (ip < iEnd) {

            // Masked to 0..255 so a negative byte does not spread sign bits through the shifts;
            // missing bytes of the last group count as 0.
            int i0 = in[ip++] & 0xff;

            int i1 = ip < iEnd ? in[ip++] & 0xff : 0;

            int i2 = ip < iEnd ? in[ip++] & 0xff : 0;

            int o0 = i0 >>> 2;

            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);

            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);

            int o3 = i2 & 0x3f;

            out[op++] = encodeTable[o0];

            out[op++] = encodeTable[o1];

            out[op] = op < oDataLen ? encodeTable[o2] : '=';
            op++;

            out[op] = op < oDataLen ? encodeTable[o3] : '=';
            op++;

        }

        return out;

    }


}
