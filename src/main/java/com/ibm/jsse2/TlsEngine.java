/*
 * Runs TLS 1.2 with RSA key exchange as an SSLEngine. unwrap takes one whole record and decrypts
 * and checks it. It then either hands application data to the caller, or buffers handshake bytes
 * until whole messages can be handled by message, which advances the expected-message state and
 * queues the next flight. wrap sends queued records through the EngineWriter, or seals application
 * data once the handshake is done. Every handshake message sent or received goes into one
 * transcript that feeds CertificateVerify and Finished, and any failure sends a fatal alert and
 * closes both directions.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.security.auth.x500.X500Principal;

// The provider's SSLEngine: the TLS 1.2 handshake with RSA key exchange, and its records.
final class TlsEngine extends SSLEngine {

    /**
     * Room for a 5-byte header, 16384 bytes of plaintext and 2048 bytes of expansion: 18437 in
     * all. wrap refuses a smaller destination, and unwrap refuses a fragment larger than 18432.
     */
    static final int PACKET_SIZE = 5 + 16384 + 2048;
    private static final byte CHANGE_CIPHER_SPEC = 20, ALERT = 21, HANDSHAKE = 22, APPLICATION_DATA = 23;
    // What the handshake expects once a ChangeCipherSpec is due.
    private static final int CCS = 256;
    /**
     * The ids pair index by index with SCHEME_NAMES. The last entry, SHA1withRSA, is the fallback
     * when nothing matches.
     */
    private static final int[] SCHEMES = { 0x0401, 0x0501, 0x0601, 0x0201 };
    private static final String[] SCHEME_NAMES = { "SHA256withRSA", "SHA384withRSA", "SHA512withRSA", "SHA1withRSA" };

    private final SSLContextImpl context;
    private final SSLSocketImpl socket;
    private final SecureRandom random;
    /**
     * Queues outbound records and tracks whether the outbound side is closed; wrap drains it.
     */
    private final EngineWriter writer = new EngineWriter();
    /**
     * Collects the handshake messages of one flight so they go out together when written.
     */
    private final OutputRecord flight = new OutputRecord(HANDSHAKE, writer);
    /**
     * Holds every handshake message sent or received, headers included, in order. It is hashed for
     * Finished and signed for CertificateVerify.
     */
    private final ByteArrayOutputStream transcript = new ByteArrayOutputStream();
    /**
     * Handshake bytes received that do not yet form a whole message.
     */
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final Session session = new Session();
    String host;
    int port;
    boolean server;
    CipherSuiteList suites = CipherSuiteList.getDefault();
    /**
     * Starts as the shared client default so that setUseClientMode can swap it for the server
     * default.
     */
    ProtocolList protocols = ProtocolList.getDefault(false);
    byte clientAuth;
    boolean sessionCreation = true;
    String identification;
    AlgorithmConstraints constraints;

    /**
     * Before ChangeCipherSpec, records use CipherHandler.INSTANCE with no MAC. keys derives the
     * pending pair, and each direction switches to it at its own ChangeCipherSpec.
     */
    private CipherHandler readCipher = CipherHandler.INSTANCE, writeCipher = CipherHandler.INSTANCE;
    private CipherHandler pendingReadCipher, pendingWriteCipher;
    private RecordMac readMac, writeMac, pendingReadMac, pendingWriteMac;
    // 0 before the handshake, 1 during it, 2 after it, 3 after a fatal alert or a close before it.
    private int state;
    /**
     * The handshake message type that must come next, or CCS. Any other type is a fatal
     * unexpected_message.
     */
    private int expect;
    private boolean inboundDone;
    private byte[] clientRandom, serverRandom, masterSecret;
    private PrivateKey key;
    /**
     * Set only when a CertificateRequest arrives; a non-null value tells clientFinish to send a
     * Certificate message.
     */
    private List<X500Principal> issuers;
    /**
     * Index into SCHEMES, chosen from the server's CertificateRequest and used for
     * CertificateVerify.
     */
    private int scheme;

    TlsEngine(SSLContextImpl context, String host, int port, SSLSocketImpl socket) {
        this.context = context;
        this.host = host;
        this.port = port;
        this.socket = socket;
        // Taken once from the context, so the context must be initialized before the engine is
        // built.
        this.random = context.secureRandom;
    }

    @Override
    public String getPeerHost() {
        return host;
    }

    @Override
    public int getPeerPort() {
        return port;
    }

    @Override
    public synchronized SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException {
        var args = new EngineArgs(srcs, offset, length, dst);
        // Once the outbound side is closed, no more records are produced, even if application data
        // remains.
        if (writer.isOutboundDone())
            return new SSLEngineResult(Status.CLOSED, getHandshakeStatus(), 0, 0);
        // The first wrap starts the handshake; for a client this queues the ClientHello flight.
        if (state == 0)
            beginHandshake();
        // Refuses unless a whole packet fits, so it never writes part of a record.
        if (dst.remaining() < PACKET_SIZE)
            return new SSLEngineResult(Status.BUFFER_OVERFLOW, getHandshakeStatus(), 0, 0);
        HandshakeStatus status = null;
        // Queued handshake or alert records are written, and application data only once state is
        // 2. During the handshake application data waits.
        if (writer.hasOutboundData() || (state == 2 && args.getAppRemaining() > 0)) {
            try {
                // The status returned by writeRecord is reported instead of getHandshakeStatus.
                status = writer.writeRecord(new OutputRecord(APPLICATION_DATA, writer), args, writeMac, writeCipher);
            } catch (IOException ex) {
                throw new SSLException(ex);
            }
        }
        return new SSLEngineResult(writer.isOutboundDone() ? Status.CLOSED : Status.OK,
                status != null ? status : getHandshakeStatus(), args.deltaApp(), args.deltaNet());
    }

    @Override
    public synchronized SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
        var args = new EngineArgs(src, dsts, offset, length);
        if (inboundDone)
            return new SSLEngineResult(Status.CLOSED, getHandshakeStatus(), 0, 0);
        if (state == 0)
            beginHandshake();
        var start = src.position();
        // Fewer than 5 bytes gives length 0, so the next check reports underflow: 3 bytes fail
        // because 3 is less than 5.
        var recordLength = src.remaining() < 5 ? 0 : ((src.get(start + 3) & 0xff) << 8) | (src.get(start + 4) & 0xff);
        if (src.remaining() < 5 + recordLength)
            return new SSLEngineResult(Status.BUFFER_UNDERFLOW, getHandshakeStatus(), 0, 0);
        var type = src.get(start);
        var fragment = new byte[recordLength];
        // Room is checked against the ciphertext length, which is at least the plaintext length.
        // On underflow or overflow, src is left untouched.
        if (type == APPLICATION_DATA && args.getAppRemaining() < fragment.length)
            return new SSLEngineResult(Status.BUFFER_OVERFLOW, getHandshakeStatus(), 0, 0);
        src.position(start + 5);
        src.get(fragment);
        var finished = false;
        try {
            // Only the major version byte is checked; a record whose first version byte is not 3
            // is rejected.
            if (src.get(start + 1) != ProtocolVersion.TLS12.major || fragment.length > 16384 + 2048)
                throw fatal(10, "not a TLS record", null);
            // open decrypts in place and returns the plaintext length; the plaintext lies at the
            // start of fragment.
            var plain = open(type, fragment);
            if (type == HANDSHAKE) {
                // Only the plaintext bytes join the buffered handshake data.
                input.write(fragment, 0, plain);
                finished = handshake();
            } else if (type == CHANGE_CIPHER_SPEC && expect == CCS && plain == 1 && fragment[0] == 1) {
                // A ChangeCipherSpec is accepted only when expected and only as exactly one byte
                // of value 1. The read side then switches to the pending keys, and a Finished must
                // follow.
                readCipher = pendingReadCipher;
                readMac = pendingReadMac;
                expect = 20;
            } else if (type == ALERT && plain == 2) {
                // A two-byte alert: level, then description.
                alert(fragment[0], fragment[1]);
            } else if (type == APPLICATION_DATA && state == 2) {
                args.scatter(ByteBuffer.wrap(fragment, 0, plain));
            } else {
                // Reached by application data before the handshake completes, by a
                // ChangeCipherSpec out of place, or by an unknown type.
                throw fatal(10, "unexpected record " + type, null);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException ex) {
            // Every failure becomes a fatal alert: handshake_failure (40) during the handshake,
            // internal_error (80) otherwise. fatal returns an SSLException cause unchanged and
            // queues no second alert once state is 3. So an alert raised deeper, such as
            // bad_record_mac, keeps its own code.
            throw fatal(state == 1 ? 40 : 80, String.valueOf(ex), ex);
        }
        // FINISHED is reported only when the handshake just ended and nothing is left to send, as
        // for a client receiving the server's Finished. A server that has just queued its own
        // Finished reports NEED_WRAP instead.
        return new SSLEngineResult(inboundDone ? Status.CLOSED : Status.OK,
                finished && !writer.hasOutboundData() ? HandshakeStatus.FINISHED : getHandshakeStatus(), args.deltaNet(), args.deltaApp());
    }

    // Decrypts a fragment in place and checks its MAC; gives the length of its plaintext.
    private int open(byte type, byte[] fragment) throws SSLException {
        // Before ChangeCipherSpec readMac is null, so the MAC length is 0 and no MAC is checked.
        var macLength = readMac == null ? 0 : readMac.length();
        int length;
        try {
            if (!readCipher.hasEnoughData(macLength, fragment.length))
                throw new BadPaddingException();
            // The MAC trails the plaintext, so the plaintext length is decrypt's result minus the
            // MAC length.
            length = readCipher.decrypt(fragment, 0, fragment.length, macLength, type) - macLength;
        } catch (BadPaddingException ex) {
            // Padding failures and MAC failures both send alert 20, so the peer cannot tell them
            // apart.
            throw fatal(20, "bad record padding", ex);
        }
        // The computed MAC is compared with the bytes right after the plaintext.
        if (readMac != null && !MessageDigest.isEqual(readMac.compute(type, ByteBuffer.wrap(fragment, 0, length)),
                Arrays.copyOfRange(fragment, length, length + macLength)))
            throw fatal(20, "bad record MAC", null);
        return length;
    }

    private void alert(byte level, byte description) throws SSLException {
        // A close_notify (0) ends the inbound side and is answered with a close_notify of our own.
        if (description == 0) {
            inboundDone = true;
            closeOutbound();
        } else if (level == 2) {
            // Any other fatal-level alert closes both sides. Warning alerts other than
            // close_notify are ignored.
            var handshaking = state == 1;
            state = 3;
            inboundDone = true;
            writer.close();
            var message = "Received fatal alert: " + description;
            throw handshaking ? new SSLHandshakeException(message) : new SSLException(message);
        }
    }

    // Queues a fatal alert, unless one is queued already, and gives the exception to throw.
    private SSLException fatal(int description, String message, Throwable cause) {
        // Captured before state changes, so the exception type reflects whether a handshake was
        // running.
        var handshaking = state == 1;
        if (state != 3) {
            // A level 2 (fatal) alert, sealed with the current write keys. The writer is then
            // closed, so nothing further is written.
            send(ALERT, 2, description);
            writer.close();
            inboundDone = true;
            state = 3;
        }
        // An SSLException cause is returned as is, so its original type and message survive.
        if (cause instanceof SSLException)
            return (SSLException) cause;
        var exception = handshaking ? new SSLHandshakeException(message) : new SSLException(message);
        exception.initCause(cause);
        return exception;
    }

    // Seals one record of the given bytes with the current write keys.
    private void send(byte type, int... bytes) {
        // Each int is written as one byte of the record.
        var record = new OutputRecord(type, writer);
        for (var b : bytes)
            record.write(b);
        try {
            // Goes straight through the writer, not the flight, under whatever write keys are
            // current.
            writer.writeRecord(record, writeMac, writeCipher);
        } catch (IOException closed) {
        }
    }

    // Handles the complete handshake messages buffered; true when the handshake has just finished.
    private boolean handshake() throws IOException, GeneralSecurityException {
        var buffered = input.toByteArray();
        var offset = 0;
        var finished = false;
        while (buffered.length - offset >= 4) {
            // Each message has a 4-byte header: a type, then a 24-bit length. For example, 0x0e 00
            // 00 00 is a ServerHelloDone of length 0, 4 bytes in all.
            var length = ((buffered[offset + 1] & 0xff) << 16) | ((buffered[offset + 2] & 0xff) << 8) | (buffered[offset + 3] & 0xff);
            // An incomplete message stays buffered until more records arrive.
            if (buffered.length - offset < 4 + length)
                break;
            var message = Arrays.copyOfRange(buffered, offset, offset + 4 + length);
            offset += 4 + length;
            // Several messages in one record are handled in order; the method returns the result
            // of the last one.
            finished = message(message[0], message);
        }
        // Only the unhandled tail is kept for the next record.
        input.reset();
        input.write(buffered, offset, buffered.length - offset);
        return finished;
    }

    private boolean message(int type, byte[] message) throws IOException, GeneralSecurityException {
        // CertificateRequest is optional, so a ServerHelloDone is accepted where one was expected.
        if (type == 14 && expect == 13)
            expect = 14;
        if (type != expect)
            throw fatal(10, "unexpected handshake message " + type, null);
        // The transcript before this message, which CertificateVerify signs and Finished hashes.
        var before = transcript.toByteArray();
        // Added before handling, so a Finished sent in reply covers the message just received.
        transcript.write(message);
        var in = new HandshakeInStream(message);
        in.skip(4);
        switch (type) {
        // Only a server still expects type 1 here, because clientHello has moved a client's expect
        // to 2.
        case 1:
            serverHello(in);
            break;
        case 2:
            // The ServerHello must name exactly TLS 1.2.
            if (in.getInt16() != ProtocolVersion.TLS12.value)
                throw fatal(70, "not TLS 1.2", null);
            var random = new HelloRandom(in);
            serverRandom = random.bytes;
            // The session id is read and dropped.
            in.getBytes(in.getInt8());
            session.suite = CipherSuite.valueOf(in.getInt16());
            // The server must pick a suite from our enabled list and no compression.
            if (session.suite == null || !suites.list.contains(session.suite) || in.getInt8() != 0)
                throw fatal(47, "cipher suite or compression not offered", null);
            hello(random, in.available() > 0 ? new HelloExtensions(in) : new HelloExtensions());
            expect = 11;
            break;
        case 11:
            // A non-empty chain is checked with the trust manager. An empty chain is fatal unless
            // this is a server whose client authentication is only wanted.
            session.peer = certificates(in);
            if (session.peer.length != 0)
                checkTrusted(session.peer);
            else if (!server || clientAuth == 2)
                throw fatal(40, "no certificate", null);
            // A server next expects ClientKeyExchange. A client expects CertificateRequest or,
            // through the rule at the top, ServerHelloDone.
            expect = server ? 16 : 13;
            break;
        case 13:
            // The certificate types list is skipped.
            in.getBytes(in.getInt8());
            var schemes = new HandshakeInStream(in.getBytes(in.getInt16()));
            var offered = new ArrayList<Integer>();
            while (schemes.available() > 0)
                offered.add(schemes.getInt16());
            // Picks the first entry of SCHEMES that the server offered; if none match, the loop
            // stops at the last index. An offer of only 0x0601 gives index 2, and an offer of
            // unknown ids gives 3.
            for (scheme = 0; scheme < SCHEMES.length - 1 && !offered.contains(SCHEMES[scheme]); scheme++)
                ;
            var names = new HandshakeInStream(in.getBytes(in.getInt16()));
            issuers = new ArrayList<>();
            // Distinguished names of acceptable issuers, each with a two-byte length. They are
            // later passed to the key manager.
            while (names.available() > 0)
                issuers.add(new X500Principal(names.getBytes(names.getInt16())));
            expect = 14;
            break;
        case 14:
            clientFinish();
            break;
        case 15:
            var signed = in.getInt16();
            var index = 0;
            // An unknown scheme leaves index at the last entry. The id check below then fails, so
            // only listed schemes are accepted.
            while (index < SCHEMES.length - 1 && SCHEMES[index] != signed)
                index++;
            var verifier = Signature.getInstance(SCHEME_NAMES[index]);
            verifier.initVerify(session.peer[0].getPublicKey());
            // The signature covers every handshake message before CertificateVerify and is checked
            // against the first certificate of the client's chain.
            verifier.update(before);
            if (SCHEMES[index] != signed || !verifier.verify(in.getBytes(in.getInt16())))
                throw fatal(51, "CertificateVerify does not verify", null);
            expect = CCS;
            break;
        case 16:
            // RSA key exchange: the pre-master secret is decrypted with the server's private key.
            var rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            keys(rsa.doFinal(in.getBytes(in.getInt16())));
            // CertificateVerify is expected only if the client sent a non-empty chain. peer is
            // still null when no certificate was requested.
            expect = session.peer != null && session.peer.length != 0 ? 15 : CCS;
            break;
        default:
            // Only Finished reaches this branch, since expect is 20 after ChangeCipherSpec. It
            // checks the peer's 12 bytes, so the label is the other side's.
            var verifyData = prf(masterSecret, server ? "client finished" : "server finished",
                    MessageDigest.getInstance("SHA-256").digest(before), 12);
            if (!MessageDigest.isEqual(verifyData, in.getBytes(12)))
                throw fatal(51, "Finished does not verify", null);
            // A server answers the client's Finished with its own ChangeCipherSpec and Finished,
            // which ends the handshake.
            if (server)
                finish(true);
            state = 2;
            return true;
        }
        return false;
    }

    // The server's answer to a ClientHello: ServerHello, Certificate, CertificateRequest, ServerHelloDone.
    private void serverHello(HandshakeInStream in) throws IOException, GeneralSecurityException {
        // The client's version must be at least TLS 1.2, and TLS 1.2 must be enabled. The server
        // always answers with exactly TLS 1.2.
        if (in.getInt16() < ProtocolVersion.TLS12.value || !protocols.versions.contains(ProtocolVersion.TLS12))
            throw fatal(70, "not TLS 1.2", null);
        var random = new HelloRandom(in);
        clientRandom = random.bytes;
        // The session id is dropped.
        in.getBytes(in.getInt8());
        var offered = new HandshakeInStream(in.getBytes(in.getInt16()));
        // The compression methods are dropped.
        in.getBytes(in.getInt8());
        var extensions = in.available() > 0 ? new HelloExtensions(in) : new HelloExtensions();
        hello(random, extensions);
        // Each offered suite name is screened against the algorithm constraints built for this
        // engine.
        var permitted = new CompositeAlgorithmConstraints(this, suites.names(), true);
        var renegotiationInfo = extensions.get(ExtensionType.RENEGOTIATION_INFO) != null;
        // The client's order wins: the first offered suite that is known, enabled and permitted is
        // chosen. The loop keeps reading only to spot 0x00ff.
        while (offered.available() > 0) {
            var id = offered.getInt16();
            var suite = CipherSuite.valueOf(id);
            // The signalling suite id 0x00ff counts as renegotiation_info even without the
            // extension.
            renegotiationInfo |= id == 0x00ff;
            if (session.suite == null && suite != null && suites.list.contains(suite)
                    && permitted.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), suite.name, null))
                session.suite = suite;
        }
        if (session.suite == null)
            throw fatal(40, "no cipher suite in common", null);
        if (!sessionCreation)
            throw fatal(40, "session creation disabled", null);
        var manager = context.keyManager;
        // An engine without a socket uses the engine form of alias choice when the key manager
        // supports it. Otherwise the socket form is called, with a null socket for a plain engine.
        var alias = socket == null && manager instanceof X509ExtendedKeyManager
                ? ((X509ExtendedKeyManager) manager).chooseEngineServerAlias("RSA", null, this)
                : manager.chooseServerAlias("RSA", null, socket);
        // Without an RSA key the server could not decrypt the pre-master secret.
        if (alias == null)
            throw fatal(40, "no RSA key", null);
        key = manager.getPrivateKey(alias);
        session.local = manager.getCertificateChain(alias);

        var ownRandom = new HelloRandom(this.random);
        serverRandom = ownRandom.bytes;
        var body = new HandshakeOutStream();
        body.putInt16(ProtocolVersion.TLS12.value);
        ownRandom.write(body);
        // An empty session id, so the session cannot be resumed.
        body.putInt8(0);
        body.putInt16(session.suite.id);
        body.putInt8(0);
        var own = new HelloExtensions();
        // renegotiation_info is echoed only if the client signalled it. Its verify data is empty
        // because this is a first handshake.
        if (renegotiationInfo)
            own.add(new RenegotiationInfoExtension());
        own.write(body);
        hello(ownRandom, own);
        send(2, body);
        send(11, certificates(session.local));
        if (clientAuth != 0) {
            body = new HandshakeOutStream();
            // A certificate types list of one entry, type 1 (rsa_sign).
            body.putBytes(new byte[] { 1 }, 1);
            // The signature algorithms list, encoded as in the hello extension: a two-byte length,
            // then the ids.
            body.writeBytes(new SignatureAlgorithmsExtension(SCHEMES).body);
            var names = new HandshakeOutStream();
            // Issuer names from the trust manager, each with a two-byte length; the whole list
            // gets another two-byte length.
            for (var issuer : context.trustManager.getAcceptedIssuers())
                names.putBytes(issuer.getSubjectX500Principal().getEncoded(), 2);
            body.putBytes(names.toByteArray(), 2);
            send(13, body);
        }
        send(14, new HandshakeOutStream());
        // The flight from ServerHello to ServerHelloDone is handed to the writer in one go.
        writer.writeRecord(flight, writeMac, writeCipher);
        // A Certificate is expected from the client when one was requested; otherwise
        // ClientKeyExchange.
        expect = clientAuth != 0 ? 11 : 16;
    }

    private void clientHello() throws IOException {
        if (!sessionCreation)
            throw fatal(40, "session creation disabled", null);
        var random = new HelloRandom(this.random);
        clientRandom = random.bytes;
        var body = new HandshakeOutStream();
        body.putInt16(ProtocolVersion.TLS12.value);
        random.write(body);
        body.putInt8(0);
        var ids = new HandshakeOutStream();
        for (var suite : suites.list)
            ids.putInt16(suite.id);
        body.putBytes(ids.toByteArray(), 2);
        // One compression method, null (0).
        body.putBytes(new byte[1], 1);
        var extensions = new HelloExtensions();
        // A server name is sent only for host names. A host containing a colon, or ending in a
        // digit like an IPv4 literal, is treated as an address and gets no server_name.
        if (host != null && host.indexOf(':') < 0 && !Character.isDigit(host.charAt(host.length() - 1)))
            extensions.add(new ServerNameExtension(host));
        extensions.add(new SignatureAlgorithmsExtension(SCHEMES));
        // renegotiation_info with empty verify data, as on every first handshake.
        extensions.add(new RenegotiationInfoExtension());
        extensions.write(body);
        hello(random, extensions);
        send(1, body);
        writer.writeRecord(flight, writeMac, writeCipher);
        expect = 2;
    }

    // The client's answer to ServerHelloDone: Certificate, ClientKeyExchange, CertificateVerify, ChangeCipherSpec, Finished.
    private void clientFinish() throws IOException, GeneralSecurityException {
        // A Certificate message is sent only if the server asked. If the key manager finds no
        // alias, an empty chain is sent and the server decides.
        if (issuers != null) {
            var manager = context.keyManager;
            var principals = issuers.toArray(new Principal[0]);
            var alias = socket == null && manager instanceof X509ExtendedKeyManager
                    ? ((X509ExtendedKeyManager) manager).chooseEngineClientAlias(new String[] { "RSA" }, principals, this)
                    : manager.chooseClientAlias(new String[] { "RSA" }, principals, socket);
            if (alias != null) {
                key = manager.getPrivateKey(alias);
                session.local = manager.getCertificateChain(alias);
            }
            send(11, certificates(alias == null ? new X509Certificate[0] : session.local));
        }
        // 48 random bytes, with the first two overwritten by the version bytes 3 and 3, which the
        // server's RSA decryption yields back.
        var preMaster = new byte[48];
        random.nextBytes(preMaster);
        preMaster[0] = ProtocolVersion.TLS12.major;
        preMaster[1] = ProtocolVersion.TLS12.minor;
        var rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Encrypted with the public key of the first certificate in the server's chain.
        rsa.init(Cipher.ENCRYPT_MODE, session.peer[0].getPublicKey(), random);
        var body = new HandshakeOutStream();
        body.putBytes(rsa.doFinal(preMaster), 2);
        send(16, body);
        // Keys are derived after ClientKeyExchange is queued but before CertificateVerify.
        keys(preMaster);
        // CertificateVerify is sent only if a certificate was actually chosen. It signs the
        // transcript up to and including ClientKeyExchange with the scheme picked from
        // CertificateRequest.
        if (session.local != null) {
            var signer = Signature.getInstance(SCHEME_NAMES[scheme]);
            signer.initSign(key);
            signer.update(transcript.toByteArray());
            body = new HandshakeOutStream();
            body.putInt16(SCHEMES[scheme]);
            body.putBytes(signer.sign(), 2);
            send(15, body);
        }
        finish(false);
        expect = CCS;
    }

    // ChangeCipherSpec and Finished; last when it ends the handshake.
    private void finish(boolean last) throws IOException, GeneralSecurityException {
        // Messages queued so far go out under the old keys, before the ChangeCipherSpec.
        writer.writeRecord(flight, writeMac, writeCipher);
        send(CHANGE_CIPHER_SPEC, 1);
        // The write side switches to the pending keys right after ChangeCipherSpec, so Finished is
        // the first record under them.
        writeCipher = pendingWriteCipher;
        writeMac = pendingWriteMac;
        var body = new HandshakeOutStream();
        // verify_data is 12 bytes of PRF output, with this side's label, over SHA-256 of the
        // transcript up to now.
        body.write(prf(masterSecret, server ? "server finished" : "client finished",
                MessageDigest.getInstance("SHA-256").digest(transcript.toByteArray()), 12));
        send(20, body);
        // The flag is passed on with the flight that carries Finished; it is true only for the
        // server's closing flight.
        flight.lastFlight = last;
        writer.writeRecord(flight, writeMac, writeCipher);
    }

    private void hello(HelloRandom random, HelloExtensions extensions) throws IOException {
        // Printing happens only when HelloExtensions.debug is set.
        if (HelloExtensions.debug != null) {
            random.print(System.out);
            extensions.print(System.out);
        }
    }

    // Adds a handshake message to the flight and the transcript.
    private void send(int type, HandshakeOutStream body) {
        var message = new HandshakeOutStream();
        message.putInt8(type);
        // A one-byte type and a three-byte length, so a 70-byte body becomes a 74-byte message.
        message.putBytes(body.toByteArray(), 3);
        // The same bytes go to the transcript and the flight, so what is hashed equals what is
        // sent.
        transcript.writeBytes(message.toByteArray());
        flight.writeBytes(message.toByteArray());
    }

    private static HandshakeOutStream certificates(X509Certificate[] chain) throws CertificateException {
        var list = new HandshakeOutStream();
        for (var certificate : chain)
            list.putBytes(certificate.getEncoded(), 3);
        var body = new HandshakeOutStream();
        body.putBytes(list.toByteArray(), 3);
        return body;
    }

    private static X509Certificate[] certificates(HandshakeInStream in) throws IOException, CertificateException {
        var list = new HandshakeInStream(in.getBytes(in.getInt24()));
        var factory = CertificateFactory.getInstance("X.509");
        var chain = new ArrayList<X509Certificate>();
        while (list.available() > 0)
            chain.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(list.getBytes(list.getInt24()))));
        return chain.toArray(new X509Certificate[0]);
    }

    private void checkTrusted(X509Certificate[] chain) throws SSLException {
        var manager = context.trustManager;
        try {
            if (manager instanceof X509ExtendedTrustManager) {
                var extended = (X509ExtendedTrustManager) manager;
                // The client or server check is picked by role, with the socket form when a socket
                // exists and the engine form otherwise. The auth type is always "RSA".
                if (server && socket != null)
                    extended.checkClientTrusted(chain, "RSA", socket);
                else if (server)
                    extended.checkClientTrusted(chain, "RSA", this);
                else if (socket != null)
                    extended.checkServerTrusted(chain, "RSA", socket);
                else
                    extended.checkServerTrusted(chain, "RSA", this);
            } else if (server) {
                manager.checkClientTrusted(chain, "RSA");
            } else {
                manager.checkServerTrusted(chain, "RSA");
            }
        } catch (CertificateException ex) {
            // A rejected chain sends alert 46 (certificate_unknown).
            throw fatal(46, "certificate not trusted", ex);
        }
    }

    // The master secret and the pending keys, from the pre-master secret.
    private void keys(byte[] preMaster) throws GeneralSecurityException {
        var suite = session.suite;
        // The 48-byte master secret is the PRF output seeded with the client random followed by
        // the server random.
        masterSecret = prf(preMaster, "master secret", concat(clientRandom, serverRandom), 48);
        var macLength = suite.macLength;
        var keyLength = suite.cipher.keySize;
        // The key block seeds with the server random first and is sized 2*(mac+key). With 32-byte
        // MAC keys and 16-byte cipher keys it is 96 bytes: client MAC key 0–31, server MAC key
        // 32–63, client key 64–79, server key 80–95.
        var block = prf(masterSecret, "key expansion", concat(serverRandom, clientRandom), 2 * (macLength + keyLength));
        var clientMac = new RecordMac(suite.macAlgorithm, new SecretKeySpec(block, 0, macLength, suite.macAlgorithm));
        var serverMac = new RecordMac(suite.macAlgorithm, new SecretKeySpec(block, macLength, macLength, suite.macAlgorithm));
        var clientKey = new SecretKeySpec(block, 2 * macLength, keyLength, suite.cipher.algorithm);
        var serverKey = new SecretKeySpec(block, 2 * macLength + keyLength, keyLength, suite.cipher.algorithm);
        // Each side writes with its own keys and reads with the peer's.
        pendingWriteMac = server ? serverMac : clientMac;
        pendingReadMac = server ? clientMac : serverMac;
        pendingWriteCipher = CipherHandler.create(ProtocolVersion.TLS12, suite.cipher, server ? serverKey : clientKey, null, random, true);
        pendingReadCipher = CipherHandler.create(ProtocolVersion.TLS12, suite.cipher, server ? clientKey : serverKey, null, random, false);
    }

    // The TLS 1.2 PRF with SHA-256.
    private static byte[] prf(byte[] secret, String label, byte[] seed, int length) throws GeneralSecurityException {
        var mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        var labelSeed = concat(label.getBytes(StandardCharsets.US_ASCII), seed);
        var output = new ByteArrayOutputStream();
        // P_SHA256: A(1) is HMAC(label+seed). Each round appends HMAC(A(i)+label+seed) and sets
        // A(i+1) to HMAC(A(i)). 48 bytes need two 32-byte rounds, and 12 bytes need one.
        for (var a = mac.doFinal(labelSeed); output.size() < length; a = mac.doFinal(a)) {
            mac.update(a);
            output.writeBytes(mac.doFinal(labelSeed));
        }
        // The last round's surplus is cut off, so 64 bytes become 48.
        return Arrays.copyOf(output.toByteArray(), length);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        var both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    @Override
    public Runnable getDelegatedTask() {
        return null;
    }

    @Override
    public synchronized void closeInbound() {
        // Only marks the inbound side; no alert is sent.
        inboundDone = true;
    }

    @Override
    public synchronized boolean isInboundDone() {
        return inboundDone;
    }

    @Override
    public synchronized void closeOutbound() {
        // A close_notify is queued unless a fatal alert already closed things. A state of 0 moves
        // to 3, so the handshake can no longer start.
        if (state != 3)
            send(ALERT, 1, 0);
        writer.close();
        if (state == 0)
            state = 3;
    }

    @Override
    public boolean isOutboundDone() {
        return writer.isOutboundDone();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().names();
    }

    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return suites.names();
    }

    @Override
    public synchronized void setEnabledCipherSuites(String[] names) {
        // The new list is read when the hello messages are built and checked.
        suites = new CipherSuiteList(names);
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolList.getSupported().names();
    }

    @Override
    public synchronized String[] getEnabledProtocols() {
        return protocols.names();
    }

    @Override
    public synchronized void setEnabledProtocols(String[] names) {
        // Names below TLSv1.2 make the ProtocolList constructor throw. serverHello refuses to
        // proceed if TLSv1.2 is missing.
        protocols = new ProtocolList(names);
    }

    @Override
    public SSLSession getSession() {
        return session;
    }

    @Override
    public synchronized SSLSession getHandshakeSession() {
        // Only during the handshake; null before and after it.
        return state == 1 ? session : null;
    }

    @Override
    public synchronized void beginHandshake() throws SSLException {
        if (state != 0)
            return;
        // Both roles enter state 1. Only a client sends first; a server waits for a ClientHello
        // with expect at 1.
        state = 1;
        expect = 1;
        if (!server) {
            try {
                clientHello();
            } catch (IOException ex) {
                // A failure while building the hello becomes a fatal internal_error (80).
                throw fatal(80, String.valueOf(ex), ex);
            }
        }
    }

    @Override
    public synchronized HandshakeStatus getHandshakeStatus() {
        // Queued output takes precedence, even during the handshake.
        if (writer.hasOutboundData())
            return HandshakeStatus.NEED_WRAP;
        return state == 1 ? HandshakeStatus.NEED_UNWRAP : HandshakeStatus.NOT_HANDSHAKING;
    }

    @Override
    public synchronized void setUseClientMode(boolean client) {
        // As on the server socket, the list is swapped only when the mode changes and it is still
        // the other mode's shared default.
        if (server == client && ProtocolList.isDefaultOfOtherMode(protocols, !client))
            protocols = ProtocolList.getDefault(!client);
        server = !client;
    }

    @Override
    public synchronized boolean getUseClientMode() {
        return !server;
    }

    @Override
    public synchronized void setNeedClientAuth(boolean need) {
        clientAuth = (byte) (need ? 2 : 0);
    }

    @Override
    public synchronized boolean getNeedClientAuth() {
        return clientAuth == 2;
    }

    @Override
    public synchronized void setWantClientAuth(boolean want) {
        clientAuth = (byte) (want ? 1 : 0);
    }

    @Override
    public synchronized boolean getWantClientAuth() {
        return clientAuth == 1;
    }

    @Override
    public synchronized void setEnableSessionCreation(boolean enabled) {
        sessionCreation = enabled;
    }

    @Override
    public synchronized boolean getEnableSessionCreation() {
        return sessionCreation;
    }

    @Override
    public synchronized SSLParameters getSSLParameters() {
        // The base class fills the rest; these two values live in fields of this engine.
        var parameters = super.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm(identification);
        parameters.setAlgorithmConstraints(constraints);
        return parameters;
    }

    @Override
    public synchronized void setSSLParameters(SSLParameters parameters) {
        super.setSSLParameters(parameters);
        identification = parameters.getEndpointIdentificationAlgorithm();
        constraints = parameters.getAlgorithmConstraints();
    }

    // The one session of this engine: no resumption.
    private final class Session implements SSLSession {
        /**
         * The creation time, also reported as the last access time.
         */
        private final long created = System.currentTimeMillis();
        private final HashMap<String, Object> values = new HashMap<>();
        private volatile boolean valid = true;
        /**
         * Set while handling the hello messages. It is volatile because getSession may read it
         * from other threads.
         */
        volatile CipherSuite suite;
        /**
         * local is null until a key alias is chosen, and peer is null until a Certificate message
         * is parsed.
         */
        volatile X509Certificate[] local, peer;

        @Override
        public byte[] getId() {
            // An empty id, so there is nothing to resume.
            return new byte[0];
        }

        @Override
        public SSLSessionContext getSessionContext() {
            return null;
        }

        @Override
        public long getCreationTime() {
            return created;
        }

        @Override
        public long getLastAccessedTime() {
            return created;
        }

        @Override
        public void invalidate() {
            valid = false;
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        @Override
        public synchronized void putValue(String name, Object value) {
            values.put(name, value);
        }

        @Override
        public synchronized Object getValue(String name) {
            return values.get(name);
        }

        @Override
        public synchronized void removeValue(String name) {
            values.remove(name);
        }

        @Override
        public synchronized String[] getValueNames() {
            return values.keySet().toArray(new String[0]);
        }

        @Override
        public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
            if (peer == null || peer.length == 0)
                throw new SSLPeerUnverifiedException("peer not authenticated");
            // Returns a copy of the array; an empty chain counts as unauthenticated.
            return peer.clone();
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return local;
        }

        @Override
        public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
            return ((X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
        }

        @Override
        public Principal getLocalPrincipal() {
            return local == null ? null : local[0].getSubjectX500Principal();
        }

        @Override
        public String getCipherSuite() {
            // This name is reported before any suite is chosen.
            return suite == null ? "SSL_NULL_WITH_NULL_NULL" : suite.name;
        }

        @Override
        public String getProtocol() {
            return ProtocolVersion.TLS12.name;
        }

        @Override
        public String getPeerHost() {
            return host;
        }

        @Override
        public int getPeerPort() {
            return port;
        }

        @Override
        public int getPacketBufferSize() {
            return PACKET_SIZE;
        }

        @Override
        public int getApplicationBufferSize() {
            // Room for plaintext: the packet size minus the 5-byte header.
            return PACKET_SIZE - 5;
        }
    }
}
