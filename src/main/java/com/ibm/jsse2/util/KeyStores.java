/*
 * Collects the X.509 certificates of a key store into one set, for use as trust material.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

public final class KeyStores
{
  private KeyStores()
  {
  }

  // Certificate entries, and the first certificate of each key entry.
  public static Set<X509Certificate> getTrustedCerts(KeyStore keyStore) throws KeyStoreException
  {
    var certs = new HashSet<X509Certificate>();
    // Entries with no certificate, or one that is not X.509, are skipped, and the set drops
    // repeats.
    for (var aliases = keyStore.aliases(); aliases.hasMoreElements();)
      if (keyStore.getCertificate(aliases.nextElement()) instanceof X509Certificate cert)
        certs.add(cert);
    return certs;
  }
}
