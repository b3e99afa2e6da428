// Stand-in for the host crypto library's CMSSignedDataGenerator: Bouncy Castle 1.46's generator
// with the GOST digest constants. The GOST OID values are stand-in values.
package kz.gov.pki.kalkan.jce.provider.cms;

import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;

public class CMSSignedDataGenerator extends org.bouncycastle.cms.CMSSignedDataGenerator {
    public static final String DIGEST_GOST34311_95 = KNCAObjectIdentifiers.gost34311_95.getId();
    public static final String DIGEST_GOST3411_GT = KNCAObjectIdentifiers.gost3411_GT.getId();
    public static final String DIGEST_GOST3411_2015_512 = KNCAObjectIdentifiers.gost3411_2015_512.getId();
}
