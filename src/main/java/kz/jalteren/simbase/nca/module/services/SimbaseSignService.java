/*
 * Runs an interactive signing flow and returns its outcome as a JSON string. Both public entry
 * points delegate to sign. It builds a StorageInfo from the two injected functions, shows a
 * SignerDialog, loads the chosen key store through the KalkanCrypt provider, and produces either
 * an ESEDO CAdES or a CAdES passed through applyCAdEST. When the key came from a newly chosen
 * storage, saveKey prepends its certificate summary to the stored list and pushes the whole list
 * back through keyInfoSetterService. Both setters should be called before signing, since each
 * StorageInfo receives whatever functions are held at that moment.
 */
package kz.jalteren.simbase.nca.module.services;

import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.provider.utils.X509Util;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.TSAProfile;
import kz.gov.pki.reference.KNCACertificateType;
import kz.gov.pki.reference.KeyStoreEntry;
import kz.jalteren.simbase.nca.module.models.KeyData;
import kz.jalteren.simbase.nca.module.models.Response;
import kz.jalteren.simbase.nca.module.models.StorageInfo;
import kz.jalteren.simbase.nca.module.ui.SignerDialog;
import kz.jalteren.simbase.nca.module.utils.BundleLog;
import kz.jalteren.simbase.nca.module.utils.BundleProvider;
import kz.jalteren.simbase.nca.module.utils.SimbaseCmsUtil;

import org.json.JSONObject;

public class SimbaseSignService {

    /**
     * Handed unchanged to each StorageInfo built by sign.
     */
    private Function keyInfoService;
    /**
     * Handed to each StorageInfo, and also applied by saveKey to a JSON string of the form
     * {"keyInfos":[...]} holding the full stored-key list, newest first.
     */
    private Function keyInfoSetterService;
    /**
     * Formats certificate validity bounds as day.month.year followed by hour:minute in
     * parentheses, in the JVM default time zone.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy (HH:mm)");

    public void setKeyInfoService(Function keyInfoService) {
        this.keyInfoService = keyInfoService;
    }

    public void setKeyInfoSetterService(Function keyInfoSetterService) {
        this.keyInfoSetterService = keyInfoSetterService;
    }

    /**
     * Uses the non-ESEDO path, so the CMS is built by createCAdES with the caller's attached flag
     * and then passed to applyCAdEST with a default TSAProfile; the returned string is the JSON
     * form of the built Response.
     */
    public String signAndAddTsp(String storageName, String keyTypeValue, String base64Data, String signFileNames, boolean attached) {
        Response.Builder response = sign(storageName, keyTypeValue, base64Data, signFileNames, attached, false);

        return JSONObject.wrap(response.build()).toString();
    }

    /**
     * The same storage and signer dialogs as signAndAddTsp, then a detached ESEDO CAdES with its
     * time-stamp token.
     */
    public String signForEsedo(String storageName, String keyTypeValue, String base64Data, String signFileNames) {
        Response.Builder response = sign(storageName, keyTypeValue, base64Data, signFileNames, false, true);

        return JSONObject.wrap(response.build()).toString();
    }

