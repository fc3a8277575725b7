package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TlsEngineTest {

    @Test
    void serverHandshakesWithJdkClientAndCarriesText() throws Exception {
        for (var suite : new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA256" }) {
            var server = Tls.context(true, "server", null).createSSLEngine();
            server.setUseClientMode(false);
            var client = Tls.context(false, null, "server").createSSLEngine("localhost", 443);
            client.setUseClientMode(true);
            client.setEnabledCipherSuites(new String[] { suite });
            var toServer = ByteBuffer.wrap("hello server".getBytes(StandardCharsets.US_ASCII));
            var toClient = ByteBuffer.wrap("hello client".getBytes(StandardCharsets.US_ASCII));
            var atServer = ByteBuffer.allocate(32768);
            var atClient = ByteBuffer.allocate(32768);
            client.beginHandshake();
            Tls.pump(client, server, toServer, toClient, atClient, atServer);
            assertEquals(suite, server.getSession().getCipherSuite());
            assertEquals("TLSv1.2", client.getSession().getProtocol());
            assertEquals(suite, client.getSession().getCipherSuite());
            assertEquals("hello server", new String(atServer.array(), 0, atServer.position(), StandardCharsets.US_ASCII));
            assertEquals("hello client", new String(atClient.array(), 0, atClient.position(), StandardCharsets.US_ASCII));
        }
    }
}
