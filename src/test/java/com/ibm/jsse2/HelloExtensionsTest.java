/*
 * Parses a fixed hello-extensions block, writes it back byte for byte, and refuses blocks whose
 * length fields disagree.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import javax.net.ssl.SSLProtocolException;
import org.junit.jupiter.api.Test;

class HelloExtensionsTest {
    /**
     * total and lastLength fill array positions 1 and 20 of an otherwise fixed table; the first
     * test shows 22 and 3 to be the values that agree with the rest.
     */
    static byte[] block(int total, int lastLength) {
        int[] v = { 0, total, 0, 13, 0, 6, 0, 4, 4, 1, 2, 1, 0xff, 1, 0, 1, 0, 0x12, 0x34, 0, lastLength, 1, 2, 3 };
        var bytes = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            bytes[i] = (byte) v[i];
        return bytes;
    }

    @Test
    void parsesAndWritesBack() throws Exception {
        var bytes = block(22, 3);
        var extensions = new HelloExtensions(new HandshakeInStream(bytes));
        var out = new HandshakeOutStream();
        extensions.write(out);
        assertArrayEquals(bytes, out.toByteArray());
        assertEquals(bytes.length, extensions.length());
    }

    @Test
    void rejectsLengthsThatDoNotAddUp() {
        // First one value too small, then both too large, and each one breaks that agreement.
        assertThrows(SSLProtocolException.class, () -> new HelloExtensions(new HandshakeInStream(block(21, 3))));
        assertThrows(SSLProtocolException.class, () -> new HelloExtensions(new HandshakeInStream(block(23, 4))));
    }
}
