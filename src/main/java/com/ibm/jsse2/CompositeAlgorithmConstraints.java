/*
 * Decides whether a TLS connection may use an algorithm or key by running a fixed chain of
 * AlgorithmConstraints and accepting only when every step that runs says yes. Per instance, an
 * optional cipher-suite allow list and the constraints read from a socket's or engine's
 * SSLParameters come first. Three shared static checkers follow: a general disabled list, a
 * restricted list that is skipped when applyRestrictions is false, and a TLS list picked once from
 * SecurityLevel when the nested class loads. Each class keeps its own table of strings, filled by
 * a static block before any of its methods run.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;
import com.ibm.security.util.DisabledAlgorithmConstraints;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

final class CompositeAlgorithmConstraints implements AlgorithmConstraints {
    /**
     * Constraints read from the socket's or engine's SSLParameters, or passed in directly; null
     * skips that step.
     */
    private AlgorithmConstraints socketConstraints = null;
    /**
     * Allow list of enabled cipher suites; set only by the constructors that get a non-null socket
     * or engine together with a suite array, otherwise null and skipped.
     */
    private AlgorithmConstraints enabledAlgorithms = null;
    /**
     * Starts true and the constructors only ever clear it; when false the restrictedConstraints
     * step is left out of every permits call.
     */
    private boolean applyRestrictions = true;

    /**
     * Built with no per-instance constraints, so it applies only the three shared static checkers,
     * restrictions included.
     */
    static final AlgorithmConstraints permitAll;
    /**
     * No socket and applyRestrictions false, so only disabledAlgorithms and tlsConstraints run for
     * it.
     */
    static final AlgorithmConstraints noLegacyConstraints;

    /**
     * Disabled-algorithm checker whose list is chosen by the configured security level, not by a
     * constructor argument.
     */
    private static class TlsDisabledAlgorithmConstraints extends DisabledAlgorithmConstraints {
        private static final String[] primaryLevel1Algorithms;
        private static final String[] primaryLevel2Algorithms;
        private static final String[] secondaryLevel1Algorithms;
        private static final String[] secondaryLevel2Algorithms;
        /**
         * Chosen once in the static block and read by every permits call on this class.
         */
        private static String[] activeDisabledList;
        private static final String[] decodedStrings;

        /**
         * Hands the level-selected activeDisabledList to the superclass; this class's static block
         * has already run by the time the outer static block calls the constructor, so the list is
         * set.
         */
        private TlsDisabledAlgorithmConstraints(String[] algorithms, AlgorithmDecomposer decomposer) {
            super(activeDisabledList, decomposer);
        }

        static {
            decodedStrings = new String[] { decode(""), decode("") };
            primaryLevel1Algorithms = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };
            primaryLevel2Algorithms = new String[] { decode("") };
            secondaryLevel1Algorithms = new String[] { decode(""), decode(""), decode(""), decode(""),
                    decode(""), decode(""), decode(""), decode("") };
            secondaryLevel2Algorithms = new String[] { decode(""), decode(""), decode(""), decode(""),
                    decode(""), decode(""), decode(""), decode("") };
            // Primary level is tested before secondary and the first match wins: primary 0 with
            // secondary 2 selects secondaryLevel2Algorithms, while primary 1 selects
            // primaryLevel1Algorithms whatever the secondary level is. No match leaves an empty
            // list.
            if (SecurityLevel.primaryLevel() == 1) {
                activeDisabledList = primaryLevel1Algorithms;
            } else if (SecurityLevel.primaryLevel() == 2) {
                activeDisabledList = primaryLevel2Algorithms;
            } else if (SecurityLevel.secondaryLevel() == 1) {
                activeDisabledList = secondaryLevel1Algorithms;
            } else if (SecurityLevel.secondaryLevel() == 2) {
                activeDisabledList = secondaryLevel2Algorithms;
            } else {
                activeDisabledList = new String[0];
            }
        }

        /**
         * Name-only check: a null or empty primitive set throws, the parameters are not looked at,
         * and the result comes from checkAlgorithm against the level list.
         */
        public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
            if (primitives == null || primitives.isEmpty())
                throw new IllegalArgumentException(decodedStrings[0]);
            return checkAlgorithm(activeDisabledList, algorithm, this.decomposer);
        }

        /**
         * Key-only check delegates to checkConstraints with an empty algorithm name and no
         * parameters.
         */
        public final boolean permits(Set<CryptoPrimitive> primitives, Key key) {
            return checkConstraints(primitives, "", key, null);
        }

        /**
         * Requires a non-empty algorithm name before handing all four arguments to
         * checkConstraints.
         */
        public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
            if (algorithm == null || algorithm.length() == 0)
                throw new IllegalArgumentException(decodedStrings[1]);
            return checkConstraints(primitives, algorithm, key, parameters);
        }

        // XOR-decodes an embedded string; single characters get an extra mask first
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            // Single-character input gets one extra XOR with 0x53 before the cyclic mask, so that
            // character is masked twice.
            if (chars.length == 1) {
                chars[0] ^= 0x53;
            }
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // The mask cycles with period five over the char index; index 7 falls on 7 % 5 = 2
                // and uses 10.
                switch (i % 5) {
                    case 0:
                        mask = 11;
                        break;
                    case 1:
                        mask = 88;
                        break;
                    case 2:
                        mask = 10;
                        break;
                    case 3:
                        mask = 96;
                        break;
                    default:
                        mask = 83;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            // Interning makes equal results share one String instance.
            return new String(chars).intern();
        }
    }

    /**
     * Name allow list built from the enabled cipher suites; keys are never refused here.
     */
    private static class AllowedAlgorithmConstraints implements AlgorithmConstraints {
        private String[] allowedAlgorithms;

        private static final String[] decodedStrings;

        AllowedAlgorithmConstraints(String[] allowed) {
            if (allowed != null) {
                // Copied so later changes to the caller's array cannot alter the list.
                this.allowedAlgorithms = allowed.clone();
            } else {
                this.allowedAlgorithms = null;
            }
        }

        static {
            String[] s = { decode(""), decode(""), decode("") };
            decodedStrings = s;
        }

        /**
         * Argument checks run in this order: empty algorithm name first, then empty primitive set,
         * each with its own message.
         */
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
            if (algorithm == null || algorithm.length() == 0)
                throw new IllegalArgumentException(decodedStrings[0]);
            if (primitives == null || primitives.isEmpty())
                throw new IllegalArgumentException(decodedStrings[2]);
            // A null or empty allow list refuses every name, whereas the outer class skips this
            // step entirely when no allow list was built.
            if (this.allowedAlgorithms == null || this.allowedAlgorithms.length == 0)
                return false;
            // Everything from the first occurrence of the separator onward is dropped before
            // matching; a separator at index 0, or none at all, leaves the name whole.
            int index = algorithm.indexOf(decodedStrings[1]);
            if (index > 0) {
                algorithm = algorithm.substring(0, index);
            }
            // Case-insensitive linear scan; duplicate entries change nothing.
            for (String name : this.allowedAlgorithms) {
                if (algorithm.equalsIgnoreCase(name))
                    return true;
            }
            return false;
        }

        /**
         * Always true, because this class constrains names only.
         */
        public final boolean permits(Set<CryptoPrimitive> primitives, Key key) {
            return true;
        }

        public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
            if (algorithm == null || algorithm.length() == 0)
                throw new IllegalArgumentException(decodedStrings[0]);
            // The key is not used; only the name is matched against the allow list.
            return permits(primitives, algorithm, parameters);
        }

        // XOR-decodes an embedded string
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 7;
                        break;
                    case 1:
                        mask = 12;
                        break;
                    case 2:
                        mask = 99;
                        break;
                    case 3:
                        mask = 74;
                        break;
                    default:
                        mask = 52;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            return new String(chars).intern();
        }
    }

    static {
        // The two strings are the first constructor argument of the general and restricted
        // checkers, which also differ in their Constraints argument, built with no argument versus
        // true; the TLS checker gets null because its list comes from SecurityLevel.
        decodedStrings = new String[] { decode(""), decode("") };
        disabledAlgorithms = new DisabledAlgorithmConstraints(
                CompositeAlgorithmConstraints.decodedStrings[1], new Constraints());
        restrictedConstraints = new DisabledAlgorithmConstraints(
                CompositeAlgorithmConstraints.decodedStrings[0], new Constraints(true));
        tlsConstraints = new TlsDisabledAlgorithmConstraints(
                null, new Constraints(true));
        // Runs after the three shared checkers are assigned, so these instances can be used as
        // soon as the class is initialized.
        permitAll = new CompositeAlgorithmConstraints(null);
        noLegacyConstraints = new CompositeAlgorithmConstraints((SSLSocket) null, false);
    }

    private static final AlgorithmConstraints disabledAlgorithms;
    private static final AlgorithmConstraints restrictedConstraints;
    private static final AlgorithmConstraints tlsConstraints;
    private static final String[] decodedStrings;

    /**
     * Only a non-null socket yields socket constraints and the allow list; with null both stay
     * null and only the shared checkers run.
     */
    CompositeAlgorithmConstraints(SSLSocket sslSocket, String[] enabledCipherSuites, boolean applyRestrictions) {
        if (sslSocket != null) {
            // Read once here, so later changes to the socket's SSLParameters do not reach this
            // instance; a null result just skips that step.
            this.socketConstraints = sslSocket.getSSLParameters().getAlgorithmConstraints();
            this.enabledAlgorithms = new AllowedAlgorithmConstraints(enabledCipherSuites);
        }

        if (!applyRestrictions) {
            this.applyRestrictions = false;
        }
    }

    /**
     * Same as the socket constructor above but without an allow list, so enabled cipher suites are
     * not checked.
     */
    CompositeAlgorithmConstraints(SSLSocket sslSocket, boolean applyRestrictions) {
        if (sslSocket != null) {
            this.socketConstraints = sslSocket.getSSLParameters().getAlgorithmConstraints();
        }

        if (!applyRestrictions) {
            this.applyRestrictions = false;
        }
    }

    /**
     * Engine counterpart of the socket constructor, with the same null handling.
     */
    CompositeAlgorithmConstraints(SSLEngine sslEngine, String[] enabledCipherSuites, boolean applyRestrictions) {
        if (sslEngine != null) {
            this.socketConstraints = sslEngine.getSSLParameters().getAlgorithmConstraints();
            this.enabledAlgorithms = new AllowedAlgorithmConstraints(enabledCipherSuites);
        }

        if (!applyRestrictions) {
            this.applyRestrictions = false;
        }
    }

    CompositeAlgorithmConstraints(SSLEngine sslEngine, boolean applyRestrictions) {
        if (sslEngine != null) {
            this.socketConstraints = sslEngine.getSSLParameters().getAlgorithmConstraints();
        }

        if (!applyRestrictions) {
            this.applyRestrictions = false;
        }
    }

    /**
     * Uses the given constraints as the per-instance step, with no allow list and restrictions on;
     * null leaves only the shared checkers.
     */
    CompositeAlgorithmConstraints(AlgorithmConstraints constraints) {
        this.socketConstraints = constraints;
    }

    /**
     * Each step runs only while permitted is still true, so the first refusal ends the chain and
     * later checkers, including their argument checks, never run. Order: allow list, per-instance
     * constraints, disabledAlgorithms, restrictedConstraints if applyRestrictions, then
     * tlsConstraints.
     */
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        boolean permitted = true;
        if (this.enabledAlgorithms != null)
            permitted = this.enabledAlgorithms.permits(primitives, algorithm, parameters);
        if (permitted && this.socketConstraints != null)
            permitted = this.socketConstraints.permits(primitives, algorithm, parameters);
        if (permitted)
            permitted = disabledAlgorithms.permits(primitives, algorithm, parameters);
        if (permitted && this.applyRestrictions)
            permitted = restrictedConstraints.permits(primitives, algorithm, parameters);
        if (permitted)
            permitted = tlsConstraints.permits(primitives, algorithm, parameters);
        return permitted;
    }

    /**
     * Same chain for a key alone; the allow-list step always passes here.
     */
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        boolean permitted = true;
        if (this.enabledAlgorithms != null)
            permitted = this.enabledAlgorithms.permits(primitives, key);
        if (permitted && this.socketConstraints != null)
            permitted = this.socketConstraints.permits(primitives, key);
        if (permitted)
            permitted = disabledAlgorithms.permits(primitives, key);
        if (permitted && this.applyRestrictions)
            permitted = restrictedConstraints.permits(primitives, key);
        if (permitted)
            permitted = tlsConstraints.permits(primitives, key);
        return permitted;
    }

    /**
     * Same chain with both name and key; the allow-list step checks only the name and throws on an
     * empty one before any other checker runs.
     */
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
        boolean permitted = true;
        if (this.enabledAlgorithms != null)
            permitted = this.enabledAlgorithms.permits(primitives, algorithm, key, parameters);
        if (permitted && this.socketConstraints != null)
            permitted = this.socketConstraints.permits(primitives, algorithm, key, parameters);
        if (permitted)
            permitted = disabledAlgorithms.permits(primitives, algorithm, key, parameters);
        if (permitted && this.applyRestrictions)
            permitted = restrictedConstraints.permits(primitives, algorithm, key, parameters);
        if (permitted)
            permitted = tlsConstraints.permits(primitives, algorithm, key, parameters);
        return permitted;
    }

    // XOR-decodes an embedded string
    private static String decode(String encoded) {
        // Same cyclic five-mask scheme as the nested classes but with its own values and no
        // single-character pre-mask.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 74;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 16;
                    break;
                case 3:
                    mask = 111;
                    break;
                default:
                    mask = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
