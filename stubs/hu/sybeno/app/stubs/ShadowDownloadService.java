// Stand-in for the device's download service, which Robolectric leaves out: each queued request's
// http URL is fetched, written to the request's destination in two steps half a second apart, with
// bytes so far and total size reported, then marked successful (failed when the fetch fails) and
// announced with ACTION_DOWNLOAD_COMPLETE, all on the main looper.
package hu.sybeno.app.stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@Implements(DownloadManager.class)
public class ShadowDownloadService extends ShadowDownloadManager {

    /**
     * This delay is fixed: progress comes in two timed halves, not as bytes arrive from the server
     * as on a device.
     */
    private static final long STEP_MILLIS = 500;

    @Override
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest download = Shadow.extract(request);
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(() -> {
            byte[] body;
            try {
                HttpURLConnection connection =
                    (HttpURLConnection) new URL(download.getUri().toString()).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    body = in.readAllBytes();
                }
                write(download, body, 0, body.length / 2, false);
            } catch (IOException e) {
                finish(download, DownloadManager.STATUS_FAILED);
                return;
            }
            // The total size is set only after the whole body is read, not from the response
            // headers before the transfer starts.
            download.setTotalSize(body.length);
            download.setStatus(DownloadManager.STATUS_RUNNING);
            main.postDelayed(() -> {
                try {
                    write(download, body, body.length / 2, body.length, true);
                    finish(download, DownloadManager.STATUS_SUCCESSFUL);
                } catch (IOException e) {
                    finish(download, DownloadManager.STATUS_FAILED);
                }
            }, STEP_MILLIS);
        }, STEP_MILLIS);
        return id;
    }

    private static void write(ShadowRequest download, byte[] body, int from, int to, boolean append)
            throws IOException {
        try (FileOutputStream out = new FileOutputStream(download.getDestination().getPath(), append)) {
            out.write(body, from, to - from);
        }
        download.setBytesSoFar(to);
    }

    private static void finish(ShadowRequest download, int status) {
        download.setStatus(status);
        RuntimeEnvironment.getApplication().sendBroadcast(
            new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.getId()));
    }
}
