/*
 * Decides whether a peer's X.509 certificate chain is trusted during a TLS handshake, for both
 * client and server roles. Each public check method passes the chain to one of two private
 * checkCertificates variants, one for sockets and one for engines. Those variants pick a lazily
 * built Validator, read the handshake session to run endpoint identification and build algorithm
 * constraints, then validate the chain. The validated chain then goes through compliance checks
 * driven by SecurityLevel modes. All messages, validator variant names and endpoint algorithm
 * names come from a string table that the static initializer fills before any instance exists.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.ComplianceChecker;
import com.ibm.jsse2.util.HostnameChecker;
import com.ibm.jsse2.util.KeyStores;
import com.ibm.jsse2.util.Validator;

final class CertPathTrustManager extends X509ExtendedTrustManager implements X509TrustManager {
   /**
    * Table of 23 constants filled once by the static initializer, in index order 0 to 22. Code
    * elsewhere reads it by fixed index for debug messages, the debug option, exception texts, the
    * two validator variants and the accepted endpoint identification names.
    */
   private static final String[] strings;
   private final String provider;
   /**
    * Certificates reported by getAcceptedIssuers. They come either from the key store or from the
    * server validator built over builderParams.
    */
   private final Collection<X509Certificate> trustedCerts;
   /**
    * When null, validators are built from trustedCerts; otherwise they are built from these
    * parameters.
    */
   private final PKIXBuilderParameters builderParams;
   /**
    * Volatile so the double-checked locking in selectValidator publishes a fully built validator
    * to other threads.
    */
   private volatile Validator clientValidator;
   private volatile Validator serverValidator;
   /**
    * May be null; every logging path checks it before use.
    */
   private static final Debug debug;

   /**
    * With a null key store the trusted set is empty, so getAcceptedIssuers returns a zero-length
    * array. Any KeyStoreException from reading the store reaches the caller. Neither validator is
    * built here; selectValidator builds them on first use.
    */
   CertPathTrustManager(String provider, KeyStore keyStore) throws KeyStoreException {
      this.provider = provider;
      this.builderParams = null;
      if (keyStore == null) {
         this.trustedCerts = Collections.emptySet();
      } else {
         this.trustedCerts = KeyStores.getTrustedCerts(keyStore);
      }

      this.logCertificates();
   }

   CertPathTrustManager(String provider, PKIXBuilderParameters builderParams) {
      this.provider = provider;
      this.builderParams = builderParams;
      // The server validator is built eagerly because the trusted set is only available from it
      // when builder parameters are used; the client validator is still built lazily.
      Validator validator = this.loadValidator(strings[15]);
      this.trustedCerts = validator.getTrustedCertificates();
      this.serverValidator = validator;
      this.logCertificates();
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      this.checkCertificates(chain, authType, (Socket)null, true);
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      this.checkCertificates(chain, authType, (Socket)null, false);
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      // Each call fills a new array of exactly the set's size, so callers never share an array
      // between calls.
      X509Certificate[] issuers = new X509Certificate[this.trustedCerts.size()];
      this.trustedCerts.toArray(issuers);
      return issuers;
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      this.checkCertificates(chain, authType, socket, true);
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      this.checkCertificates(chain, authType, socket, false);
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
      this.checkCertificates(chain, authType, engine, true);
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
      this.checkCertificates(chain, authType, engine, false);
   }

   // Lazily creates the validator for the client or server side.
   private Validator selectValidator(X509Certificate[] chain, String authType, boolean client) {
      // A null or empty chain, or a missing auth type, is rejected with IllegalArgumentException
      // before any validator is built.
      if (chain != null && chain.length != 0) {
         if (authType != null && authType.length() != 0) {
            Validator validator;
            if (client) {
               validator = this.clientValidator;
               if (validator == null) {
                  // Double-checked locking: the field is read again under the lock, so two threads
                  // racing on first use build only one validator.
                  synchronized (this) {
                     validator = this.clientValidator;
                     if (validator == null) {
                        validator = this.loadValidator(strings[16]);
                        this.clientValidator = validator;
                     }
                  }
               }
            } else {
               validator = this.serverValidator;
               if (validator == null) {
                  synchronized (this) {
                     validator = this.serverValidator;
                     if (validator == null) {
                        validator = this.loadValidator(strings[15]);
                        this.serverValidator = validator;
                     }
                  }
               }
            }

            return validator;
         } else {
            throw new IllegalArgumentException(strings[17]);
         }
      } else {
         throw new IllegalArgumentException(strings[18]);
      }
   }

   /**
    * Constraints stay null unless the socket is a connected SSLSocket; an unconnected or plain
    * socket still gets chain validation, but without endpoint checks or session-based constraints.
    */
   private void checkCertificates(X509Certificate[] chain, String authType, Socket socket, boolean client) throws CertificateException {
      Validator validator = this.selectValidator(chain, authType, client);
      CompositeAlgorithmConstraints constraints = null;
      if (socket != null && socket.isConnected() && socket instanceof SSLSocket) {
         SSLSocket sslSocket = (SSLSocket)socket;
         SSLSession session = sslSocket.getHandshakeSession();
         // A connected SSL socket with no handshake session cannot supply the peer host or
         // protocol, so the check fails instead of running without them.
         if (session == null) {
            throw new CertificateException(strings[2]);
         }

         String identificationAlgorithm = sslSocket.getSSLParameters().getEndpointIdentificationAlgorithm();
         if (identificationAlgorithm != null && identificationAlgorithm.length() != 0) {
            // Only the first certificate in the chain is matched against the peer host.
            verifyEndpoint(session.getPeerHost(), chain[0], identificationAlgorithm);
         }

         ProtocolVersion protocolVersion = ProtocolVersion.forName(session.getProtocol());
         // From TLS 1.2 on, an ExtendedSSLSession supplies the locally supported signature
         // algorithms, which go into the constraints. Older protocols and other session types use
         // constraints built from the socket alone.
         if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            if (session instanceof ExtendedSSLSession) {
               String[] signatureAlgorithms = ((ExtendedSSLSession)session).getLocalSupportedSignatureAlgorithms();
               constraints = new CompositeAlgorithmConstraints(sslSocket, signatureAlgorithms, false);
            } else {
               constraints = new CompositeAlgorithmConstraints(sslSocket, false);
            }
         } else {
            constraints = new CompositeAlgorithmConstraints(sslSocket, false);
         }
      }

      X509Certificate[] validatedChain;
      // The auth type goes to the validator only for server chains; client chains are validated
      // with a null auth type.
      if (client) {
         validatedChain = validateChain(validator, chain, constraints, null);
      } else {
         validatedChain = validateChain(validator, chain, constraints, authType);
      }

      // Compliance runs on the chain the validator returns, not on the one the peer sent.
      this.checkConstraints(validatedChain, constraints);
      if (debug != null && Debug.isOn(strings[0])) {
         System.out.println(strings[1]);
         // Prints the last certificate of the validated chain.
         System.out.println(validatedChain[validatedChain.length - 1]);
      }
   }

   /**
    * Works like the socket variant. Here a non-null engine is enough to require a handshake
    * session, and there is no connected-state test.
    */
   private void checkCertificates(X509Certificate[] chain, String authType, SSLEngine engine, boolean client) throws CertificateException {
      Validator validator = this.selectValidator(chain, authType, client);
      CompositeAlgorithmConstraints constraints = null;
      if (engine != null) {
         SSLSession session = engine.getHandshakeSession();
         if (session == null) {
            throw new CertificateException(strings[2]);
         }

         String identificationAlgorithm = engine.getSSLParameters().getEndpointIdentificationAlgorithm();
         if (identificationAlgorithm != null && identificationAlgorithm.length() != 0) {
            verifyEndpoint(session.getPeerHost(), chain[0], identificationAlgorithm);
         }

         ProtocolVersion protocolVersion = ProtocolVersion.forName(session.getProtocol());
         if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            if (session instanceof ExtendedSSLSession) {
               String[] signatureAlgorithms = ((ExtendedSSLSession)session).getLocalSupportedSignatureAlgorithms();
               constraints = new CompositeAlgorithmConstraints(engine, signatureAlgorithms, false);
            } else {
               constraints = new CompositeAlgorithmConstraints(engine, false);
            }
         } else {
            constraints = new CompositeAlgorithmConstraints(engine, false);
         }
      }

      X509Certificate[] validatedChain;
      if (client) {
         validatedChain = validateChain(validator, chain, constraints, null);
      } else {
         validatedChain = validateChain(validator, chain, constraints, authType);
      }

      this.checkConstraints(validatedChain, constraints);
      if (debug != null && Debug.isOn(strings[0])) {
         System.out.println(strings[1]);
         System.out.println(validatedChain[validatedChain.length - 1]);
      }
   }

   /**
    * For each trusted certificate, prints its subject, issuer, key algorithm, serial number in
    * hexadecimal and validity dates. Output appears only when the debug option is on.
    */
   private void logCertificates() {
      if (debug != null && Debug.isOn(strings[0])) {
         Iterator<X509Certificate> iterator = this.trustedCerts.iterator();

         while(iterator.hasNext()) {
            X509Certificate certificate = iterator.next();
            System.out.println(strings[10]);
            System.out.println(strings[12] + certificate.getSubjectX500Principal());
            System.out.println(strings[8] + certificate.getIssuerX500Principal());
            System.out
               .println(
                  strings[9] + certificate.getPublicKey().getAlgorithm() + strings[13] + certificate.getSerialNumber().toString(16));
            System.out.println(strings[14] + certificate.getNotBefore() + strings[11] + certificate.getNotAfter());
            System.out.println();
         }
      }
   }

   /**
    * The variant string separates client from server validation. The builderParams field selects
    * which Validator.getInstance overload is used.
    */
   private Validator loadValidator(String variant) {
      Validator validator;
      if (this.builderParams == null) {
         validator = Validator.getInstance(this.provider, variant, this.trustedCerts);
      } else {
         validator = Validator.getInstance(this.provider, variant, this.builderParams);
      }

      return validator;
   }

   private static X509Certificate[] validateChain(
      Validator validator, X509Certificate[] chain, AlgorithmConstraints constraints, String authType
   ) throws CertificateException {
      // The second argument is always null here; constraints and auth type pass through unchanged,
      // and the returned chain is what later checks use.
      return validator.validate(chain, null, constraints, authType);
   }

   /**
    * Static, so it can be called without an instance. A null or empty algorithm name skips the
    * check. One accepted name uses checker type 1, two others use checker type 2, and any other
    * name throws CertificateException with the name added to the message. A host mismatch shows up
    * as the exception that match throws.
    */
   static void verifyEndpoint(String host, X509Certificate certificate, String identificationAlgorithm) throws CertificateException {
      if (identificationAlgorithm != null && identificationAlgorithm.length() != 0) {
         if (host != null && host.startsWith("") && host.endsWith("")) {
            host = host.substring(1, host.length() - 1);
         }

         if (identificationAlgorithm.equalsIgnoreCase(strings[21])) {
            HostnameChecker.getInstance((byte)1).match(host, certificate);
         } else {
            if (!identificationAlgorithm.equalsIgnoreCase(strings[20]) && !identificationAlgorithm.equalsIgnoreCase(strings[22])) {
               throw new CertificateException(strings[19] + identificationAlgorithm);
            }

            HostnameChecker.getInstance((byte)2).match(host, certificate);
         }
      }
   }

   // Checks the chain, without its last certificate, against the configured compliance mode.
   private void checkConstraints(X509Certificate[] chain, AlgorithmConstraints constraints) throws CertificateException {
      // A chain of one certificate skips every compliance check. A longer chain is checked without
      // its last element, so a chain of 3 has its first 2 certificates checked.
      if (chain.length != 1) {
         X509Certificate[] certificates = new X509Certificate[chain.length - 1];

         for(int i = 0; i < chain.length - 1; ++i) {
            certificates[i] = chain[i];
         }

         // SP800-131 modes take priority: mode 1 is strict and mode 2 is transition, and Suite B
         // is looked at only when neither is set. Any other combination of modes applies no check.
         if (SecurityLevel.getSp800131Mode() == 1) {
            if (!ComplianceChecker.isCompliant(certificates, ComplianceChecker.Standard.SP800_131_STRICT, constraints)) {
               if (debug != null && Debug.isOn(strings[0])) {
                  System.out.println(strings[7]);
               }

               throw new CertificateException(strings[6]);
            }
         } else if (SecurityLevel.getSp800131Mode() == 2) {
            if (!ComplianceChecker.isCompliant(certificates, ComplianceChecker.Standard.SP800_131_TRANS, constraints)) {
               if (debug != null && Debug.isOn(strings[0])) {
                  System.out.println(strings[4]);
               }

               throw new CertificateException(strings[5]);
            }
         } else if (SecurityLevel.getSuiteBMode() != 0) {
            switch(SecurityLevel.getSuiteBMode()) {
               case 1:
                  // In Suite B mode 1 the chain passes if it meets the 128-bit profile under the
                  // handshake constraints or the 192-bit profile with no constraints. Only failing
                  // both throws.
                  if (!ComplianceChecker.isCompliant(certificates, ComplianceChecker.Standard.SUITEB_128, constraints)
                        && !ComplianceChecker.isCompliant(certificates, ComplianceChecker.Standard.SUITEB_192, null)) {
                     if (debug != null && Debug.isOn(strings[0])) {
                        debug.println(strings[3]);
                     }

                     throw new CertificateException(strings[3]);
                  }
                  break;
               case 2:
                  // Suite B mode 2 requires the 192-bit profile under the handshake constraints.
                  // Other Suite B values fall through the switch with no check.
                  if (!ComplianceChecker.isCompliant(certificates, ComplianceChecker.Standard.SUITEB_192, constraints)) {
                     if (debug != null && Debug.isOn(strings[0])) {
                        debug.println(strings[3]);
                     }

                     throw new CertificateException(strings[3]);
                  }
            }
         }
      }
   }

   // Second stage of the string constant decoding: XORs every character with a rotating key.
   private static String decodeString(char[] chars) {
      // The key for each character depends on its position modulo 5. The result is interned, so
      // equal constants share one String instance.
      int length = chars.length;
      int position = 0;
      int limit = length;
      char[] buffer = chars;
      int checkBound;
      if (length == 1) {
         checkBound = 0;
      } else {
         checkBound = 1;
      }
      while (true) {
         if (checkBound != 0) {
            if (limit <= position) {
               return new String(buffer).intern();
            }
            checkBound = 0;
            continue;
         }
         char[] target = buffer;
         int targetIndex = position;
         while (true) {
            char c = target[targetIndex];
            int key;
            switch (position % 5) {
               case 0:
                  key = 56;
                  break;
               case 1:
                  key = 42;
                  break;
               case 2:
                  key = 45;
                  break;
               case 3:
                  key = 26;
                  break;
               default:
                  key = 42;
                  break;
            }
            target[targetIndex] = (char)(c ^ key);
            position++;
            if (limit != 0) {
               checkBound = 1;
               break;
            }
            target = buffer;
            targetIndex = limit;
         }
      }
   }

   // First stage of the string constant decoding.
   private static char[] decodeChars(String s) {
      // toCharArray gives a fresh array, so changing it in place does not touch the literal passed
      // in.
      char[] chars = s.toCharArray();
      char[] current = chars;
      int length;
      char[] result;
      do {
         length = current.length;
         result = chars;
         // Input of any length other than one comes back unchanged; only a single character is
         // changed here.
         if (length != 1) {
            return result;
         }
         chars = result;
         current = result;
      } while (length == 0);
      result = chars;
      current[0] ^= 0x2a;
      return result;
   }

   static {
      // The state variable n2 begins at -1, so the default branch stores index 0 first. Each case
      // then stores the current index and moves on to the next one.
      String[] decoded = new String[23];
      String[] target = decoded;
      int n = 0;
      String s = "";
      int n2 = -1;
      while (true) {
         final String decodeString = decodeString(decodeChars(s));
         switch (n2) {
            case 0: {
               target[n] = decodeString;
               target = decoded;
               n = 2;
               s = "";
               n2 = 1;
               continue;
            }
            case 1: {
               target[n] = decodeString;
               target = decoded;
               n = 3;
               s = "";
               n2 = 2;
               continue;
            }
            case 2: {
               target[n] = decodeString;
               target = decoded;
               n = 4;
               s = "";
               n2 = 3;
               continue;
            }
            case 3: {
               target[n] = decodeString;
               target = decoded;
               n = 5;
               s = "";
               n2 = 4;
               continue;
            }
            case 4: {
               target[n] = decodeString;
               target = decoded;
               n = 6;
               s = "";
               n2 = 5;
               continue;
            }
            case 5: {
               target[n] = decodeString;
               target = decoded;
               n = 7;
               s = "";
               n2 = 6;
               continue;
            }
            case 6: {
               target[n] = decodeString;
               target = decoded;
               n = 8;
               s = "";
               n2 = 7;
               continue;
            }
            case 7: {
               target[n] = decodeString;
               target = decoded;
               n = 9;
               s = "";
               n2 = 8;
               continue;
            }
            case 8: {
               target[n] = decodeString;
               target = decoded;
               n = 10;
               s = "";
               n2 = 9;
               continue;
            }
            case 9: {
               target[n] = decodeString;
               target = decoded;
               n = 11;
               s = "";
               n2 = 10;
               continue;
            }
            case 10: {
               target[n] = decodeString;
               target = decoded;
               n = 12;
               s = "";
               n2 = 11;
               continue;
            }
            case 11: {
               target[n] = decodeString;
               target = decoded;
               n = 13;
               s = "";
               n2 = 12;
               continue;
            }
            case 12: {
               target[n] = decodeString;
               target = decoded;
               n = 14;
               s = "";
               n2 = 13;
               continue;
            }
            case 13: {
               target[n] = decodeString;
               target = decoded;
               n = 15;
               s = "";
               n2 = 14;
               continue;
            }
            case 14: {
               target[n] = decodeString;
               target = decoded;
               n = 16;
               s = "";
               n2 = 15;
               continue;
            }
            case 15: {
               target[n] = decodeString;
               target = decoded;
               n = 17;
               s = "";
               n2 = 16;
               continue;
            }
            case 16: {
               target[n] = decodeString;
               target = decoded;
               n = 18;
               s = "";
               n2 = 17;
               continue;
            }
            case 17: {
               target[n] = decodeString;
               target = decoded;
               n = 19;
               s = "";
               n2 = 18;
               continue;
            }
            case 18: {
               target[n] = decodeString;
               target = decoded;
               n = 20;
               s = "";
               n2 = 19;
               continue;
            }
            case 19: {
               target[n] = decodeString;
               target = decoded;
               n = 21;
               s = "";
               n2 = 20;
               continue;
            }
            case 20: {
               target[n] = decodeString;
               target = decoded;
               n = 22;
               s = "";
               n2 = 21;
               continue;
            }
            case 21: {
               target[n] = decodeString;
               // The shared field is assigned only after all 23 entries are filled, and debug is
               // looked up afterwards with its own decoded option name.
               strings = decoded;
               debug = Debug.getInstance(decodeString(decodeChars("")));
               break;
            }
            default: {
               target[n] = decodeString;
               target = decoded;
               n = 1;
               s = "";
               n2 = 0;
               continue;
            }
         }
         break;
      }
   }
}
