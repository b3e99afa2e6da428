// Stand-in for the host crypto library's KNCAOCSPChecker: asks the OCSP responder at the setting
// kalkan.ocsp.url about a certificate and verifies the answer against the CA certificates given.
package kz.gov.pki.kalkan.pkix.checker;

import java.security.SecureRandom;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;

import standin.Http;

public class KNCAOCSPChecker extends PKIXCertPathChecker {
    public static final String OCSP_URL_SETTING = "kalkan.ocsp.url";

    private final Map<X500Principal, X509Certificate> caCerts;
    private BasicOCSPResp basicOCSPResponse;

    public KNCAOCSPChecker(Map<X500Principal, X509Certificate> caCerts) {
        this.caCerts = caCerts;
    }

    @Override
    public void init(boolean forward) {
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return true;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return null;
    }

    /** Throws KalkanException when the answer does not verify or the certificate is not good. */
    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        X509Certificate certificate = (X509Certificate) cert;
        try {
            CertificateID id = new CertificateID(CertificateID.HASH_SHA1,
                    issuerOf(certificate), certificate.getSerialNumber(), KalkanProvider.PROVIDER_NAME);
            OCSPReqGenerator requestGenerator = new OCSPReqGenerator();
            requestGenerator.addRequest(id);
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
            extensions.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce));
            requestGenerator.setRequestExtensions(extensions.generate());
            OCSPReq request = requestGenerator.generate();

            OCSPResp response = new OCSPResp(Http.post(Http.address(OCSP_URL_SETTING),
                    request.getEncoded(), "application/ocsp-request"));
            if (response.getStatus() != OCSPRespGenerator.SUCCESSFUL) {
                throw new CertPathValidatorException("OCSP responder status " + response.getStatus());
            }
            BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
            X509Certificate responder = basic.getCerts(KalkanProvider.PROVIDER_NAME)[0];
            responder.verify(issuerOf(responder).getPublicKey());
            if (!basic.verify(responder.getPublicKey(), KalkanProvider.PROVIDER_NAME)
                    || !Arrays.equals(basic.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId()),
                            request.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId()))) {
                throw new KalkanException("OCSP response is not verified");
            }
            for (SingleResp single : basic.getResponses()) {
                if (single.getCertID().equals(id)) {
                    if (single.getCertStatus() instanceof RevokedStatus) {
                        throw new KalkanException("Certificate is revoked");
                    } else if (single.getCertStatus() != null) {
                        throw new KalkanException("Certificate status is unknown");
                    }
                    basicOCSPResponse = basic;
                    return;
                }
            }
            throw new KalkanException("OCSP response has no status of the certificate");
        } catch (CertPathValidatorException e) {
            throw e;
        } catch (Exception e) {
            throw new CertPathValidatorException("OCSP request failed: " + e.getMessage(), e);
        }
    }

    public BasicOCSPResp getBasicOCSPResponse() {
        return basicOCSPResponse;
    }

    private X509Certificate issuerOf(X509Certificate certificate) throws KalkanException {
        X509Certificate issuer = caCerts.get(certificate.getIssuerX500Principal());
        if (issuer == null) {
            throw new KalkanException("Unknown issuer " + certificate.getIssuerX500Principal());
        }
        return issuer;
    }
}
