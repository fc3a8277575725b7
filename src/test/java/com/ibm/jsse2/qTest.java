package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

class qTest {
    static ByteBuffer text(String s) {
        return ByteBuffer.wrap(s.getBytes());
    }

    @Test
    void gathersAndScatters() {
        var net = ByteBuffer.allocate(10);
        var sources = new ByteBuffer[] { text("abc"), text("defg") };
        var gather = new q(sources, 0, 2, net);
        gather.a(5);
        assertEquals(5, gather.b());
        assertEquals(5, gather.c());
        gather.e();
        assertEquals(4, sources[1].limit());
        assertEquals(text("abcde"), net.flip());

        var targets = new ByteBuffer[] { ByteBuffer.allocate(2), ByteBuffer.allocate(5) };
        var scatter = new q(net, targets, 0, 2);
        scatter.a(text("vwxyz"));
        assertEquals(5, scatter.c());
        assertEquals(text("vw"), targets[0].flip());
        assertEquals(text("xyz"), targets[1].flip());
    }
}
