/*
 * Each start intent becomes a Request appended to the main-thread requests list and run on a
 * single worker thread. The worker then posts finished back to the main thread, which removes the
 * request and may stop the service. A CANCEL works on the list directly: a queued request is
 * removed and reported at once, while a running one has its connection broken and reports
 * CANCELLED from the worker. The started and cancelled flags, guarded by the Request's lock,
 * decide which side sends that broadcast, so each request gets one terminal broadcast.
 */
package com.prirodex.djpongpongfullbassoff;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time in the order received, on a worker thread.
 * The data goes to a temporary file beside TO_PATH that is renamed to it only when complete, so
 * an existing TO_PATH always means a whole file. Redirects are followed, http and https alike.
 *
 * Broadcasts (FileDownloader.broadcast.*, each carrying all the request's extras): DOWNLOADING
 * once the transfer begins, PROGRESS (long PROGRESS_BYTES and TOTAL_BYTES, 0 when unknown) at most
 * twice a second, then exactly one of DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). A
 * response whose Content-Type is listed in UNACCEPTABLE_MIME_TYPES is an ERROR.
 *
 * The CANCEL action is handled at once, not behind the running download: it cancels every
 * request for FROM_URI made no later than its TIMESTAMP, queued or running. Each cancelled
 * request gets its CANCELLED broadcast; a uri with nothing pending gets none.
 */
public class FileDownloader extends Service
{
    private static final String ACTION_CANCEL = "com.prirodex.djpongpongfullbassoff.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.prirodex.djpongpongfullbassoff.FileDownloader.broadcast.";
    private static final String EXTRA = "com.prirodex.djpongpongfullbassoff.extra.";

    /**
     * After five followed redirects, the next redirect response is returned as is and fails as a
     * non-2xx HTTP code.
     */
    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** One download request; started and cancelled are guarded by the request itself. */
    private static final class Request
    {
        final Intent intent;
        final String uri;
        final long timestamp;
        /**
         * started tells cancel whether the worker has taken the request, and cancelled is checked
         * by the worker between reads.
         */
        private boolean started;
        private boolean cancelled;
        /**
         * The connection currently open, so cancel can break a transfer waiting on the network.
         */
        private HttpURLConnection connection;

        Request(Intent intent)
        {
            this.intent = intent;
            this.uri = intent.getStringExtra(EXTRA + "FROM_URI");
            this.timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        }

        /** Called by the worker; false when the request was cancelled while queued. */
        synchronized boolean begin()
        {
            // This is checked under the same lock as cancel, so either the request is skipped here
            // or it is marked started before cancel reads started.
            if (cancelled)
                return false;
            started = true;
            return true;
        }

        /**
         * Marks the request cancelled and breaks a running transfer. Returns true when it had
         * not started, so the caller reports the CANCELLED itself.
         */
        synchronized boolean cancel()
        {
            cancelled = true;
            if (connection != null)
                connection.disconnect();
            return !started;
        }

        synchronized boolean isCancelled()
        {
            return cancelled;
        }

        synchronized void setConnection(HttpURLConnection connection)
        {
            this.connection = connection;
            // A connection opened after cancel is disconnected right away, so a cancel during
            // connect still stops the transfer.
            if (cancelled && connection != null)
                connection.disconnect();
        }
    }

