/*
 * Writes a fresh hello random, reads it back unchanged, and checks that its first four bytes hold
 * the current time in seconds.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import org.junit.jupiter.api.Test;

class HelloRandomTest {
    @Test
    void writesAndReadsBackWithTimeFirst() throws Exception {
        var out = new HandshakeOutStream();
        new HelloRandom(new SecureRandom()).write(out);
        var bytes = out.toByteArray();
        assertEquals(32, bytes.length);
        assertArrayEquals(bytes, new HelloRandom(new HandshakeInStream(bytes)).bytes);
        // ByteBuffer reads big-endian, and the 2-second slack covers a clock tick between writing
        // and checking.
        var seconds = ByteBuffer.wrap(bytes).getInt();
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) <= 2);
    }
}
