/*
 * Defines the four TLS 1.2 RSA/AES-CBC suites with their wire ids, bulk cipher and MAC parameters,
 * and looks them up by name or id. Each BulkCipher asks the JCE policy at class load whether its
 * key size is permitted. That allowed flag is what CipherSuiteList later filters on.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

// The TLS 1.2 suites this provider offers: RSA key exchange, AES-CBC, HMAC-SHA1 or HMAC-SHA256.
final class CipherSuite {

    static final class BulkCipher {
        final String transformation;
        final String algorithm;
        /**
         * Key and IV sizes are in bytes; isAllowed and toString multiply by 8 to get bits.
         */
        final int keySize;
        final int ivSize;
        final boolean blockCipher;
        final boolean allowed;

        BulkCipher(String transformation, String algorithm, int keySize, int ivSize, boolean blockCipher) {
            this.transformation = transformation;
            this.algorithm = algorithm;
            this.keySize = keySize;
            this.ivSize = ivSize;
            this.blockCipher = blockCipher;
            // The zero-key NULL cipher is allowed without asking the JCE; AES_256, for example,
            // needs a maximum allowed AES key length of at least 32 * 8 = 256 bits.
            this.allowed = keySize == 0 || isAllowed(algorithm, keySize);
        }

        private static boolean isAllowed(String algorithm, int keySize) {
            try {
                return Cipher.getMaxAllowedKeyLength(algorithm) >= keySize * 8;
            } catch (NoSuchAlgorithmException e) {
                // An algorithm the JCE does not know counts as not allowed, so class
                // initialisation does not fail.
                return false;
            }
        }

        @Override
        public String toString() {
            // For example, AES_256 prints as AES_256 and AES_128 as AES_128.
            return algorithm + "_" + keySize * 8;
        }
    }

    static final BulkCipher NULL_CIPHER = new BulkCipher("NULL", "NULL", 0, 0, false);
    static final BulkCipher AES_128 = new BulkCipher("AES/CBC/NoPadding", "AES", 16, 16, true);
    static final BulkCipher AES_256 = new BulkCipher("AES/CBC/NoPadding", "AES", 32, 16, true);

    /**
     * The order of this list is kept in the supported and default lists, so the SHA256 suites come
     * first there.
     */
    static final List<CipherSuite> ALL = Arrays.asList(
            new CipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003c, AES_128, "HmacSHA256", 32),
            new CipherSuite("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003d, AES_256, "HmacSHA256", 32),
            new CipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002f, AES_128, "HmacSHA1", 20),
            new CipherSuite("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035, AES_256, "HmacSHA1", 20));

    final String name;
    final int id;
    final BulkCipher cipher;
    final String macAlgorithm;
    /**
     * Length in bytes of the MAC output: 32 for HmacSHA256 and 20 for HmacSHA1.
     */
    final int macLength;

    private CipherSuite(String name, int id, BulkCipher cipher, String macAlgorithm, int macLength) {
        this.name = name;
        this.id = id;
        this.cipher = cipher;
        this.macAlgorithm = macAlgorithm;
        this.macLength = macLength;
    }

    // Null when no suite has that name.
    static CipherSuite valueOf(String name) {
        for (var suite : ALL)
            if (suite.name.equals(name))
                return suite;
        return null;
    }

    /**
     * Linear search by wire id, returning null for an unknown id; for example, 0x0035 gives
     * TLS_RSA_WITH_AES_256_CBC_SHA.
     */
    static CipherSuite valueOf(int id) {
        for (var suite : ALL)
            if (suite.id == id)
                return suite;
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
