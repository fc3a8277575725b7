package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

class TlsEngineTest {

    private static SSLEngine server() throws Exception {
        var server = Tls.context(true, "server", null).createSSLEngine();
        server.setUseClientMode(false);
        return server;
    }

    private static SSLEngine jdkClient(String suite) throws Exception {
        var client = Tls.context(false, null, "server").createSSLEngine("localhost", 443);
        client.setUseClientMode(true);
        if (suite != null)
            client.setEnabledCipherSuites(new String[] { suite });
        return client;
    }

    private static String text(ByteBuffer buffer) {
        return new String(buffer.array(), 0, buffer.position(), StandardCharsets.US_ASCII);
    }

    // Handshakes a client with a server and sends a line each way.
    private static void exchange(SSLEngine client, SSLEngine server) throws SSLException {
        var atServer = ByteBuffer.allocate(32768);
        var atClient = ByteBuffer.allocate(32768);
        client.beginHandshake();
        Tls.pump(client, server, ByteBuffer.wrap("to server".getBytes()), ByteBuffer.wrap("to client".getBytes()), atClient, atServer);
        assertEquals("to server", text(atServer));
        assertEquals("to client", text(atClient));
        assertEquals("TLSv1.2", client.getSession().getProtocol());
        assertEquals(client.getSession().getCipherSuite(), server.getSession().getCipherSuite());
    }

    @Test
    void serverHandshakesWithJdkClientAndCarriesText() throws Exception {
        for (var suite : new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA256" }) {
            var server = server();
            exchange(jdkClient(suite), server);
            assertEquals(suite, server.getSession().getCipherSuite());
        }
    }

    @Test
    void twoEnginesOfThisProviderHandshake() throws Exception {
        var client = Tls.context(true, null, "server").createSSLEngine("localhost", 443);
        client.setUseClientMode(true);
        exchange(client, server());
    }

    @Test
    void closeSendsCloseNotify() throws Exception {
        var client = jdkClient(null);
        var server = server();
        exchange(client, server);
        server.closeOutbound();
        Tls.pump(server, client, null, null, ByteBuffer.allocate(32768), ByteBuffer.allocate(32768));
        assertTrue(server.isOutboundDone());
        assertTrue(client.isInboundDone());
    }

    @Test
    void changedRecordFailsWithAlert() throws Exception {
        var client = jdkClient(null);
        var server = server();
        exchange(client, server);
        var net = Tls.buffer(client);
        client.wrap(ByteBuffer.wrap("data".getBytes()), net);
        net.put(net.position() - 1, (byte) (net.get(net.position() - 1) ^ 1)).flip();
        assertThrows(SSLException.class, () -> server.unwrap(net, ByteBuffer.allocate(32768)));
        assertAlert(server, client, "bad_record_mac");
    }

    @Test
    void noCommonSuiteFailsWithHandshakeFailure() throws Exception {
        var client = jdkClient("TLS_RSA_WITH_AES_128_CBC_SHA");
        var server = server();
        server.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_256_CBC_SHA256" });
        var net = Tls.buffer(client);
        client.wrap(ByteBuffer.allocate(0), net);
        net.flip();
        assertThrows(SSLHandshakeException.class, () -> server.unwrap(net, ByteBuffer.allocate(32768)));
        assertAlert(server, client, "handshake_failure");
    }

    // The alert that from queued reaches to, which fails with it.
    static void assertAlert(SSLEngine from, SSLEngine to, String alert) throws Exception {
        var net = Tls.buffer(from);
        from.wrap(ByteBuffer.allocate(0), net);
        net.flip();
        var failure = assertThrows(SSLException.class, () -> to.unwrap(net, ByteBuffer.allocate(32768)));
        assertTrue(failure.getMessage().contains(alert), failure.getMessage());
    }
}
