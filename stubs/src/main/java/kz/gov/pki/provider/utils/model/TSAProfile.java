// Stand-in for the host helper library's TSAProfile: the time-stamp server's address, from the
// setting kalkan.tsa.url.
package kz.gov.pki.provider.utils.model;

import java.io.IOException;

import standin.Http;

public class TSAProfile {
    public static final String TSA_URL_SETTING = "kalkan.tsa.url";

    public String getTsaUrl() throws IOException {
        return Http.address(TSA_URL_SETTING);
    }
}
