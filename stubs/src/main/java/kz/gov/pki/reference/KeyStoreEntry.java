// Stand-in for the host helper library's KeyStoreEntry: a key of a container as a dialog lists it.
package kz.gov.pki.reference;

import java.security.cert.X509Certificate;

public class KeyStoreEntry {
    private final String subjectCn;
    private final String issuerCn;
    private final String serialNumber;
    private final X509Certificate x509Certificate;

    public KeyStoreEntry(String subjectCn, String issuerCn, String serialNumber, X509Certificate x509Certificate) {
        this.subjectCn = subjectCn;
        this.issuerCn = issuerCn;
        this.serialNumber = serialNumber;
        this.x509Certificate = x509Certificate;
    }

    public String getSubjectCn() {
        return subjectCn;
    }

    public String getIssuerCn() {
        return issuerCn;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }
}
