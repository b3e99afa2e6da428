// Stand-in for the host crypto library's TSPAlgorithms: Bouncy Castle 1.46's, with GOST 34.311
// (a stand-in OID value).
package kz.gov.pki.kalkan.tsp;

import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;

public interface TSPAlgorithms extends org.bouncycastle.tsp.TSPAlgorithms {
    String GOST34311 = KNCAObjectIdentifiers.gost34311_95.getId();
}
