/*
 * Checks that EngineArgs gathers bytes from several source buffers into one buffer and scatters
 * one buffer across several targets, counting what moved.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

class EngineArgsTest {
    static ByteBuffer text(String s) {
        return ByteBuffer.wrap(s.getBytes());
    }

    @Test
    void gathersAndScatters() {
        var net = ByteBuffer.allocate(10);
        var sources = new ByteBuffer[] { text("abc"), text("defg") };
        var gather = new EngineArgs(sources, 0, 2, net);
        // Five bytes take all of "abc" and two of "defg", and resetLim must give the second source
        // back its full limit of 4.
        gather.gather(5);
        assertEquals(5, gather.deltaNet());
        assertEquals(5, gather.deltaApp());
        gather.resetLim();
        assertEquals(4, sources[1].limit());
        assertEquals(text("abcde"), net.flip());

        var targets = new ByteBuffer[] { ByteBuffer.allocate(2), ByteBuffer.allocate(5) };
        var scatter = new EngineArgs(net, targets, 0, 2);
        // Five bytes fill the 2-byte target and put the other 3 into the next one.
        scatter.scatter(text("vwxyz"));
        assertEquals(5, scatter.deltaApp());
        assertEquals(text("vw"), targets[0].flip());
        assertEquals(text("xyz"), targets[1].flip());
    }
}
