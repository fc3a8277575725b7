// Stand-in for the maker's outside security library.
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

// Refuses certificates whose signature algorithm or public key the constraints do not permit.
public final class AlgorithmChecker extends PKIXCertPathChecker
{
  private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);
  private final AlgorithmConstraints constraints;

  // The date and the variant serve constraints this stand-in does not model.
  public AlgorithmChecker(AlgorithmConstraints constraints, Date date, String variant)
  {
    this.constraints = constraints;
  }

  @Override
  public void init(boolean forward) throws CertPathValidatorException
  {
    if (forward)
      throw new CertPathValidatorException("Forward checking not supported");
  }

  @Override
  public boolean isForwardCheckingSupported()
  {
    return false;
  }

  @Override
  public Set<String> getSupportedExtensions()
  {
    return null;
  }

  @Override
  public void check(Certificate certificate, Collection<String> unresolvedCriticalExtensions) throws CertPathValidatorException
  {
    var x509 = (X509Certificate)certificate;
    if (!constraints.permits(SIGNATURE, x509.getSigAlgName(), null))
      throw new CertPathValidatorException("Algorithm not permitted: " + x509.getSigAlgName());
    if (!constraints.permits(SIGNATURE, x509.getPublicKey()))
      throw new CertPathValidatorException("Key not permitted: " + x509.getPublicKey().getAlgorithm());
  }
}
