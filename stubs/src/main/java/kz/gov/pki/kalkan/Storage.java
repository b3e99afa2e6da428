// Stand-in for the host crypto library's Storage: the key storages a request may name.
package kz.gov.pki.kalkan;

public enum Storage {
    PKCS12(false), AKKaztokenStore(true), AKKZIDCardStore(true), AKEToken72KStore(true), AKJaCartaStore(true);

    private final boolean token;

    Storage(boolean token) {
        this.token = token;
    }

    /** The storage of that name, or null when there is none. */
    public static Storage get(String name) {
        for (Storage storage : values()) {
            if (storage.name().equals(name)) {
                return storage;
            }
        }
        return null;
    }

    public boolean isToken() {
        return token;
    }
}
