/*
 * Resolves a storage name to a Kalkan Storage and picks a container. For token storages it takes
 * the first slot. For other storages the user picks one of the previously stored keys in a
 * StorageDialog or browses for a file. Stored keys arrive from the getter function as
 * {"keyInfos":[...]}. If the dialog leaves fewer keys, the remaining list is written back through
 * the setter function. Lombok supplies the accessors and equals/hashCode, except getContainers,
 * which is written by hand.
 */
package kz.jalteren.simbase.nca.module.models;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JFrame;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.jalteren.simbase.nca.module.ui.StorageDialog;
import kz.jalteren.simbase.nca.module.ui.files.FileChooserDialog;
import kz.jalteren.simbase.nca.module.utils.BundleLog;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.json.JSONArray;
import org.json.JSONObject;

@Getter
@Setter
@EqualsAndHashCode
public class StorageInfo {
    private String alias;
    private String container;
    private char[] password;
    private KeyStore keyStore;
    private Storage storage;
    /**
     * Filled lazily by getContainers; stays null when the token has no slots or loading fails.
     */
    private List<String> containers;
    /**
     * The same list object is handed to the dialog, so the size check after the dialog sees any
     * removals.
     */
    private LinkedList<KeyData> storedKeys = new LinkedList<>();
    /**
     * True only when the container came from the file chooser rather than from the stored list.
     */
    private boolean newkey;

    public StorageInfo(String storageName, Function<String, String> keyInfoGetterService, Function<String, String> keyInfoSetterService) throws Exception {
        BundleLog.LOG.info("storageName:" + storageName);

        if (storageName == null || storageName.trim().isEmpty())
            throw new Exception("storageName.param.empty");

        storage = Storage.get(storageName);

        if (storage == null) {
            Exception e = new Exception("Unknown storage");
            BundleLog.LOG.error(e.getMessage(), e);

            throw e;
        }

        // The first getContainers call here also fills the cache that the token branch reads
        // below.
        if (storage.isToken() && getContainers() == null) {
            Exception e = new Exception("Empty storage");
            BundleLog.LOG.error(e.getMessage(), e);

            throw e;
        }

        if (!storage.isToken()) {
            fillStoredKeys(keyInfoGetterService);
            // With no stored keys, the file chooser opens directly.
            if(storedKeys.size() > 0) {
                int keyCount = storedKeys.size();
                StorageDialog storageDialog = new StorageDialog(storedKeys);
                storageDialog.setVisible(true);
                if (storageDialog.isOpenfileChooser()) {
                    container = chooseFile();
                    newkey = true;
                } else
                    container = storageDialog.getContainer();
                // keys were removed in the dialog: store the remaining list
                if(storedKeys.size() < keyCount) {
                    JSONArray keyInfos = new JSONArray();
                    for (KeyData key : storedKeys) {
                        keyInfos.put(key.toJSONObject());
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("keyInfos", keyInfos);
                    keyInfoSetterService.apply(jsonObject.toString());
                }
            } else {
                container = chooseFile();
                newkey = true;
            }
            // Null from either dialog aborts construction with a cancel message.
            if (container == null)
                throw new Exception("Отмена операции");
        } else {
            // Only the first slot is used; for slots [a, b] the container is "a".
            container = getContainers().get(0);
        }
    }

    private void fillStoredKeys(Function<String, String> keyInfoGetterService) {
        try {
            // The getter is called with an empty string. A parse error is logged and swallowed,
            // and keys parsed before the failure stay in the list.
            JSONObject jsonObject = new JSONObject(keyInfoGetterService.apply(""));
            JSONArray objects = jsonObject.optJSONArray("keyInfos");
            if (objects != null) {
                for (Object o : objects) {
                    KeyData sk = new KeyData(o.toString());
                    storedKeys.add(sk); }
            }
        } catch (Exception ex) {
            BundleLog.LOG.error(ex.getMessage(), ex);
        }
    }

    public List<String> getContainers() {
        if (containers == null && storage.isToken()) {
            try {
                for (String tName : KeyStoreUtil.loadSlotList(storage)) {
                    // The list is created only on the first slot, so an empty slot list leaves it
                    // null, and the next call tries loading again.
                    if (containers == null)
                        containers = new ArrayList<>();

                    containers.add(tName);
                }
            } catch (Exception e) {
                BundleLog.LOG.error(e.getMessage(), e);
            }
        }

        return containers;
    }

    private String chooseFile() throws Exception {
        // A new JFrame acts only as the owner; the returned path becomes the container.
        FileChooserDialog fileChooserDialog = new FileChooserDialog(new JFrame(), "");
        return fileChooserDialog.getSelectedFilePath();
    }
}