    /**
     * Returns a builder rather than JSON so a retry can hand back its own result unchanged. Codes
     * are strings: "200" with the Base64 CMS as data, or "500" with "Cancel" or "Error: " plus the
     * exception message.
     */
    private Response.Builder sign(String storageName, String keyTypeValue, String base64Data, String signFileNames, boolean attached, boolean esedo) {
        Response.Builder response = Response.newBuilder();
        try {
            StorageInfo storageInfo = new StorageInfo(storageName, keyInfoService, keyInfoSetterService);
            KNCACertificateType keyType = null;
            // An unknown or null keyTypeValue makes valueOf throw; the exception is swallowed and
            // the dialog receives a null key type.
            try {
                keyType = KNCACertificateType.valueOf(keyTypeValue);
            } catch (Exception e) {
            }
            Map<String, String> titles = new HashMap<>();
            titles.put("title", "Подписать документ Simbase®");
            SignerDialog signerDialog = new SignerDialog(storageInfo, keyType, titles);
            signerDialog.setVisible(true);
            if (signerDialog.getDoSign()) {
                // Container, password and alias are read from storageInfo only after the dialog
                // has closed; a wrong password or unreadable container throws and ends in the
                // "500" error response.
                KeyStore keyStore = KeyStoreUtil.getKeyStore(storageInfo.getStorage(), storageInfo.getContainer(), storageInfo.getPassword(), BundleProvider.KALKANCRYPT.getProvider());
                SigningEntity signingEntity = KeyStoreUtil.getSigningEntityDefaultChained(keyStore, storageInfo.getAlias(), storageInfo.getPassword());
                CMSSignedData cmsSignedData;
                if (esedo) {
                    // Invalid Base64 in base64Data throws IllegalArgumentException here, which the
                    // outer catch turns into an error response.
                    cmsSignedData = SimbaseCmsUtil.createCadesEsedo(signingEntity, Base64.getDecoder().decode(base64Data), signFileNames, BundleProvider.KALKANCRYPT.getProvider());
                } else {
                    cmsSignedData = SimbaseCmsUtil.createCAdES(signingEntity, Base64.getDecoder().decode(base64Data), signFileNames, attached, BundleProvider.KALKANCRYPT.getProvider());
                    cmsSignedData = SimbaseCmsUtil.applyCAdEST(cmsSignedData, signingEntity, new TSAProfile(), BundleProvider.KALKANCRYPT.getProvider());
                }
                response.setCode("200");
                response.setMessage("Ok");
                response.setData(Base64.getEncoder().encodeToString(cmsSignedData.getEncoded()));
                // Only a key picked from a new storage is remembered; any failure inside saveKey
                // is swallowed, so the "200" response stands either way.
                if (storageInfo.isNewkey()) {
                    saveKey(signerDialog.getSelectedItem(), storageInfo);
                }
            } else {
                if (signerDialog.getChooseOtherKeys()) {
                    // Restarts the whole flow with the same arguments and a fresh StorageInfo, and
                    // returns that attempt's builder instead of this one.
                    return sign(storageName, keyTypeValue, base64Data, signFileNames, attached, esedo);
                }
                response.setCode("500");
                response.setMessage("Cancel");
            }
        } catch (Exception e) {
            BundleLog.LOG.error(e.getMessage(), e);
            response.setCode("500");
            response.setMessage("Error: " + e.getMessage());
        }
        return response;
    }

    /**
     * Builds a KeyData summary of the selected entry and skips it when an identical summary is
     * already stored. Otherwise it prepends the summary and sends the whole list to
     * keyInfoSetterService.
     */
    private void saveKey(KeyStoreEntry keyStoreEntry, StorageInfo storageInfo) {
        try {
            LinkedList<KeyData> storedKeys = storageInfo.getStoredKeys();
            KeyData storedKey = new KeyData();
            storedKey.path = storageInfo.getContainer();
            storedKey.serial = keyStoreEntry.getSerialNumber();
            storedKey.issuerdn = keyStoreEntry.getIssuerCn();
            Set certTypes = X509Util.getKNCACertificateType(keyStoreEntry.getX509Certificate());
            // Authentication wins when a certificate carries both types; with neither, usage stays
            // unset.
            if (certTypes.contains(KNCACertificateType.AUTHENTICATION)) {
                storedKey.usage = "Для аутентификации";
            } else if (certTypes.contains(KNCACertificateType.SIGNATURE)) {
                storedKey.usage = "Для подписи";
            }
            storedKey.subjectdn = keyStoreEntry.getSubjectCn();
            // dateFormat is a per-instance SimpleDateFormat, which is not thread-safe, so concurrent
            // calls on one service must not share it.
            storedKey.datefrom = dateFormat.format(keyStoreEntry.getX509Certificate().getNotBefore());
            storedKey.dateto = dateFormat.format(keyStoreEntry.getX509Certificate().getNotAfter());
            boolean save = true;
            // Duplicates are detected by comparing KeyData.toString() output, its JSON form.
            String keyString = storedKey.toString();
            for (KeyData sk : storedKeys) {
                if (sk.toString().equals(keyString)) {
                    save = false;
                    break;
                }
            }
            if (save) {
                // addFirst keeps the newest key at the head, and the JSON list is written in that
                // order.
                storedKeys.addFirst(storedKey);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("keyInfos", storedKeys.stream().map(KeyData::toJSONObject).collect(Collectors.toList()));
                keyInfoSetterService.apply(jsonObject.toString());
            }
        } catch (Exception e) {
        }
    }
}
