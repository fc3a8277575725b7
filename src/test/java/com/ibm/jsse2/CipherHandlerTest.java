/*
 * Round-trips a fixed text through CipherHandler for TLS 1.2 with AES-128, both over arrays and
 * over a ByteBuffer. It also checks that a flipped padding bit is refused, that closing a handler
 * still removes a token key after a failed final cipher call, and that the null cipher leaves data
 * as it was.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import com.ibm.pkcs11.P11Key;

class CipherHandlerTest {
    static final SecretKeySpec KEY = new SecretKeySpec(new byte[16], "AES");
    /**
     * 32 bytes, which is two whole AES blocks.
     */
    static final byte[] PLAIN = "ten bytes!+ twenty byte MAC tail".getBytes();

    static CipherHandler aes(boolean encrypt) throws Exception {
        return CipherHandler.create(ProtocolVersion.TLS12, CipherSuite.AES_128, KEY, null, new SecureRandom(), encrypt);
    }

    static byte[] sealed() throws Exception {
        // Sealing works in place and grows the record to 64 bytes: a 16-byte explicit IV, the 32
        // bytes, and a full 16-byte padding block, since 32 already fills whole blocks. The copy
        // therefore leaves 32 spare bytes.
        var data = Arrays.copyOf(PLAIN, PLAIN.length + 32);
        assertEquals(64, aes(true).encrypt(data, 0, PLAIN.length, (byte) 23));
        return data;
    }

    @Test
    void arrayRoundTrip() throws Exception {
        var data = sealed();
        // Decryption in place leaves the text at the front of the array.
        assertEquals(PLAIN.length, aes(false).decrypt(data, 0, 64, 20, (byte) 23));
        assertArrayEquals(PLAIN, Arrays.copyOf(data, PLAIN.length));
    }

    @Test
    void bufferRoundTrip() throws Exception {
        var buf = ByteBuffer.allocate(PLAIN.length + 40);
        // Starting at 8 checks that the handler works from the buffer's position, and the capacity
        // of 72 is exactly 8 plus the 64-byte sealed record.
        buf.position(8);
        buf.put(PLAIN).flip().position(8);
        assertEquals(64, aes(true).encryptBuffer(buf, (byte) 23));
        buf.flip().position(8);
        assertEquals(PLAIN.length, aes(false).decryptBuffer(buf, 20, (byte) 23));
        // Decryption cuts the limit back to the end of the 32 text bytes.
        assertEquals(8 + PLAIN.length, buf.limit());
        assertArrayEquals(PLAIN, Arrays.copyOfRange(buf.array(), 8, buf.limit()));
    }

    @Test
    void changedPaddingIsRejected() throws Exception {
        var data = sealed();
        data[47] ^= (byte) 0x80; // in CBC this flips the top bit of the last plaintext (padding) byte
        assertThrows(BadPaddingException.class, () -> aes(false).decrypt(data, 0, 64, 20, (byte) 23));
    }

    @Test
    void closeRemovesTokenKeyWhenFinalCallFails() throws Exception {
        var removed = new boolean[1];
        class TokenKey extends P11Key implements SecretKey {
            public String getAlgorithm() { return "AES"; }
            public String getFormat() { return "RAW"; }
            public byte[] getEncoded() { return new byte[16]; }
            public void rm() { removed[0] = true; }
        }
        var handler = CipherHandler.create(ProtocolVersion.TLS12, CipherSuite.AES_128, new TokenKey(), null, new SecureRandom(), false);
        // 20 bytes leave 4 in the cipher, so its final call throws
        assertThrows(RuntimeException.class, () -> handler.decrypt(new byte[20], 0, 20, 0, (byte) 23));
        // close must still reach the key's rm even though the last cipher call ended in an
        // exception.
        handler.close();
        assertTrue(removed[0]);
    }

    @Test
    void nullCipherPassesThrough() throws Exception {
        // A copy, so the shared constant stays as it was if the handler writes into its input.
        var data = PLAIN.clone();
        var none = CipherHandler.create(ProtocolVersion.TLS12, CipherSuite.NULL_CIPHER, null, null, null, true);
        assertEquals(PLAIN.length, none.encrypt(data, 0, PLAIN.length, (byte) 23));
        assertArrayEquals(PLAIN, data);
    }
}
