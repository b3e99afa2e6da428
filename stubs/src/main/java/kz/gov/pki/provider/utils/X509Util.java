// Stand-in for the host helper library's X509Util.
package kz.gov.pki.provider.utils;

import java.io.InputStream;
import java.net.URL;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.Set;

import kz.gov.pki.reference.KNCACertificateType;

public final class X509Util {
    private X509Util() {
    }

    public static X509Certificate loadX509Certificate(URL url, Provider provider) throws Exception {
        try (InputStream in = url.openStream()) {
            return (X509Certificate) CertificateFactory.getInstance("X.509", provider).generateCertificate(in);
        }
    }

    /** Key usage nonRepudiation makes a signing certificate, else digitalSignature one for authentication. */
    public static Set<KNCACertificateType> getKNCACertificateType(X509Certificate certificate) {
        boolean[] keyUsage = certificate.getKeyUsage();
        Set<KNCACertificateType> types = EnumSet.noneOf(KNCACertificateType.class);
        if (keyUsage != null && keyUsage[1]) {
            types.add(KNCACertificateType.SIGNATURE);
        } else if (keyUsage != null && keyUsage[0]) {
            types.add(KNCACertificateType.AUTHENTICATION);
        }
        return types;
    }
}
