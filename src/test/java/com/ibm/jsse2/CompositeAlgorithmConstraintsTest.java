/*
 * Builds CompositeAlgorithmConstraints over an unconnected JDK socket with a single enabled suite.
 * It then checks that key agreement is permitted for that suite only, and that an empty set of
 * primitives is refused with an exception.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.security.CryptoPrimitive;
import java.util.EnumSet;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.junit.jupiter.api.Test;

class CompositeAlgorithmConstraintsTest {
    @Test
    void permitsOnlyEnabledSuites() throws Exception {
        var context = SSLContext.getInstance("TLS", "SunJSSE");
        // Default key managers, trust managers and randomness are enough, since no handshake ever
        // runs.
        context.init(null, null, null);
        var socket = (SSLSocket) context.getSocketFactory().createSocket();
        var suite = "TLS_RSA_WITH_AES_128_CBC_SHA";
        var constraints = new CompositeAlgorithmConstraints(socket, new String[] { suite }, true);
        var keyAgreement = EnumSet.of(CryptoPrimitive.KEY_AGREEMENT);
        assertTrue(constraints.permits(keyAgreement, suite, null));
        assertFalse(constraints.permits(keyAgreement, "TLS_RSA_WITH_AES_256_CBC_SHA", null));
        assertThrows(IllegalArgumentException.class,
                () -> constraints.permits(EnumSet.noneOf(CryptoPrimitive.class), suite, null));
    }
}
