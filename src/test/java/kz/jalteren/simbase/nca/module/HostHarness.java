/*
 * Static helpers shared by the test classes. host starts one OSGi framework per JVM on first use,
 * and every later call returns the same context, with the saved-key list kept in a temporary file.
 * request runs Host.process on a new thread and returns a Future, because the call blocks while
 * the bundle's modal dialogs are open. Meanwhile the test thread finds those dialogs by title and
 * drives them on the Swing event thread. A typical signing test calls sign, chooseFile, openSigner
 * and click, then answer.
 */
package kz.jalteren.simbase.nca.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.tsp.TimeStampToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import standin.Host;

/**
 * Starts the host stand-in with the packaged bundle, sends it requests and drives the dialogs
 * that they open through their Swing components.
 */
final class HostHarness {
    static final String SIGNER_TITLE = "Подписать документ Simbase®";
    /**
     * Absolute paths, so a path the bundle saves can be compared with these strings.
     */
    static final String SIGN_P12 = new File("stubs/pki/sign.p12").getAbsolutePath();
    static final String AUTH_P12 = new File("stubs/pki/auth.p12").getAbsolutePath();
    static final byte[] DATA = "Salem, alem!".getBytes();

    private static Path keyInfoFile;
    private static BundleContext context;

    private HostHarness() {
    }

    /** The host as its launcher starts it: key-info functions first, then the bundle. */
    static synchronized BundleContext host() throws Exception {
        // Together, synchronized and the null check make the first caller start the framework and
        // all others reuse it. The property is set before registerKeyInfo so that the host uses
        // the temporary file.
        if (context == null) {
            keyInfoFile = Files.createTempFile("keyinfo", ".json");
            System.setProperty(Host.KEY_INFO_FILE_SETTING, keyInfoFile.toString());
            Framework framework = Host.startFramework();
            // Key-info functions are registered before the bundle starts; HostTest checks the
            // reverse order in a framework of its own.
            Host.registerKeyInfo(framework.getBundleContext());
            startBundle(framework);
            context = framework.getBundleContext();
        }
        return context;
    }

    static void startBundle(Framework framework) throws Exception {
        // The bundle.jar system property must name the packaged jar, which is installed and
        // started at once.
        framework.getBundleContext().installBundle(new File(System.getProperty("bundle.jar")).toURI().toString()).start();
    }

    static Path keyInfoFile() throws Exception {
        host();
        return keyInfoFile;
    }

