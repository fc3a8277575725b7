package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

/**
 * Builds and validates X.509 certificate chains against a set of trusted certificates using PKIX parameters.
 */
public final class PKIXCertPathBuilder extends Validator {

    private static final String[] stringTable;

	private static final boolean enabled = true;
    /**
     * Revocation checking flag read from a system property; off unless the property is set.
     */
    private static final boolean revocationEnabled;
	private final Set<X509Certificate> trustedCerts;
	private final PKIXBuilderParameters builderParams;
    private final Map<X500Principal, List<PublicKey>> keysBySubject;
	private final CertificateFactory certFactory;
	private final boolean verifySignatures;
	private int pathLength = -1;

    PKIXCertPathBuilder(String variant,
            Collection<X509Certificate> trustAnchors) {
        super(stringTable[2],
                variant
                );

        this.trustedCerts = trustAnchors instanceof Set ? (Set<X509Certificate>) trustAnchors
                : new HashSet<X509Certificate>(trustAnchors);
        Set<TrustAnchor> trustAnchorObjs = new HashSet<TrustAnchor>();
        for (X509Certificate trustedCert : trustAnchors) {
            trustAnchorObjs.add(new TrustAnchor(trustedCert, null));
        }

        try {
            this.builderParams = new PKIXBuilderParameters(trustAnchorObjs, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(stringTable[9] + e.toString(), e); //$NON-NLS-1$
        }
        configureRevocation(variant);

        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate trustAnchor : trustAnchors) {
            List<PublicKey> keys;
            X500Principal subject = trustAnchor.getSubjectX500Principal();
            if (keysBySubject.containsKey(subject)) {
                keys = keysBySubject.get(subject);
            } else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            }
            keys.add(trustAnchor.getPublicKey());
        }
        try {
            certFactory = CertificateFactory.getInstance(stringTable[0], stringTable[3]);
        } catch (CertificateException e) {
            throw new RuntimeException(stringTable[5], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(stringTable[1], e);
        }
        verifySignatures = variant.equals(stringTable[4]);
    }

