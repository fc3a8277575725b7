/*
 * Builds a single CertPathTrustManager for the PKIX algorithm, either from a key store or from
 * PKIXBuilderParameters wrapped in CertPathTrustManagerParameters. engineGetTrustManagers hands
 * back that one manager, so one of the engineInit calls must have run first.
 */
package com.ibm.jsse2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.PKIXBuilderParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

// The TrustManagerFactory "PKIX": makes CertPathTrustManager.
public final class CertPathTrustManagerFactory extends TrustManagerFactorySpi {
    private static final String TYPE = "PKIX";
    /**
     * Stays null until an engineInit succeeds; a later init replaces it.
     */
    private TrustManager manager;

    @Override
    protected void engineInit(KeyStore keyStore) throws KeyStoreException {
        manager = new CertPathTrustManager(TYPE, keyStore);
    }

    @Override
    protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
        // Any other parameter type, including null, is rejected, since instanceof is false for
        // null.
        if (!(parameters instanceof CertPathTrustManagerParameters)
                || !(((CertPathTrustManagerParameters) parameters).getParameters() instanceof PKIXBuilderParameters))
            throw new InvalidAlgorithmParameterException("PKIXBuilderParameters expected");
        manager = new CertPathTrustManager(TYPE, (PKIXBuilderParameters) ((CertPathTrustManagerParameters) parameters).getParameters());
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        if (manager == null)
            throw new IllegalStateException("not initialized");
        // A new array on each call, but it always holds the same manager object.
        return new TrustManager[] { manager };
    }
}
