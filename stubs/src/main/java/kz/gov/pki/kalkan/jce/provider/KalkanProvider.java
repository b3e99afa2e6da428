// Stand-in for the host crypto library's provider "KALKAN": the entries of Bouncy Castle 1.46's
// provider (relocated into kz.gov.pki.kalkan by the build), and the stand-in GOST 34.311 digest
// OID answered by BC's GOST3411.
package kz.gov.pki.kalkan.jce.provider;

import java.security.Provider;

import kz.gov.pki.kalkan.tsp.TSPAlgorithms;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanProvider extends Provider {
    public static final String PROVIDER_NAME = "KALKAN";

    public KalkanProvider() {
        super(PROVIDER_NAME, 1.0, "Stand-in for the KALKAN provider (Bouncy Castle 1.46)");
        putAll(new BouncyCastleProvider());
        put("Alg.Alias.MessageDigest." + TSPAlgorithms.GOST34311, "GOST3411");
    }
}
