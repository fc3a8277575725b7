/*
 * Decides whether every certificate in a chain meets a standard. The signature hash must be on the
 * standard's list, the key must be large enough for its type, and any given constraints must
 * permit the signature algorithm. One failing certificate fails the whole chain, and an empty
 * chain passes.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.PublicKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.List;

// Checks certificates against the key sizes and signature hashes of a standard.
public final class ComplianceChecker
{
  public enum Standard
  {
    SP800_131_STRICT(2048, 224, "SHA224", "SHA256", "SHA384", "SHA512"),
    SP800_131_TRANS(1024, 160, "SHA1", "SHA224", "SHA256", "SHA384", "SHA512"),
    SUITEB_128(0, 256, "SHA256", "SHA384"),
    SUITEB_192(0, 384, "SHA384");

    // Minimum bits of RSA and DSA keys (0: not allowed), and of EC keys.
    final int minimumRsa;
    final int minimumEc;
    final List<String> hashes;

    Standard(int minimumRsa, int minimumEc, String... hashes)
    {
      this.minimumRsa = minimumRsa;
      this.minimumEc = minimumEc;
      this.hashes = List.of(hashes);
    }
  }

  private ComplianceChecker()
  {
  }

  public static boolean isCompliant(X509Certificate[] chain, Standard standard, AlgorithmConstraints constraints)
  {
    for (var cert : chain)
    {
      var signature = cert.getSigAlgName();
      var with = signature.toUpperCase().indexOf("WITH");
      // The hash is the uppercased text before WITH with hyphens removed, so SHA256withRSA and
      // SHA-256withRSA both give SHA256. A name without WITH fails.
      if (with < 0 || !standard.hashes.contains(signature.substring(0, with).toUpperCase().replace("-", "")))
        return false;
      if (!allows(standard, cert.getPublicKey()))
        return false;
      // Null constraints skip this check. Only the algorithm name is tested, with no key or
      // parameters.
      if (constraints != null && !constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE), signature, null))
        return false;
    }
    return true;
  }

  private static boolean allows(Standard standard, PublicKey key)
  {
    // The curve's field size (256 for P-256) is compared with minimumEc.
    if (key instanceof ECKey ec)
      return ec.getParams().getCurve().getField().getFieldSize() >= standard.minimumEc;
    if (key instanceof RSAKey rsa)
      return standard.minimumRsa > 0 && rsa.getModulus().bitLength() >= standard.minimumRsa;
    // A DSA key is measured by the bit length of its prime P against the RSA limit.
    if (key instanceof DSAKey dsa)
      return standard.minimumRsa > 0 && dsa.getParams().getP().bitLength() >= standard.minimumRsa;
    // Keys of any other type never pass.
    return false;
  }
}