    static JSONArray savedKeys() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(keyInfoFile()), "UTF-8")).getJSONArray("keyInfos");
    }

    static Future<String> request(BundleContext context, String method, Object args) {
        String line = new JSONObject().put("module", "kz.Jalteren.SimBASEModule").put("method", method)
                .put("args", args).toString();
        // Host.process runs on its own thread because it returns only after the dialogs it opens
        // are closed; the caller gets the answer through the Future.
        FutureTask<String> answer = new FutureTask<>(() -> Host.process(context, line));
        new Thread(answer).start();
        return answer;
    }

    /** A signing request: args [storageName, keyType, base64Data, attached, fileNames]. */
    static Future<String> sign(String method, String storage, byte[] data, String attached) throws Exception {
        // keyType is always "SIGNATURE" and the file name always "doc.txt", which both test
        // classes assert among the signed attributes.
        return request(host(), method, new JSONArray(Arrays.asList(storage, "SIGNATURE",
                Base64.getEncoder().encodeToString(data), attached, "doc.txt")));
    }

    static JSONObject answer(Future<String> answer) throws Exception {
        // Waits at most 60 seconds, then throws TimeoutException instead of hanging the test.
        return new JSONObject(answer.get(60, TimeUnit.SECONDS));
    }

    /** With no saved keys: the file chooser, then the signer dialog with the right password. */
    static JSONObject signFromFile(String method, byte[] data, String attached) throws Exception {
        // The file is emptied first, so the request goes to the file chooser rather than to a list
        // of saved keys.
        Files.write(keyInfoFile(), "{\"keyInfos\":[]}".getBytes());
        Future<String> answer = sign(method, "PKCS12", data, attached);
        chooseFile(SIGN_P12);
        click(openSigner("123456"), "Подписать");
        return answer(answer);
    }

    static JDialog dialog(String title) throws InterruptedException {
        // Polls up to 300 times at 100 ms, about 30 seconds, before failing. isShowing skips
        // hidden or disposed windows, so an earlier dialog with the same title is not matched
        // again.
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog " + title);
    }

    /**
     * Searches depth-first and returns the first match in component order, or null. A non-null
     * text is compared through an AbstractButton cast, so type must then be a button class; with
     * null text, any instance of type matches.
     */
    static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> labels(Container container) {
        List<String> texts = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel) {
                texts.add(((JLabel) component).getText());
            } else if (component instanceof Container) {
                texts.addAll(labels((Container) component));
            }
        }
        return texts;
    }

    static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    static void click(JDialog dialog, String button) throws Exception {
        AbstractButton found = find(dialog, AbstractButton.class, button);
        // doClick runs the button's listeners at once on the event thread, so the click's effects
        // are complete when this returns.
        onEdt(found::doClick);
    }

    static void close(JDialog dialog) throws Exception {
        // Sends the same event as the title-bar close button, which SignerDialog routes through
        // closeDialog.
        onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
    }

    static void chooseFile(String path) throws Exception {
        JFileChooser chooser = find(dialog("Выберите файл ключа *.p12"), JFileChooser.class, null);
        onEdt(() -> {
            chooser.setSelectedFile(new File(path));
            chooser.approveSelection();
        });
    }

    /** The signer dialog after its password is typed and "Открыть" pressed. */
    static JDialog openSigner(String password) throws Exception {
        JDialog signer = dialog(SIGNER_TITLE);
        JPasswordField field = find(signer, JPasswordField.class, null);
        // The text is set on the event thread before "Открыть" is clicked. That click runs
        // loadKeys synchronously, so the list is already filled when this returns.
        onEdt(() -> field.setText(password));
        click(signer, "Открыть");
        return signer;
    }

    static CMSSignedData cms(JSONObject answer) throws Exception {
        // The whole answer is the assertion message, so a failed request shows its code and text.
        assertEquals(answer.toString(), "200", answer.getString("code"));
        return new CMSSignedData(Base64.getDecoder().decode(answer.getString("responseObject")));
    }

    /** Verifies the signer with its certificate from the CMS. */
    static void verify(CMSSignedData cms, SignerInformation signer) throws Exception {
        // Picks the first certificate in the CMS that matches the signer's SID, read through the
        // KALKAN provider.
        Collection<?> certificates = cms.getCertificatesAndCRLs("Collection", "KALKAN").getCertificates(signer.getSID());
        assertTrue(signer.verify((X509Certificate) certificates.iterator().next(), "KALKAN"));
    }

    static Attribute signed(SignerInformation signer, String oid) {
        // Returns null when the signer has no such signed attribute; the tests use this to check
        // that an attribute is absent.
        return signer.getSignedAttributes().get(new DERObjectIdentifier(oid));
    }

    /** Checks that the signer's time-stamp token is over its signature value, digested with digestOid. */
    static void assertTimeStampOverSignature(SignerInformation signer, String digestOid) throws Exception {
        // The token is the first value of this unsigned attribute, read again as CMS signed data.
        Attribute attribute = signer.getUnsignedAttributes().get(new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14"));
        TimeStampToken token = new TimeStampToken(new CMSSignedData(
                attribute.getAttrValues().getObjectAt(0).getDERObject().getEncoded()));
        assertEquals(digestOid, token.getTimeStampInfo().getMessageImprintAlgOID());
        // The imprint must equal the digest of the signer's signature bytes, not of the data.
        assertTrue(Arrays.equals(MessageDigest.getInstance(digestOid, "KALKAN").digest(signer.getSignature()),
                token.getTimeStampInfo().getMessageImprintDigest()));
    }
}
