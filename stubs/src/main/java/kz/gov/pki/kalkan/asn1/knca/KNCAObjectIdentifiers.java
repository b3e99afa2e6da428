// Stand-in for the host crypto library's KNCAObjectIdentifiers. The values are stand-in values
// under the Kazakh arc, not the national CA's: the stand-in has no GOST algorithms.
package kz.gov.pki.kalkan.asn1.knca;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface KNCAObjectIdentifiers {
    String KNCA_id = "1.2.398.3.10.1";
    DERObjectIdentifier gost34311_95_with_gost34310_2004 = new DERObjectIdentifier(KNCA_id + ".1.1.2");
    DERObjectIdentifier gost3411_2015_with_gost3410_2015_512 = new DERObjectIdentifier(KNCA_id + ".1.2.3.2");
    DERObjectIdentifier gost34311_95 = new DERObjectIdentifier(KNCA_id + ".3.1");
    DERObjectIdentifier gost3411_GT = new DERObjectIdentifier(KNCA_id + ".3.2");
    DERObjectIdentifier gost3411_2015_512 = new DERObjectIdentifier(KNCA_id + ".3.3");
}