    /**
     * There is one thread, so requests download strictly in arrival order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Requests not finished yet; touched on the main thread only. */
    private final List<Request> requests = new ArrayList<>();
    /**
     * The newest startId; stopSelf with it stops the service only if no later start has arrived.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Without TIMESTAMP the limit is Long.MAX_VALUE, so every request for the uri is
            // cancelled.
            cancel(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        } else if (intent != null) {
            // The request is listed before it is queued, so a CANCEL arriving right after can find
            // it.
            final Request request = new Request(intent);
            requests.add(request);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    if (request.begin())
                        download(request);
                    // finished is posted even for a skipped request; cancel has already removed
                    // it, so the remove does nothing.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finished(request);
                        }
                    });
                }
            });
        }
        // Called after every command, so a CANCEL that leaves nothing pending also stops the
        // service.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // shutdownNow interrupts the worker, and queued requests are not run.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void cancel(String uri, long timestamp)
    {
        if (uri == null)
            return;
        // Iterates a copy because matching queued requests are removed from requests inside the
        // loop.
        for (Request request : new ArrayList<>(requests)) {
            // Example: with requests at timestamps 100 and 300, a CANCEL with TIMESTAMP 200
            // cancels only the first.
            if (uri.equals(request.uri) && request.timestamp <= timestamp) {
                // A running request returns false here, and its worker reports CANCELLED.
                if (request.cancel()) {
                    // queued: the worker will skip it, so it is finished here
                    requests.remove(request);
                    broadcast(request, "CANCELLED", null);
                }
            }
        }
    }

    private void finished(Request request)
    {
        requests.remove(request);
        stopIfIdle();
    }

    private void stopIfIdle()
    {
        if (requests.isEmpty())
            stopSelf(lastStartId);
    }

    // runs on the worker thread and sends the request's one terminal broadcast
    private void download(Request request)
    {
        Intent intent = request.intent;
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        ArrayList<String> unacceptable =
                intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

        File target = new File(toPath);
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = open(request, accept);
            int code = connection.getResponseCode();
            // Any code outside 200 to 299 fails with detail such as "HTTP 404" and removes a
            // leftover .part file.
            if (code < 200 || code >= 300) {
                finishFailed(request, temp, "HTTP " + code);
                return;
            }

            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                // Parameters and case are stripped, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg" before it is compared with each listed type lowercased.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String bad : unacceptable) {
                    if (type.equals(bad.toLowerCase(Locale.US))) {
                        finishFailed(request, temp, type);
                        return;
                    }
                }
            }

            // getContentLength gives -1 when the length is unknown, which becomes 0.
            long total = Math.max(connection.getContentLength(), 0);
            broadcast(request, "DOWNLOADING", null);

            File parent = target.getParentFile();
            // Missing directories are created; if that fails, FileOutputStream throws an
            // IOException, which the catch reports.
            if (parent != null)
                parent.mkdirs();

            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                // Cancellation is tested before each read; a cancel that disconnects during a read
                // can make it throw instead, and the catch handles that.
                while (!request.isCancelled() && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends PROGRESS.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        broadcastProgress(request, done, total);
                    }
                }
            } finally {
                // Both streams are closed even when a read or write throws.
                out.close();
                in.close();
            }

            if (request.isCancelled()) {
                temp.delete();
                broadcast(request, "CANCELLED", null);
                return;
            }
            // The final count is sent after the loop because the throttle may have skipped the
            // last chunks.
            broadcastProgress(request, done, total);

            // The old target is removed so the rename puts the new file in its place; a failed
            // rename reports ERROR with the target path.
            if (target.exists())
                target.delete();
            if (!temp.renameTo(target)) {
                finishFailed(request, temp, toPath);
                return;
            }
            broadcast(request, "DOWNLOADED", null);
        } catch (IOException e) {
            // A cancel disconnects the connection, so the connect or read it interrupts throws
            // here and is reported as CANCELLED, not ERROR.
            if (request.isCancelled()) {
                temp.delete();
                broadcast(request, "CANCELLED", null);
            } else {
                finishFailed(request, temp, e.toString());
            }
        } finally {
            // Closes whichever connection open returned, including one whose code was not 2xx.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Connects to the request's uri and follows up to MAX_REDIRECTS redirects itself, since
     * HttpURLConnection does not follow one from http to https or back.
     */
    private static HttpURLConnection open(Request request, String accept) throws IOException
    {
        URL url = new URL(request.uri);
        for (int i = 0; ; ++i) {
            // Each hop's connection is handed to the request, so a cancel breaks the current hop.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            request.setConnection(connection);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);

            // Example: a 302 to "/file" resolves against the current url and the loop goes on;
            // with i at 5 the redirect response itself is returned.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            boolean redirect = code == HttpURLConnection.HTTP_MOVED_PERM ||
                    code == HttpURLConnection.HTTP_MOVED_TEMP ||
                    code == HttpURLConnection.HTTP_SEE_OTHER ||
                    code == 307 || code == 308;
            if (!redirect || location == null || i >= MAX_REDIRECTS)
                return connection;

            // The redirect hop is closed before the next one is opened.
            connection.disconnect();
            url = new URL(url, location);
        }
    }

    private void finishFailed(Request request, File temp, String detail)
    {
        temp.delete();
        // The .part file is deleted first, so a failure leaves no partial data behind.
        broadcast(request, "ERROR", getString(R.string.download_failed, detail));
    }

    private void broadcastProgress(Request request, long done, long total)
    {
        Intent intent = result(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Request request, String name, String errorMessage)
    {
        Intent intent = result(request, name);
        if (errorMessage != null)
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // a broadcast carrying all the request's extras
    private static Intent result(Request request, String name)
    {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, FROM_URI and TIMESTAMP among them, are copied so receivers can
        // tell which request a broadcast belongs to.
        if (request.intent.getExtras() != null)
            intent.putExtras(request.intent.getExtras());
        return intent;
    }
}
