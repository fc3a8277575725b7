/*
 * Runs whole TLS connections over local sockets, pairing this provider with the JDK's SunJSSE on
 * either side. echo starts a one-connection echo server on a background thread and hands its
 * socket back through a one-slot array. roundTrip sends a long line through that server, and
 * assertFails checks that both ends of a refused handshake fail. The tests cover server-socket
 * settings carried to accepted sockets, client authentication in both directions, client mode on
 * an accepted socket, the Default context, and the PKIX trust manager factory.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.CryptoPrimitive;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

class SocketTest {

    // A server socket of the context, set up by configure, that accepts one connection and echoes its lines.
    private static CompletableFuture<SSLSocket> echo(SSLContext context, ServerSocket[] bound, Consumer<SSLServerSocket> configure) throws IOException {
        // Port 0 takes any free port, and configure runs before accept, so its settings are in
        // place before any client connects.
        var server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
        configure.accept(server);
        // The future carries the accepted socket, so the server itself goes back through the array
        // for callers that need its port.
        bound[0] = server;
        return CompletableFuture.supplyAsync(() -> {
            // Naming server in the try closes it after the single accept, so only one connection
            // is ever served.
            try (server; var socket = (SSLSocket) server.accept()) {
                var in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                var out = new PrintWriter(socket.getOutputStream(), true);
                for (String line; (line = in.readLine()) != null; )
                    out.println(line);
                // The socket comes back already closed; callers read only its session and its
                // mode.
                return socket;
            } catch (IOException e) {
                // Wrapping makes the future fail with an ExecutionException whose cause's cause is
                // the original IOException, which is what assertFails inspects.
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * About 46,000 characters, more than two full TLS records of 16,384 bytes, so the echo spans
     * several records each way.
     */
    private static final String LINE = "a line of many records ".repeat(2000);

    // Connects a client of the context to the server and sends a line, which must come back; gives the client's session.
    private static SSLSession roundTrip(SSLContext context, ServerSocket server) throws IOException {
        // Closing the client at the end of the try ends the server's read loop, which lets its
        // future complete.
        try (var socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
            socket.getOutputStream().write((LINE + "\n").getBytes());
            assertEquals(LINE, new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            return socket.getSession();
        }
    }

    // The client's handshake fails, and so does the server's, with the alert it sent or received; gives the client's failure.
    private static IOException assertFails(SSLContext client, String clientSuite, SSLContext server, Consumer<SSLServerSocket> configure, String alert) throws Exception {
        var bound = new ServerSocket[1];
        var accepted = echo(server, bound, configure);
        IOException clientFailure;
        try (var socket = (SSLSocket) client.getSocketFactory().createSocket("localhost", bound[0].getLocalPort())) {
            // A null suite keeps the client's defaults, so the failure comes from the server's
            // configuration.
            if (clientSuite != null)
                socket.setEnabledCipherSuites(new String[] { clientSuite });
            clientFailure = assertThrows(IOException.class, socket::startHandshake);
        }
        var failure = assertThrows(ExecutionException.class, accepted::get);
        // The message names the actual cause, so a mismatch shows what happened instead.
        assertTrue(String.valueOf(failure.getCause().getCause()).contains(alert), String.valueOf(failure.getCause()));
        return clientFailure;
    }

    @Test
    void serverSocketEchoesLines() throws Exception {
        var bound = new ServerSocket[1];
        // This provider's server uses the server key and a JDK client trusts it; the context asks
        // for TLSv1.2, which the session must report.
        var accepted = echo(Tls.context(true, "server", null), bound, server -> { });
        roundTrip(Tls.context(false, null, "server"), bound[0]);
        assertEquals("TLSv1.2", accepted.get().getSession().getProtocol());
    }

    @Test
    void defaultContextTakesTheKeyStoreProperties() throws Exception {
        // These must be set before getInstance("Default"), and the password is the one Tls uses
        // for every store.
        System.setProperty("javax.net.ssl.keyStore", Path.of(Tls.class.getResource("/server.p12").toURI()).toString());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        try {
            var bound = new ServerSocket[1];
            echo(SSLContext.getInstance("Default", new TlsProvider()), bound, server -> { });
            roundTrip(Tls.context(false, null, "server"), bound[0]);
        } finally {
            // Cleared so that later tests do not inherit this key store.
            System.clearProperty("javax.net.ssl.keyStore");
            System.clearProperty("javax.net.ssl.keyStorePassword");
        }
    }

    @Test
    void serverSocketSettingsReachAcceptedSockets() throws Exception {
        var jdk = Tls.context(false, null, "server");
        var ours = Tls.context(true, "server", null);
        // The client offers only AES-256 and the server only AES-128, so no suite is shared.
        assertFails(jdk, "TLS_RSA_WITH_AES_256_CBC_SHA", ours,
                server -> server.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA" }), "no cipher suite in common");
        assertFails(jdk, null, ours, server -> server.setEnableSessionCreation(false), "session creation disabled");
        assertFails(jdk, null, ours, server -> {
            var parameters = server.getSSLParameters();
            // These constraints refuse any algorithm name containing RSA and any RSA key, which
            // leaves the server no usable suite.
            parameters.setAlgorithmConstraints(new AlgorithmConstraints() {
                public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
                    return !algorithm.contains("RSA");
                }

                public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
                    return !key.getAlgorithm().equals("RSA");
                }

                public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
                    return permits(primitives, algorithm, parameters) && permits(primitives, key);
                }
            });
            server.setSSLParameters(parameters);
        }, "no cipher suite in common");
    }

    @Test
    void unknownSuiteIsRefused() throws Exception {
        try (var server = (SSLServerSocket) Tls.context(true, "server", null).getServerSocketFactory().createServerSocket()) {
            // An unbound socket is enough, because the name is refused at the setter.
            assertThrows(IllegalArgumentException.class, () -> server.setEnabledCipherSuites(new String[] { "TLS_NO_SUCH_SUITE" }));
        }
    }

    @Test
    void clientSocketTalksToJdkServer() throws Exception {
        var bound = new ServerSocket[1];
        echo(Tls.context(false, "server", null), bound, server -> { });
        // The peer chain the client sees must be exactly the chain stored for the server.
        assertArrayEquals(Tls.chain("server"), roundTrip(Tls.context(true, null, "server"), bound[0]).getPeerCertificates());
    }

    @Test
    void untrustedServerFailsTheClient() throws Exception {
        // Our client trusts only the client store, so it refuses the JDK server's chain, and the
        // JDK server receives certificate_unknown.
        var failure = assertFails(Tls.context(true, null, "client"), null, Tls.context(false, "server", null), server -> { }, "certificate_unknown");
        assertTrue(failure instanceof SSLHandshakeException, String.valueOf(failure));
    }

    @Test
    void acceptedSocketInClientModeHandshakesWithJdkServer() throws Exception {
        var bound = new ServerSocket[1];
        // Client mode on the server socket makes the accepted socket start the handshake as the
        // TLS client.
        var accepted = echo(Tls.context(true, null, "server"), bound, server -> server.setUseClientMode(true));
        var factory = Tls.context(false, "server", null).getSocketFactory();
        try (var plain = new Socket("localhost", bound[0].getLocalPort());
             var socket = (SSLSocket) factory.createSocket(plain, "localhost", plain.getPort(), true)) {
            socket.setUseClientMode(false);
            // Writing the line starts the handshake with the accepted socket.
            new PrintWriter(socket.getOutputStream(), true).println("a line");
            assertEquals("a line", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
        }
        assertTrue(accepted.get().getUseClientMode());
    }

    @Test
    void clientAuthenticationOnThisProvidersServer() throws Exception {
        var bound = new ServerSocket[1];
        // The server needs client auth, so the JDK client presents the client key and the server
        // must see that chain.
        var accepted = echo(Tls.context(true, "server", "client"), bound, server -> server.setNeedClientAuth(true));
        roundTrip(Tls.context(false, "client", "server"), bound[0]);
        assertArrayEquals(Tls.chain("client"), accepted.get().getSession().getPeerCertificates());
        // A client with no key cannot meet the requirement, and the server fails with a no
        // certificate alert.
        assertFails(Tls.context(false, null, "server"), null, Tls.context(true, "server", "client"),
                server -> server.setNeedClientAuth(true), "no certificate");
        // echo overwrites bound[0], so the next roundTrip reaches this new server, where merely
        // wanting client auth lets a keyless client through.
        echo(Tls.context(true, "server", "client"), bound, server -> server.setWantClientAuth(true));
        roundTrip(Tls.context(false, null, "server"), bound[0]);
    }

    @Test
    void clientOfThisProviderAuthenticatesToJdkServer() throws Exception {
        var bound = new ServerSocket[1];
        // Roles are reversed here: the JDK server needs client auth and our client presents the
        // client key.
        var accepted = echo(Tls.context(false, "server", "client"), bound, server -> server.setNeedClientAuth(true));
        roundTrip(Tls.context(true, "client", "server"), bound[0]);
        assertArrayEquals(Tls.chain("client"), accepted.get().getSession().getPeerCertificates());
    }

    @Test
    void pkixTrustManagerFactoryMakesCertPathTrustManager() throws Exception {
        var store = KeyStore.getInstance("PKCS12");
        // Loading from null makes an empty in-memory store.
        store.load(null, null);
        store.setCertificateEntry("server", Tls.chain("server")[0]);
        store.setCertificateEntry("client", Tls.chain("client")[0]);
        var factory = TrustManagerFactory.getInstance("PKIX", new TlsProvider());
        factory.init(store);
        var manager = (X509TrustManager) factory.getTrustManagers()[0];
        assertTrue(manager instanceof CertPathTrustManager);
        // The accepted issuers are the two stored certificates, in any order.
        assertEquals(Set.of(Tls.chain("server")[0], Tls.chain("client")[0]), Set.of(manager.getAcceptedIssuers()));
        // An empty chain and an empty auth type are both refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> manager.checkServerTrusted(new X509Certificate[0], "RSA"));
        assertThrows(IllegalArgumentException.class, () -> manager.checkServerTrusted(Tls.chain("server"), ""));
    }
}
