/*
 * Static helpers for one long-poll GET. createConnection adds the wait parameter and an optional
 * bearer key. executeRequest turns the status code into a body, an empty string or an exception,
 * and doRequest does both and then disconnects.
 */
package melmelio.ru.voteevent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class LongPollHttpClient {

    public static HttpURLConnection createConnection(String serverUrl, int wait, String key) throws Exception {
        // wait is appended with "?" or "&" as needed, so a URL already ending in "?x=1" gets
        // "&wait=25".
        String urlStr = serverUrl + (serverUrl.contains("?") ? "&" : "?") + "wait=" + wait;
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(10000);
        // The read timeout gives the server five seconds beyond wait, so wait 25 allows 30000 ms;
        // wait 0 sets no read timeout, so the read blocks until the server answers or the
        // connection is disconnected.
        conn.setReadTimeout(wait > 0 ? (wait + 5) * 1000 : 0);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        if (key != null && !key.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + key);
        }
        return conn;
    }

    public static String executeRequest(HttpURLConnection conn) throws Exception {
        int code = conn.getResponseCode();
        if (code == 200) {
            InputStream stream = conn.getInputStream();
            // The \A delimiter makes next() return the whole stream, and an empty body gives "".
            try (Scanner s = new Scanner(stream, "UTF-8").useDelimiter("\\A")) {
                return s.hasNext() ? s.next() : "";
            }
        } else if (code == 204 || code == 304) {
            return "";
        }
        // Any other code throws, with the error body in the message when there is one.
        InputStream errStream = conn.getErrorStream();
        if (errStream != null) {
            try (Scanner s = new Scanner(errStream, "UTF-8").useDelimiter("\\A")) {
                String err = s.hasNext() ? s.next() : "";
                throw new RuntimeException("Server returned " + code + ": " + err);
            }
        }
        throw new RuntimeException("Server returned " + code);
    }

    public static String doRequest(String serverUrl, int wait, String key) throws Exception {
        HttpURLConnection conn = createConnection(serverUrl, wait, key);
        try {
            return executeRequest(conn);
        } finally {
            conn.disconnect();
        }
    }
}
