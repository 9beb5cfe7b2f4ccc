/*
 * Runs on an AsyncTask worker. doInBackground builds the status-page URL from the stream's scheme,
 * host and port, downloads the page with a browser user agent and timeouts, cuts out the text
 * between the body tags and hands it to parse. The checked failures go through fail, which tells
 * the callback the code at once and returns null, so onPostExecute later hands null to onResult. A
 * parsed status reaches onResult alone. The connection is disconnected in finally on every path
 * through the try.
 */
package com.prirodex.djpongpongfullbassoff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status page, scheme://host:port/7.html of the stream uri, and parses
 * the comma-separated line in its body into a DownloadResult. On failure onStatus gets the stream
 * uri and a code, from the worker thread, and onResult then gets null:
 * -1 the page is not a 7-field status line (or the uri cannot be parsed),
 * -3 the answer is not an HTML page, or it is empty,
 * -2 an I/O error or timeout, which may pass.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, DownloadResult> {

    /**
     * Receives the outcome of one status lookup.
     */
    public interface DownloadCallback {
        /** The parsed status, or null when the lookup failed; called on the UI thread. */
        void onResult(DownloadResult result);

        /** A failed lookup of the stream uri's status page, with its code; called on the worker thread. */
        void onStatus(String uri, int code);
    }

    private static final int STATUS_NOT_STATUS_LINE = -1;
    private static final int STATUS_IO_ERROR = -2;
    private static final int STATUS_NOT_HTML = -3;

    /**
     * Applied to both the connect and the read, so a silent server fails within about ten seconds
     * per phase.
     */
    private static final int TIMEOUT_MS = 10000;
    // SHOUTcast v1 servers answer other clients with the audio stream instead of the page.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    private final DownloadCallback callback;

    public RemoteMetadataTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        String uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            // getInputStream throws IOException for an HTTP error status or a refused connection,
            // which ends in the I/O branch with -2.
            InputStream in = connection.getInputStream();
            String type = connection.getContentType();
            // A response with no Content-Type header counts as not HTML.
            if (type == null || !type.toLowerCase(Locale.US).contains("html")) {
                return fail(uri, STATUS_NOT_HTML);
            }
            String html = readAll(in);
            if (html.trim().length() == 0) {
                return fail(uri, STATUS_NOT_HTML);
            }
            // Tags are found case-insensitively in a lower-cased copy, and the same offsets then
            // cut the original text.
            String lower = html.toLowerCase(Locale.US);
            int start = lower.indexOf("<body");
            // start moves to the '>' that closes the opening body tag, which skips its attributes.
            // Example: "<body bgcolor=x>5,1,..." leaves start on that '>', and the body text
            // begins just after it.
            start = (start >= 0) ? lower.indexOf('>', start) : -1;
            // A missing "<body", its closing '>' or "</body" each leave end at -1, which reports
            // the page as not a status line.
            int end = (start >= 0) ? lower.indexOf("</body", start) : -1;
            if (end < 0) {
                return fail(uri, STATUS_NOT_STATUS_LINE);
            }
            String body = html.substring(start + 1, end).trim();
            if (body.length() == 0) {
                return fail(uri, STATUS_NOT_HTML);
            }
            DownloadResult result = parse(body);
            // A body that parses to no result, such as ordinary HTML text, also reports -1.
            return (result != null) ? result : fail(uri, STATUS_NOT_STATUS_LINE);
        } catch (MalformedURLException e) {
            return fail(uri, STATUS_NOT_STATUS_LINE);
        } catch (IOException e) {
            // Covers timeouts too, since SocketTimeoutException is an IOException.
            return fail(uri, STATUS_IO_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        callback.onResult(result);
    }

    private DownloadResult fail(String uri, int code) {
        // Runs on the worker thread, before onPostExecute delivers the null.
        callback.onStatus(uri, code);
        return null;
    }

    /**
     * Parses "current,status,peak,max,unique,bitrate,title"; the title may hold commas. Returns
     * null when the line has fewer fields or a number does not parse.
     */
    private static DownloadResult parse(String line) {
        // The limit of 7 keeps any further commas inside the last field. Example:
        // "3,1,10,100,2,128,Artist, Title" gives "Artist, Title" as f[6]; a six-field line gives
        // length 6 and null.
        String[] f = line.split(",", 7);
        if (f.length != 7) {
            return null;
        }
        try {
            // The fields go to DownloadResult in the order of the line, each number trimmed so
            // spaces around commas are allowed.
            return new DownloadResult(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                    Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()),
                    Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()), f[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response headers name.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read throws.
            in.close();
        }
    }
}
