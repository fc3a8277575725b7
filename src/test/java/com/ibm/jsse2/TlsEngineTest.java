/*
 * Runs in-memory handshakes between SSLEngines of this provider and of the JDK, carrying records
 * with Tls.pump, then sends text each way. Further tests close the outbound side and check that
 * close_notify arrives. Others alter a data record or a byte of the ClientHello, and use
 * assertAlert to check that the matching alert reaches the peer.
 */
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
        // Uses the server key, while trust falls back to the client store.
        var server = Tls.context(true, "server", null).createSSLEngine();
        server.setUseClientMode(false);
        return server;
    }

    private static SSLEngine jdkClient(String suite) throws Exception {
        // Host and port only give the session its peer identity; no connection is made.
        var client = Tls.context(false, null, "server").createSSLEngine("localhost", 443);
        client.setUseClientMode(true);
        if (suite != null)
            client.setEnabledCipherSuites(new String[] { suite });
        return client;
    }

    private static String text(ByteBuffer buffer) {
        // Unwrap leaves the position after the last byte it wrote, so this reads exactly the
        // received text.
        return new String(buffer.array(), 0, buffer.position(), StandardCharsets.US_ASCII);
    }

    // Handshakes a client with a server and sends a line each way.
    private static void exchange(SSLEngine client, SSLEngine server) throws SSLException {
        var atServer = ByteBuffer.allocate(32768);
        var atClient = ByteBuffer.allocate(32768);
        // Only the client begins, and the server engine starts when it unwraps the ClientHello.
        client.beginHandshake();
        Tls.pump(client, server, ByteBuffer.wrap("to server".getBytes()), ByteBuffer.wrap("to client".getBytes()), atClient, atServer);
        assertEquals("to server", text(atServer));
        assertEquals("to client", text(atClient));
        assertEquals("TLSv1.2", client.getSession().getProtocol());
        assertEquals(client.getSession().getCipherSuite(), server.getSession().getCipherSuite());
    }

    @Test
    void serverHandshakesWithJdkClientAndCarriesText() throws Exception {
        var server = server();
        exchange(jdkClient("TLS_RSA_WITH_AES_128_CBC_SHA"), server);
        assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA", server.getSession().getCipherSuite());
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
        // closeOutbound queues a close_notify alert, which the following pump wraps and delivers.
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
        // One application record, in which index 5 is the first byte after the 5-byte record
        // header.
        client.wrap(ByteBuffer.wrap("data".getBytes()), net);
        // A byte of the explicit IV: the padding stays whole, so only the MAC can refuse the record.
        net.put(5, (byte) (net.get(5) ^ 1)).flip();
        // The server must refuse the record and queue bad_record_mac for assertAlert to deliver.
        assertThrows(SSLException.class, () -> server.unwrap(net, ByteBuffer.allocate(32768)));
        assertAlert(server, client, "bad_record_mac");
    }

    @Test
    void changedClientHelloFailsTheFinished() throws Exception {
        var client = jdkClient(null);
        var server = server();
        var net = Tls.buffer(client);
        // Wrapping with no data produces the ClientHello, the client's first record.
        client.wrap(ByteBuffer.allocate(0), net);
        // Past the headers, random, session id, suites and compression methods to the extensions.
        var at = 5 + 4 + 2 + 32;
        // Skips the 1-byte session id length and the id itself, so with an empty id at moves from
        // 43 to 44.
        at += 1 + net.get(at);
        // Skips the cipher suites behind their 2-byte length.
        at += 2 + net.getShort(at);
        // Skips the compression methods and then the 2-byte total length of the extensions,
        // landing on the first extension's type.
        at += 1 + net.get(at) + 2;
        // Each extension has a 2-byte type and a 2-byte length before its data.
        while (net.getShort(at) != 10)
            at += 4 + net.getShort(at + 2);
        // The last byte of supported_groups, which the server ignores; the transcripts then differ.
        at += 4 + net.getShort(at + 2) - 1;
        // Absolute get and put leave the position at the record's end, so flip takes in the whole
        // record.
        net.put(at, (byte) (net.get(at) ^ 1)).flip();
        // The server accepts the altered hello; the mismatch only shows when the Finished messages
        // are checked.
        server.unwrap(net, ByteBuffer.allocate(32768));
        assertThrows(SSLHandshakeException.class, () -> Tls.pump(client, server, null, null, ByteBuffer.allocate(32768), ByteBuffer.allocate(32768)));
        assertAlert(server, client, "decrypt_error");
    }

    // The alert that from queued reaches to, which fails with it.
    static void assertAlert(SSLEngine from, SSLEngine to, String alert) throws Exception {
        var net = Tls.buffer(from);
        // Wrapping nothing flushes the queued alert into one record.
        from.wrap(ByteBuffer.allocate(0), net);
        net.flip();
        var failure = assertThrows(SSLException.class, () -> to.unwrap(net, ByteBuffer.allocate(32768)));
        assertTrue(failure.getMessage().contains(alert), failure.getMessage());
    }
}
