/*
 * Sends a single HTTP request and answers the response body as text. The request is built in a
 * fixed order: timeouts and method first, then the body if there is one. The status is checked
 * before any of the response is read.
 */
package network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Talks to the collector over HttpURLConnection, within a timeout. */
public class NetworkClient {
    /**
     * Used for both connecting and reading; 0 means no limit.
     */
    private volatile int timeoutMs = 15_000;

    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /** Answers the response body; throws on a connection failure or a status other than 2xx. */
    public String request(String method, String url, byte[] body, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod(method);
            // With a null body nothing is written and no Content-Type is set, as for a GET.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Integer division keeps only the status class: 204 gives 2 and passes, while 301
            // gives 3 and 404 gives 4, and both throw.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read answers -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // The bytes are decoded as UTF-8 whatever charset the response declares.
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }
}
