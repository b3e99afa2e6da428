// Stand-in for the host helper library's KeyStoreUtil. Key containers are PKCS#12 files; a
// token is a device, so its slots are the .p12 paths that the setting kalkan.token.slots names
// (separated as in a class path).
package kz.gov.pki.provider.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.model.SigningEntity;

public final class KeyStoreUtil {
    public static final String TOKEN_SLOTS_SETTING = "kalkan.token.slots";

    private KeyStoreUtil() {
    }

    public static List<String> loadSlotList(Storage storage) {
        String slots = System.getProperty(TOKEN_SLOTS_SETTING, "");
        return slots.isEmpty() ? Collections.emptyList() : Arrays.asList(slots.split(File.pathSeparator));
    }

    public static KeyStore getKeyStore(Storage storage, String container, char[] password, Provider provider)
            throws ProviderUtilException {
        try (InputStream in = new FileInputStream(container)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            return keyStore;
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_LOADING_FAILURE, e);
        }
    }

    public static SigningEntity getSigningEntityDefaultChained(KeyStore keyStore, String alias, char[] password)
            throws Exception {
        return new SigningEntity((PrivateKey) keyStore.getKey(alias, password),
                Arrays.asList(keyStore.getCertificateChain(alias)));
    }
}
