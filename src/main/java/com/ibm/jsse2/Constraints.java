/*
 * Extends AlgorithmDecomposer so that, when built with cipherSuites true, a TLS suite name also
 * yields its key exchange, cipher and MAC parts; otherwise it adds nothing to the superclass
 * result.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;

import java.util.Set;

// Decomposes algorithm names; for TLS, cipher suite names too.
final class Constraints extends AlgorithmDecomposer
{
  private final boolean cipherSuites;

  Constraints()
  {
    this(false);
  }

  Constraints(boolean cipherSuites)
  {
    this.cipherSuites = cipherSuites;
  }

  // TLS_RSA_WITH_AES_128_CBC_SHA256 also gives RSA, AES_128_CBC and HmacSHA256.
  @Override
  public Set<String> decompose(String algorithm)
  {
    var parts = super.decompose(algorithm);
    int with = algorithm.indexOf("_WITH_"), mac = algorithm.lastIndexOf('_');
    // with > 3 requires text between the TLS_ prefix and _WITH_, and mac > with + 5 puts the last
    // underscore past _WITH_. For example, TLS_RSA_WITH_AES_256_CBC_SHA adds RSA, AES_256_CBC and
    // HmacSHA1.
    if (cipherSuites && with > 3 && mac > with + 5)
    {
      var hash = algorithm.substring(mac + 1);
      parts.add(algorithm.substring(4, with));
      parts.add(algorithm.substring(with + 6, mac));
      parts.add("Hmac" + (hash.equals("SHA") ? "SHA1" : hash));
    }
    return parts;
  }
}
