/*
 * End-to-end tests of createCMSSignatureWithTspFromBase64 against the shared host. They cover
 * attached, detached and co-signed CMS, signing from the saved-key list, a token with configured
 * slots, rejected storage names, the signer dialog's messages and buttons, and a revoked
 * certificate. Tests that change a system property undo it in finally. Several tests go through
 * signFromFile, which first empties the saved-key file.
 */
package kz.jalteren.simbase.nca.module;

import static kz.jalteren.simbase.nca.module.HostHarness.DATA;
import static kz.jalteren.simbase.nca.module.HostHarness.SIGN_P12;
import static kz.jalteren.simbase.nca.module.HostHarness.answer;
import static kz.jalteren.simbase.nca.module.HostHarness.chooseFile;
import static kz.jalteren.simbase.nca.module.HostHarness.click;
import static kz.jalteren.simbase.nca.module.HostHarness.close;
import static kz.jalteren.simbase.nca.module.HostHarness.cms;
import static kz.jalteren.simbase.nca.module.HostHarness.dialog;
import static kz.jalteren.simbase.nca.module.HostHarness.find;
import static kz.jalteren.simbase.nca.module.HostHarness.labels;
import static kz.jalteren.simbase.nca.module.HostHarness.openSigner;
import static kz.jalteren.simbase.nca.module.HostHarness.savedKeys;
import static kz.jalteren.simbase.nca.module.HostHarness.sign;
import static kz.jalteren.simbase.nca.module.HostHarness.signFromFile;
import static kz.jalteren.simbase.nca.module.HostHarness.signed;
import static kz.jalteren.simbase.nca.module.HostHarness.verify;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JTextField;

import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;

import org.json.JSONObject;
import org.junit.Test;

import standin.PkiServers;

public class SigningTest {
    private static final String METHOD = "createCMSSignatureWithTspFromBase64";

    @Test
    public void signsAttachedWithOcspFileNamesAndTimeStampThenSavesTheKey() throws Exception {
        CMSSignedData cms = cms(signFromFile(METHOD, DATA, "true"));
        // Attached: the content inside the CMS is exactly DATA.
        assertArrayEquals(DATA, (byte[]) cms.getSignedContent().getContent());
        SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
        verify(cms, signer);
        assertNotNull(signed(signer, "1.2.840.113549.1.9.16.2.47"));
        assertNotNull(signed(signer, "1.3.6.1.5.5.7.48.1.1"));
        assertEquals("doc.txt", signed(signer, "1.2.840.113549.1.9.77").getAttrValues().getObjectAt(0).toString());
        // Unlike EsedoTest, the time-stamp imprint here uses the signer's own digest algorithm.
        HostHarness.assertTimeStampOverSignature(signer, signer.getDigestAlgOID());
        // A successful sign from a file saves the key under its absolute path.
        assertEquals(SIGN_P12, savedKeys().getJSONObject(0).getString("path"));
    }

    @Test
    public void signsDetachedAndCoSignsAnAttachedCms() throws Exception {
        // "false" gives a CMS without content, so it is wrapped again with DATA before verifying.
        CMSSignedData detached = cms(signFromFile(METHOD, DATA, "false"));
        assertNull(detached.getSignedContent());
        CMSSignedData withData = new CMSSignedData(new CMSProcessableByteArray(DATA), detached.getEncoded());
        verify(withData, (SignerInformation) withData.getSignerInfos().getSigners().iterator().next());

        CMSSignedData first = cms(signFromFile(METHOD, DATA, "true"));
        // Passing an attached CMS as the data adds a second signer over its original content. The
        // result still holds DATA and has 2 signers, both verified.
        CMSSignedData coSigned = cms(signFromFile(METHOD, first.getEncoded(), "true"));
        assertArrayEquals(DATA, (byte[]) coSigned.getSignedContent().getContent());
        assertEquals(2, coSigned.getSignerInfos().size());
        for (Object signer : coSigned.getSignerInfos().getSigners()) {
            verify(coSigned, (SignerInformation) signer);
        }
    }

