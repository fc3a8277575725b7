/*
 * Counts records for RecordMac and serializes the count as eight big-endian bytes, starting from
 * zero.
 */
package com.ibm.jsse2;

// A record sequence number.
final class SequenceNumber {
    private long value;

    byte[] toBytes() {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++)
            bytes[i] = (byte) (value >>> (56 - 8 * i));
        return bytes;
    }

    void increment() {
        value++;
    }
}
