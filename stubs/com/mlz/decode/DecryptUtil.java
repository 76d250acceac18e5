package com.mlz.decode;

/**
 * Stand-in for the BLE moisture meter vendor's decoder (com.mlz.decode.DecryptUtil), which is not
 * served by any registry. It is written from its callers only (DeviceMessageHandler,
 * BluetoothService).
 *
 * <p>Wire format of the stand-in device: the characteristic value is the reading as an unsigned
 * big-endian integer (e.g. 35000 = {0x00, 0x00, 0x88, 0xB8}, or just {0x88, 0xB8}). Each byte
 * shifts the value left by 8 bits, so at most the last 4 bytes count. An empty value reads as 0;
 * a null value throws NullPointerException.
 */
public class DecryptUtil {
    public static DecryptUtil instance;

    public DecryptUtil() {
    }

    /** Returns the reading carried by {@code data}. */
    public int decrypt(byte[] data) {
        int value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
