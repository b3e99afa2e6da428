/*
 * Sends raw requests through HostHarness.request and compares the JSON answers. The tests cover a
 * greeting method, the error for an undefined method, and key-info functions registered only after
 * the bundle started. That last test runs in a second framework, which is stopped at the end.
 */
package kz.jalteren.simbase.nca.module;

import static kz.jalteren.simbase.nca.module.HostHarness.answer;
import static kz.jalteren.simbase.nca.module.HostHarness.click;
import static kz.jalteren.simbase.nca.module.HostHarness.close;
import static kz.jalteren.simbase.nca.module.HostHarness.dialog;
import static kz.jalteren.simbase.nca.module.HostHarness.find;
import static kz.jalteren.simbase.nca.module.HostHarness.host;
import static kz.jalteren.simbase.nca.module.HostHarness.request;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

import standin.Host;

public class HostTest {

    @Test
    public void salemAitGreetsTheUserOrSilentBob() throws Exception {
        // Compared as exact strings, so the field order of the answer matters.
        assertEquals("{\"success\":true,\"body\":{\"result\":\"Salem, Aru\"}}",
                request(host(), "salemAit", new JSONObject().put("username", "Aru")).get());
        // Without a username the default greeting comes back; only the result field is checked.
        assertEquals("Salem, Silent Bob", new JSONObject(request(host(), "salemAit", new JSONObject()).get())
                .getJSONObject("body").getString("result"));
    }

    @Test
    public void unknownMethodIsNotDefined() throws Exception {
        assertEquals("{\"success\":false,\"errorCode\":\"method_not_defined\",\"message\":\"Error method sign is not defined\"}",
                request(host(), "sign", new JSONObject()).get());
    }

    /** Key-info functions registered after the bundle started: the saved list shows, a removal is stored. */
    @Test
    public void keyInfoFunctionsRegisteredLaterListSavedKeysAndStoreARemoval() throws Exception {
        Path keyInfo = Files.createTempFile("late-keyinfo", ".json");
        Files.write(keyInfo, ("{\"keyInfos\":[{\"path\":\"" + HostHarness.SIGN_P12 + "\",\"subjectdn\":\"CN=TESTOV TEST\"}]}").getBytes());
        // Starts the shared host first, so that finally can restore the property to its file.
        HostHarness.keyInfoFile();
        Framework framework = Host.startFramework();
        try {
            HostHarness.startBundle(framework);
            // Here the bundle starts before the property is set and the key-info functions are
            // registered, the reverse of HostHarness.host.
            System.setProperty(Host.KEY_INFO_FILE_SETTING, keyInfo.toString());
            Host.registerKeyInfo(framework.getBundleContext());
            Future<String> answer = request(framework.getBundleContext(), "createCMSSignatureWithTspFromBase64",
                    new JSONArray("[\"PKCS12\",\"SIGNATURE\",\"AA==\",\"true\",\"\"]"));
            // The saved entry makes the request open the saved-key list instead of the file
            // chooser.
            JDialog savedKeys = dialog("Список ключей");
            assertEquals(1, find(savedKeys, JList.class, null).getModel().getSize());
            click(savedKeys, "Убрать из списка");
            close(savedKeys);
            // Removing the entry and closing the list cancels the request.
            assertEquals("Error: Отмена операции", answer(answer).getString("message"));
            // The removal is written back to the file as an empty list.
            assertEquals("{\"keyInfos\":[]}", new String(Files.readAllBytes(keyInfo), "UTF-8"));
        } finally {
            System.setProperty(Host.KEY_INFO_FILE_SETTING, HostHarness.keyInfoFile().toString());
            framework.stop();
        }
    }
}
