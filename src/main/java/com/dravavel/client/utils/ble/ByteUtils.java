/*
 * Converts between hexadecimal text and byte arrays, two hex digits per byte, in both directions.
 */
package com.dravavel.client.utils.ble;

/**
 * 十六进制字符串与字节数组互转。
 */
public class ByteUtils {

    /** "AA09" → {0xAA, 0x09}. */
    public static byte[] hexStr2Byte(String hex) {
        // An odd-length string loses its last digit ("AA0" gives {0xAA}); a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Parsed as an int and then narrowed: "FF" gives 255, stored as the byte -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** Upper case, no separators: {0xE0, 0x01} → "E001". */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF makes a negative byte print as two digits: -1 gives "FF", not
            // "FFFFFFFF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
