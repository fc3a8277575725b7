package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import org.junit.jupiter.api.Test;

class tbTest {
    @Test
    void writesAndReadsBackWithTimeFirst() throws Exception {
        var out = new j();
        new tb(new SecureRandom()).a(out);
        var bytes = out.toByteArray();
        assertEquals(32, bytes.length);
        assertArrayEquals(bytes, new tb(new h(bytes)).a);
        var seconds = ByteBuffer.wrap(bytes).getInt();
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) <= 2);
    }
}
