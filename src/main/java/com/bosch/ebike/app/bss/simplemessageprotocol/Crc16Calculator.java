/*
 * Computes a 16-bit CRC by shifting each byte in most significant bit first, starting from 0xFFFF
 * with polynomial 0x1021 and no final XOR.
 */
package com.bosch.ebike.app.bss.simplemessageprotocol;

/**
 * Calculate the CRC16 checksum
 */
public class Crc16Calculator {

    /**
     * Simple CRC-16-CCITT FALSE
     *
     * @return checksum
     */
    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= 0x1021;
                }
            }
        }
        // crc is an int, so the shifts leave bits above bit 15, and this mask drops them.
        return crc & 0xFFFF;
    }

}
