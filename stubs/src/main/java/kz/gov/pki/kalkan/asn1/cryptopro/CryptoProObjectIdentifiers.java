// Stand-in for the host crypto library's CryptoProObjectIdentifiers: Bouncy Castle 1.46's, with
// GOST R 34.11-94 with GOST 34.310-2004 (a stand-in OID value).
package kz.gov.pki.kalkan.asn1.cryptopro;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface CryptoProObjectIdentifiers extends org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers {
    DERObjectIdentifier gostR3411_94_with_gostR34310_2004 = new DERObjectIdentifier(GOST_id + ".3.100");
}