    @Test
    public void savedKeySignsFromTheListAndIsStoredOnce() throws Exception {
        // This first sign saves the key, so the next request opens the saved-key list.
        cms(signFromFile(METHOD, DATA, "true"));
        Future<String> answer = sign(METHOD, "PKCS12", DATA, "true");
        // "Продолжить" with the saved key skips the file chooser and goes straight to the signer
        // dialog.
        click(dialog("Список ключей"), "Продолжить");
        click(openSigner("123456"), "Подписать");
        cms(answer(answer));

        answer = sign(METHOD, "PKCS12", DATA, "true");
        // Choosing the same file again as a new key must not add a second entry, as the length
        // check of 1 shows.
        click(dialog("Список ключей"), "Выбрать новый ключ");
        chooseFile(SIGN_P12);
        click(openSigner("123456"), "Подписать");
        cms(answer(answer));
        assertEquals(1, savedKeys().length());
    }

    @Test
    public void tokenSignsWithItsFirstSlot() throws Exception {
        // Two p12 files joined by the path separator act as token slots. There is no file chooser
        // step, and the signer dialog shows the first slot, SIGN_P12, as its container.
        System.setProperty("kalkan.token.slots", SIGN_P12 + File.pathSeparator + HostHarness.AUTH_P12);
        try {
            Future<String> answer = sign(METHOD, "AKKaztokenStore", DATA, "true");
            JDialog signer = openSigner("123456");
            assertEquals(SIGN_P12, find(signer, JTextField.class, null).getText());
            click(signer, "Подписать");
            cms(answer(answer));
        } finally {
            // Cleared so that a later token request without slots sees an empty storage, as
            // storageErrorsComeBackAsCode500 expects.
            System.clearProperty("kalkan.token.slots");
        }
    }

    @Test
    public void storageErrorsComeBackAsCode500() throws Exception {
        // A blank name " " counts as empty and "JKS" as unknown; these answers come back without
        // any dialog.
        assertEquals("Error: storageName.param.empty", answer(sign(METHOD, " ", DATA, "true")).getString("message"));
        assertEquals("Error: Unknown storage", answer(sign(METHOD, "JKS", DATA, "true")).getString("message"));
        // With no slots property set, the token storage is empty.
        JSONObject emptyToken = answer(sign(METHOD, "AKKaztokenStore", DATA, "true"));
        assertEquals("500", emptyToken.getString("code"));
        assertEquals("Error: Empty storage", emptyToken.getString("message"));
    }

    /** No key of the asked type and a wrong password are said in the dialog; other keys restart; closing cancels. */
    @Test
    public void signerDialogSaysWhyAndChoosesOtherKeysOrCancels() throws Exception {
        Files.write(HostHarness.keyInfoFile(), "{\"keyInfos\":[]}".getBytes());
        Future<String> answer = sign(METHOD, "PKCS12", DATA, "true");
        // AUTH_P12 holds no key of the requested SIGNATURE type, so the list stays empty and the
        // message shows.
        chooseFile(HostHarness.AUTH_P12);
        JDialog signer = openSigner("123456");
        assertTrue(labels(signer).contains("В хранилище нет ключей нужного типа"));
        // The same request goes back to the file chooser.
        click(signer, "Выбрать другой ключ");
        chooseFile(SIGN_P12);
        // 654321 is not the password, so opening fails.
        signer = openSigner("654321");
        assertTrue(labels(signer).contains("Неверный пароль"));
        // Closing the signer dialog cancels the request. The raw answer is compared whole and has
        // no "Error: " prefix, unlike the cancelled saved-key list in HostTest.
        close(signer);
        assertEquals("{\"code\":\"500\",\"message\":\"Cancel\"}", answer.get());
    }

    @Test
    public void revokedCertificateIsRefused() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(SIGN_P12), "123456".toCharArray());
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate("sign");
        // The serial of the "sign" entry is passed as lowercase hex, the same form SignerDialog
        // shows, through PkiServers.REVOKED_SETTING. Signing must then fail with the revocation
        // message.
        System.setProperty(PkiServers.REVOKED_SETTING, certificate.getSerialNumber().toString(16));
        try {
            JSONObject answer = signFromFile(METHOD, DATA, "true");
            assertEquals("500", answer.getString("code"));
            assertEquals("Error: Ошибка при проверке сертификата по списку отозванных", answer.getString("message"));
        } finally {
            System.clearProperty(PkiServers.REVOKED_SETTING);
        }
    }
}