    PKIXCertPathBuilder(String variant, PKIXBuilderParameters builderParams) {
        super(stringTable[2],
                variant);

        trustedCerts = new HashSet<X509Certificate>();
        for (TrustAnchor trustAnchor : builderParams.getTrustAnchors()) {
            X509Certificate trustedCert = trustAnchor.getTrustedCert();
            if (trustedCert != null) {
                trustedCerts.add(trustedCert);
            }
        }

        this.builderParams = builderParams;
        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate trustedCert : trustedCerts) {
            List<PublicKey> keys;
            X500Principal subject = trustedCert.getSubjectX500Principal();
            if (keysBySubject.containsKey(subject)) {
                keys = keysBySubject.get(subject);
            } else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            }
            keys.add(trustedCert.getPublicKey());
        }

        try {
            certFactory = CertificateFactory.getInstance(stringTable[0], stringTable[3]);
        } catch (CertificateException e) {
            throw new RuntimeException(stringTable[5], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(stringTable[1], e);
        }
        verifySignatures = variant.equals(stringTable[4]);
    }

    @Override
    public Collection<X509Certificate> getCertificates() {
        return trustedCerts;
    }

    public int getPathLength() {
        return pathLength;
    }

    private void configureRevocation(String variant) {
        if (variant == stringTable[12] || variant == stringTable[11]) {
            builderParams.setRevocationEnabled(revocationEnabled);
        } else {
            builderParams.setRevocationEnabled(false);
        }
    }

    /**
     * Get the PKIXBuilderParameters generated by PKIXCertPathBuilder.
     * 
     * @return PKIXBuilderParameters
     */
    public PKIXBuilderParameters getBuilderParams() {
        return builderParams;
    }

    /**
     * Overrides super to use parameters
     */
    @Override
    X509Certificate[] buildPath(X509Certificate[] chain,
            Collection<X509Certificate> untrustedCerts,
            AlgorithmConstraints constraints,
            Object unused)
            throws CertificateException {

        if (chain == null || chain.length == 0) {
            throw new CertificateException(stringTable[10]);
        }
        PKIXBuilderParameters params = (PKIXBuilderParameters) builderParams.clone();
        if (constraints != null) {
        	params.addCertPathChecker(new AlgorithmChecker(constraints, null, variant));
        }
        X500Principal issuer = null;
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            X500Principal subjectName = cert.getSubjectX500Principal();
            if (i != 0 && !subjectName.equals(issuer)) {
                return buildPathFromStores(chain, untrustedCerts, params);
            }
            if (trustedCerts.contains(cert)) {
                // return the trusted certificate
                if (i == 0) {
                    return new X509Certificate[] { chain[0] };
                }
                X509Certificate[] shortChain = new X509Certificate[i];
                System.arraycopy(chain, 0, shortChain, 0, i);
                return validatePath(shortChain, params);
            } else if (keysBySubject.containsKey(subjectName) && keysBySubject.get(subjectName).contains(cert.getPublicKey())) {
                //return the trusted subject certificate
                if (i == 0) {
                    return new X509Certificate[] { chain[0] };
                }
                X509Certificate[] shortChain = new X509Certificate[i];
                System.arraycopy(chain, 0, shortChain, 0, i);
                return validatePath(shortChain, params);
            }
            issuer = cert.getIssuerX500Principal();
        }

        X509Certificate lastCert = chain[chain.length - 1];
        X500Principal issuerName = lastCert.getIssuerX500Principal();
        X500Principal subjectName = lastCert.getSubjectX500Principal();

        // check if the last certificate was issued by a trusted subject
        if (keysBySubject.containsKey(issuerName)) {
            boolean verifiedWithAnyCert = verifyWithAnyKey(keysBySubject.get(issuerName), lastCert);
            if (verifiedWithAnyCert) {
                // chain is complete and return it
                return validatePath(chain, params);
            }
        }

        if (verifySignatures) {
            // validate the rest of the chain against its last certificate, then reject the chain as untrusted
            if (chain.length > 1) {
                X509Certificate[] shortChain = new X509Certificate[chain.length - 1];
                System.arraycopy(chain, 0, shortChain, 0, shortChain.length);

                try {
                    Set<TrustAnchor> trustAnchors = Collections.singleton(new TrustAnchor(chain[chain.length - 1], null));
                    params.setTrustAnchors(trustAnchors);
                } catch (InvalidAlgorithmParameterException e) {
                    throw new CertificateException(e);
                }
                validatePath(shortChain, params);
            }
            throw new CertPathBuildException(CertPathBuildException.UNTRUSTED_CHAIN);
        } else {
            return buildPathFromStores(chain, untrustedCerts, params);
        }
    }

	private boolean verifyWithAnyKey(List<PublicKey> keys, X509Certificate cert) {
		if (verifySignatures) {
			for (PublicKey issuerPubKey : keys) {
				try {
					cert.verify(issuerPubKey);
					return true;
				} catch (Exception e) {
					/*
					 * check if the certificate is verified with other alternate trust anchors/certificate keys
					 */
				}
			}
			return false;
		} else {
			return true;
		}
	}

    /**
     * Get an array entirely containing X509Certificates from a CertPath and an
     * additional trusted certificate.
     * 
     * @param cp Certificate path
     * @param ta Trusted certificate
     * @return Certificate chain
     * @throws CertificateException if the trust anchor has no certificate
     */
	private static X509Certificate[] certificatesWithAnchor(CertPath cp,
            TrustAnchor ta) throws CertificateException {
        List<?> x509certs = cp.getCertificates();
        X509Certificate[] certs = new X509Certificate[x509certs.size() + 1];
        x509certs.toArray(certs); // will throw ArrayStoreException

        X509Certificate trusted = ta.getTrustedCert();
        if (trusted == null) {
            throw new CertPathBuildException(stringTable[14]);
        }
        certs[certs.length - 1] = trusted;

        return certs;
    }

    /**
     * Applies the validation date, if one is set, to the builder parameters.
     * 
     * @param params Builder parameters to modify
     */
	private void applyDate(PKIXBuilderParameters params) {
		Date date = this.validationDate;
        if (date != null) {
            params.setDate(date);
        }
	}

    /**
     * Validate certificate path.
     * 
     * @param chain Certificates
     * @param params Builder parameters
     * @return Validated certificate chain
     * @throws CertificateException
     */
    private X509Certificate[] validatePath(X509Certificate[] chain,
            PKIXBuilderParameters params) throws CertificateException {
        try {
            applyDate(params);

            /*
             * put the supplied certificate chain and our set of trust anchors into a PKIX PKIXBuilderParameters,
             * and then validate with using them as input.
             */
            final String algorithm = stringTable[2];
            CertPathValidator validator = CertPathValidator.getInstance(algorithm, stringTable[8]);
            CertPath cp = certFactory.generateCertPath(Arrays.asList(chain));
            pathLength = chain.length;
            TrustAnchor ta = ((PKIXCertPathValidatorResult) validator.validate(cp, params)).getTrustAnchor();

            return certificatesWithAnchor(cp, ta);

        } catch (GeneralSecurityException e) {
            throw new CertPathBuildException(stringTable[13] + e.toString(), e); //$NON-NLS-1$
        }
    }

    /**
     * Build a certificate chain from the given and additional certificates.
     * 
     * @param leadCerts Starting cert
     * @param untrustedCerts Additional certs to consider
     * @param params Builder parameters
     * @return Certificate chain
     * @throws CertificateException
     */
	private X509Certificate[] buildPathFromStores(X509Certificate[] leadCerts,
			Collection<X509Certificate> untrustedCerts,
			PKIXBuilderParameters params) throws CertificateException {

		try {
            applyDate(params);

            /* Target the first certificate and search a cert store made of the supplied certificates */
            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(leadCerts[0]);
            params.setTargetCertConstraints(selector);

            Collection<X509Certificate> certs = new ArrayList<X509Certificate>();
            certs.addAll(Arrays.asList(leadCerts));
            if (untrustedCerts != null) {
				certs.addAll(untrustedCerts);
			}

            CollectionCertStoreParameters certStoreParams = new CollectionCertStoreParameters(
                    certs);
            CertStore certStore = CertStore.getInstance(stringTable[6], certStoreParams, stringTable[8]);
            params.addCertStore(certStore);

            final String algorithm = stringTable[2];
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance(algorithm, stringTable[8]).build(params);

            CertPath cp = result.getCertPath();
            TrustAnchor ta = result.getTrustAnchor();
            return certificatesWithAnchor(cp, ta);

        } catch (GeneralSecurityException e) {
            throw new CertPathBuildException(stringTable[7] + e.toString(), e); //$NON-NLS-1$
        }
    }
	static {
		String[] table = new String[16];
		String[] target = table;
		int index = 0;
		char[] chars;
		int length;
		int pos;
		String text = "";
		int step = -1;
		decoding: while (true) {
			int current = step;
			chars = text.toCharArray();
			length = chars.length;
			// each string is XOR-encoded with a repeating five-character key
			for (pos = 0; pos < length; pos++) {
				chars[pos] = (char) (chars[pos] ^ ("@&\u0005^\f".charAt(pos % 
"@&\u0005^\f".length())));
			}
			text = new String(chars).intern();
			switch (current) {
				case 0:
					target[index] = text;
					target = table;
					index = 2;
					text = "";
					step = 1;
					continue;
				case 1:
					target[index] = text;
					target = table;
					index = 3;
					text = "";
					step = 2;
					continue;
				case 2:
					target[index] = text;
					target = table;
					index = 4;
					text = "";
					step = 3;
					continue;
				case 3:
					target[index] = text;
					target = table;
					index = 5;
					text = "";
					step = 4;
					continue;
				case 4:
					target[index] = text;
					target = table;
					index = 6;
					text = "";
					step = 5;
					continue;
				case 5:
					target[index] = text;
					target = table;
					index = 7;
					text = "";
					step = 6;
					continue;
				case 6:
					target[index] = text;
					target = table;
					index = 8;
					text = "";
					step = 7;
					continue;
				case 7:
					target[index] = text;
					target = table;
					index = 9;
					text = "";
					step = 8;
					continue;
				case 8:
					target[index] = text;
					target = table;
					index = 10;
					text = "";
					step = 9;
					continue;
				case 9:
					target[index] = text;
					target = table;
					index = 11;
					text = "";
					step = 10;
					continue;
				case 10:
					target[index] = text;
					target = table;
					index = 12;
					text = "";
					step = 11;
					continue;
				case 11:
					target[index] = text;
					target = table;
					index = 13;
					text = "";
					step = 12;
					continue;
				case 12:
					target[index] = text;
					target = table;
					index = 14;
					text = "";
					step = 13;
					continue;
				case 13:
					target[index] = text;
					target = table;
					index = 15;
					text = "";
					step = 14;
					continue;
				case 14:
					target[index] = text;
					break decoding;
				default:
					target[index] = text;
					target = table;
					index = 1;
					text = "";
					step = 0;
					continue;
			}
		}
		stringTable = table;
		revocationEnabled =
				AccessController.doPrivileged(new GetBooleanAction(stringTable[15]));
	}
}
