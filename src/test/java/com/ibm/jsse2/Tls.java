/*
 * Loads PKCS12 stores from test resources by name, all under one password, and builds key
 * managers, JDK trust managers and SSL contexts from them. context picks either this provider or
 * SunJSSE. pump and step move records between two SSLEngines in memory, running delegated tasks,
 * until both engines are idle.
 */
package com.ibm.jsse2;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

// Test helpers: key stores, contexts of this provider and of the JDK, and an engine pump.
final class Tls {
    static final char[] PASSWORD = "changeit".toCharArray();

    static KeyStore store(String name) throws Exception {
        var store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Tls.class.getResourceAsStream("/" + name + ".p12")) {
            store.load(input, PASSWORD);
        }
        return store;
    }

    static X509Certificate[] chain(String name) throws Exception {
        // The key entry's alias is the store's own name.
        var chain = store(name).getCertificateChain(name);
        // getCertificateChain gives a Certificate[], and copyOf with a target class turns it into
        // an X509Certificate[].
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    static KeyManager[] keys(String name) throws Exception {
        var factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(store(name), PASSWORD);
        return factory.getKeyManagers();
    }

    static TrustManager[] trust(String name) throws Exception {
        // Trust always comes from the JDK's PKIX factory, even for this provider's contexts.
        var factory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        factory.init(store(name));
        return factory.getTrustManagers();
    }

    // A context of this provider, or of the JDK's (SunJSSE); key and trust store names may be null.
    static SSLContext context(boolean ours, String key, String trusted) throws Exception {
        var context = ours ? SSLContext.getInstance("TLSv1.2", new TlsProvider()) : SSLContext.getInstance("TLS", "SunJSSE");
        // No key name gives an empty key manager array, so that side presents no certificate; no
        // trust name falls back to the client store.
        context.init(key == null ? new KeyManager[0] : keys(key), trust(trusted == null ? "client" : trusted), null);
        return context;
    }

    static ByteBuffer buffer(SSLEngine engine) {
        // Large enough to hold one wrapped record.
        return ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
    }

    // Moves records between two engines until neither has anything to do; app data lands in the given buffers.
    static void pump(SSLEngine a, SSLEngine b, ByteBuffer toA, ByteBuffer toB, ByteBuffer appA, ByteBuffer appB) throws SSLException {
        var netA = buffer(a);
        var netB = buffer(b);
        // At most 50 rounds, so an exchange that never settles ends instead of looping; pump then
        // returns without failing.
        for (var round = 0; round < 50; round++) {
            // The bitwise or runs both steps every round. The third argument is what a sends,
            // landing in appB, and the fourth is what b sends, landing in appA.
            var moved = step(a, toA, netA, b, appB) | step(b, toB, netB, a, appA);
            if (!moved && a.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING
                    && b.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING)
                return;
        }
    }

    // One wrap by from and the unwrap of what it made by to; true when anything moved.
    private static boolean step(SSLEngine from, ByteBuffer app, ByteBuffer net, SSLEngine to, ByteBuffer received) throws SSLException {
        // Pending tasks run first, or wrap cannot go on with the handshake.
        for (Runnable task; (task = from.getDelegatedTask()) != null; )
            task.run();
        net.clear();
        // An empty source still lets wrap emit handshake, alert or close records.
        from.wrap(app == null ? ByteBuffer.allocate(0) : app, net);
        net.flip();
        var moved = net.hasRemaining();
        // Unwrap repeats until every wrapped byte is taken, running the receiver's tasks after
        // each call.
        while (net.hasRemaining()) {
            to.unwrap(net, received);
            for (Runnable task; (task = to.getDelegatedTask()) != null; )
                task.run();
        }
        return moved;
    }
}
