/*
 * Drives createCMSForEsedo through HostHarness with a key chosen from a file. The first test
 * checks the detached CMS, its signed attributes and a GOST 34.311 time stamp. The other two point
 * the OCSP or TSA URL system property at a closed local port: signing must go on without the OCSP
 * attribute, or answer with code 500. Each changed property is restored in finally, because the
 * host is shared across tests.
 */
package kz.jalteren.simbase.nca.module;

import static kz.jalteren.simbase.nca.module.HostHarness.DATA;
import static kz.jalteren.simbase.nca.module.HostHarness.cms;
import static kz.jalteren.simbase.nca.module.HostHarness.signFromFile;
import static kz.jalteren.simbase.nca.module.HostHarness.signed;
import static kz.jalteren.simbase.nca.module.HostHarness.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.tsp.TSPAlgorithms;

import org.json.JSONObject;
import org.junit.Test;

public class EsedoTest {
    private static final String METHOD = "createCMSForEsedo";

    @Test
    public void signsDetachedEsedoWithOcspAndGostTimeStamp() throws Exception {
        // Although "true" is passed as the attached flag, detachedSigner asserts that the CMS
        // holds no content.
        SignerInformation signer = detachedSigner(signFromFile(METHOD, DATA, "true"));
        for (String oid : new String[] {"1.2.840.113549.1.9.4", "1.2.840.113549.1.9.5", "1.2.840.113549.1.9.3", "1.3.6.1.5.5.7.48.1.1"}) {
            assertNotNull(oid, signed(signer, oid));
        }
        assertEquals("doc.txt", signed(signer, "1.2.840.113549.1.9.77").getAttrValues().getObjectAt(0).toString());
        assertEquals("ESEDO", signed(signer, "1.2.840.113549.1.9.13").getAttrValues().getObjectAt(0).toString());
        // The imprint here is GOST 34.311, whereas SigningTest expects the signer's own digest
        // algorithm.
        HostHarness.assertTimeStampOverSignature(signer, TSPAlgorithms.GOST34311);
    }

    @Test
    public void signsWithoutOcspWhileTheResponderIsDown() throws Exception {
        String responder = System.getProperty("kalkan.ocsp.url");
        // Points the responder at port 1 on the loopback address, so the connection is refused
        // rather than answered.
        System.setProperty("kalkan.ocsp.url", "http://127.0.0.1:1/ocsp");
        try {
            assertNull(signed(detachedSigner(signFromFile(METHOD, DATA, "true")), "1.3.6.1.5.5.7.48.1.1"));
        } finally {
            System.setProperty("kalkan.ocsp.url", responder);
        }
    }

    @Test
    public void failedTimeStampRequestComesBackWithItsCode() throws Exception {
        // The host is started before the TSA URL changes, so it starts up with the original value.
        HostHarness.host();
        String tsa = System.getProperty("kalkan.tsa.url");
        System.setProperty("kalkan.tsa.url", "http://127.0.0.1:1/tsa");
        try {
            JSONObject answer = signFromFile(METHOD, DATA, "true");
            assertEquals("500", answer.getString("code"));
            assertEquals("Error: TSP_FAILURE: Ошибка при получении TSP", answer.getString("message"));
        } finally {
            System.setProperty("kalkan.tsa.url", tsa);
        }
    }

    /** The only signer of the detached CMS in the answer, verified against the data. */
    private static SignerInformation detachedSigner(JSONObject answer) throws Exception {
        CMSSignedData cms = cms(answer);
        assertNull(cms.getSignedContent());
        // The detached CMS is rebuilt around DATA so that verify can digest the content.
        CMSSignedData withData = new CMSSignedData(new CMSProcessableByteArray(DATA), cms.getEncoded());
        SignerInformation signer = (SignerInformation) withData.getSignerInfos().getSigners().iterator().next();
        verify(withData, signer);
        return signer;
    }
}
