/*
 * Registers a provider named DevTLS that maps the TLSv1.2, TLS and Default SSLContext names and
 * the PKIX TrustManagerFactory to implementation class names.
 */
package com.ibm.jsse2;

import java.security.Provider;

// The provider: the start of this package, registering its SSLContext and TrustManagerFactory.
public final class TlsProvider extends Provider {

    public TlsProvider() {
        super("DevTLS", "1.0", "TLS 1.2 with RSA key exchange");
        put("SSLContext.TLSv1.2", SSLContextImpl.class.getName());
        put("SSLContext.TLS", SSLContextImpl.class.getName());
        // The Default name uses its own class rather than SSLContextImpl.
        put("SSLContext.Default", DefaultSSLContext.class.getName());
        put("TrustManagerFactory.PKIX", CertPathTrustManagerFactory.class.getName());
    }
}
