/*
 * Abstract front for certificate-chain validation. Both getInstance factories return a
 * PKIXCertPathBuilder, built either from a collection of trusted certificates or from ready PKIX
 * parameters. The public calls forward to package-private abstract methods: validate goes to
 * buildPath, and getTrustedCertificates goes to getCertificates.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

// Validates certificate chains against trusted certificates.
public abstract class Validator
{
  /**
   * Set once at construction and kept for subclasses.
   */
  final String variant;
  // Date to validate at; null: now.
  Date validationDate;

  Validator(String type, String variant)
  {
    this.variant = variant;
  }

  public static Validator getInstance(String type, String variant, Collection<X509Certificate> trustedCerts)
  {
    return new PKIXCertPathBuilder(variant, trustedCerts);
  }

  public static Validator getInstance(String type, String variant, PKIXBuilderParameters parameters)
  {
    return new PKIXCertPathBuilder(variant, parameters);
  }

  public Collection<X509Certificate> getTrustedCertificates()
  {
    return getCertificates();
  }

  // Returns the validated chain, ending with its trust anchor.
  public X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
      AlgorithmConstraints constraints, String authType) throws CertificateException
  {
    // authType reaches buildPath as its untyped parameter argument.
    return buildPath(chain, otherCerts, constraints, authType);
  }

  abstract X509Certificate[] buildPath(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
      AlgorithmConstraints constraints, Object parameter) throws CertificateException;

  public abstract Collection<X509Certificate> getCertificates();
}
