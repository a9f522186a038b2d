package com.teltevex.juno.evadts;

/**
 * CRC-16 (polynomial 0xA001 reflected, initial value 0) of the DDCMP and DEX/UCS links.
 */
public class Crc16 {

    /**
     * High byte first, the reverse of the order the CRC goes on the wire.
     */
    public static byte[] getCrc16(byte[] data) {
        byte[] crc = getCrc16(data, false);
        return new byte[]{crc[1], crc[0]};
    }

    /**
     * Low byte first, as the CRC goes on the wire. The result is 16 bits whatever the flag.
     */
    public static byte[] getCrc16(byte[] data, boolean crc32) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return new byte[]{(byte) crc, (byte) (crc >>> 8)};
    }
}
