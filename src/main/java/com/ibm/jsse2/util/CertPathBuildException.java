/*
 * Reports a certificate chain that failed to build or validate. It is a CertificateException, so
 * handlers for that type also catch it.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;

// A chain that could not be built or validated.
final class CertPathBuildException extends CertificateException
{
  static final String UNTRUSTED_CHAIN = "Untrusted certificate chain";

  CertPathBuildException(String message)
  {
    super(message);
  }

  CertPathBuildException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
