package com.welnemex.therma.util;

/**
 * Byte decoding for characteristic values
 */
public class ByteUtilities {

    /**
     * Four bytes from offset as a signed little-endian int; later bytes are ignored.
     */
    public static int byteArrayToIntLE(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    public static int byteArrayToIntLE(byte[] data) {
        return byteArrayToIntLE(data, 0);
    }
}
