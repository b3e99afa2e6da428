// Part of the stand-ins: the one HTTP POST that the OCSP and TSA clients of the stand-in
// libraries send.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Http {
    private Http() {
    }

    /** The address of a service, from the setting (system property) of that name. */
    public static String address(String setting) throws IOException {
        String url = System.getProperty(setting);
        if (url == null) {
            throw new IOException("Setting " + setting + " is not set");
        }
        return url;
    }

    public static byte[] post(String url, byte[] body, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(url + " answered HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
