// Stand-in for the national CA's OCSP responder and time-stamp server (TSA): one HTTP server on
// 127.0.0.1 with /ocsp and /tsa, signing real answers with the stand-in PKI's keys
// (stubs/pki/make-pki.sh). The OCSP responder answers "revoked" for the serial numbers (hex,
// comma separated) in the setting standin.ocsp.revoked, "good" for any other.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.pkix.checker.KNCAOCSPChecker;
import kz.gov.pki.provider.utils.model.TSAProfile;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public final class PkiServers {
    public static final String REVOKED_SETTING = "standin.ocsp.revoked";

    private static final AtomicLong tsaSerial = new AtomicLong();

    private interface Handler {
        byte[] answer(byte[] request) throws Exception;
    }

    private PkiServers() {
    }

    /** Starts the servers and points the settings kalkan.ocsp.url and kalkan.tsa.url at them. */
    public static HttpServer start() throws Exception {
        KeyStore ocsp = load("ocsp");
        KeyStore tsa = load("tsa");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/ocsp", "application/ocsp-response", request -> ocspAnswer(ocsp, request));
        serve(server, "/tsa", "application/timestamp-reply", request -> tsaAnswer(tsa, request));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(KNCAOCSPChecker.OCSP_URL_SETTING, base + "/ocsp");
        System.setProperty(TSAProfile.TSA_URL_SETTING, base + "/tsa");
        return server;
    }

    private static KeyStore load(String name) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = PkiServers.class.getResourceAsStream(name + ".p12")) {
            keyStore.load(in, "123456".toCharArray());
        }
        return keyStore;
    }

    private static void serve(HttpServer server, String path, String contentType, Handler handler) {
        server.createContext(path, (HttpExchange exchange) -> {
            try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                byte[] answer = handler.answer(in.readAllBytes());
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, answer.length);
                out.write(answer);
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
        });
    }

    private static X509Certificate[] chain(KeyStore keyStore, String alias) throws Exception {
        Certificate[] chain = keyStore.getCertificateChain(alias);
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    private static byte[] ocspAnswer(KeyStore keyStore, byte[] body) throws Exception {
        OCSPReq request = new OCSPReq(body);
        X509Certificate[] chain = chain(keyStore, "ocsp");
        BasicOCSPRespGenerator generator = new BasicOCSPRespGenerator(chain[0].getPublicKey());
        String revoked = "," + System.getProperty(REVOKED_SETTING, "").toLowerCase() + ",";
        for (Req req : request.getRequestList()) {
            boolean isRevoked = revoked.contains("," + req.getCertID().getSerialNumber().toString(16) + ",");
            generator.addResponse(req.getCertID(), isRevoked
                    ? new RevokedStatus(new Date(), CRLReason.keyCompromise) : CertificateStatus.GOOD);
        }
        X509Extension nonce = request.getRequestExtensions() == null ? null
                : request.getRequestExtensions().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
            extensions.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, nonce.getValue().getOctets());
            generator.setResponseExtensions(extensions.generate());
        }
        PrivateKey key = (PrivateKey) keyStore.getKey("ocsp", "123456".toCharArray());
        return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
                generator.generate("SHA256WithRSA", key, new X509Certificate[] {chain[0]}, new Date(),
                        KalkanProvider.PROVIDER_NAME)).getEncoded();
    }

    private static byte[] tsaAnswer(KeyStore keyStore, byte[] body) throws Exception {
        TimeStampRequest request = new TimeStampRequest(body);
        X509Certificate[] chain = chain(keyStore, "tsa");
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
                (PrivateKey) keyStore.getKey("tsa", "123456".toCharArray()), chain[0],
                "2.16.840.1.101.3.4.2.1", "1.2.398.3.3.2.6.1");
        generator.setCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(chain[0])), KalkanProvider.PROVIDER_NAME));
        return new TimeStampResp(new PKIStatusInfo(PKIStatus.GRANTED), generator.generate(request,
                BigInteger.valueOf(tsaSerial.incrementAndGet()), new Date(), KalkanProvider.PROVIDER_NAME)
                .toCMSSignedData().getContentInfo()).getEncoded();
    }
}
