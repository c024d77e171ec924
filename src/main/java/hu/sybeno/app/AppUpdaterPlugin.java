/*
 * Downloads an update package through the system DownloadManager and, once it completes, hands it
 * to the package installer if its package name and signatures match the running app.
 * downloadAndInstall enqueues the download, registers a completion receiver and starts a
 * main-looper poller, then resolves at once. The outcome reaches JavaScript only as
 * downloadProgress, downloadComplete or downloadError events. downloadId and the receiver and
 * poller fields are shared between calls, so a new call takes over the id both of them use.
 */
package hu.sybeno.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.Arrays;

@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

    private static final String FILE_NAME = "sybeno-update.apk";
    private BroadcastReceiver completeReceiver;
    private android.os.Handler progressHandler;
    private Runnable progressRunnable;
    private long downloadId = -1;

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("Hiányzó URL.");
            return;
        }

        Context context = getContext();
        DownloadManager manager = (DownloadManager)
            context.getSystemService(Context.DOWNLOAD_SERVICE);

        if (manager == null) {
            call.reject("A letöltéskezelő nem érhető el.");
            return;
        }

        // Töröld az előző update fájlt ha létezik
        File downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadsDir != null) {
            File existing = new File(downloadsDir, FILE_NAME);
            // Removes a package left by an earlier run, since the completion handler and
            // openInstaller both read the file back by FILE_NAME.
            if (existing.exists()) existing.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("SybeNo frissítés");
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, FILE_NAME);
        request.setMimeType("application/vnd.android.package-archive");

        // The returned id is what completion broadcasts carry in EXTRA_DOWNLOAD_ID, and what the
        // poller queries by.
        downloadId = manager.enqueue(request);

        // A receiver left from an earlier call would also match the new id, so it is removed.
        if (completeReceiver != null) {
            try { context.unregisterReceiver(completeReceiver); } catch (IllegalArgumentException ignored) {}
        }

        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completion broadcasts arrive for any download, so ids other than the current one
                // are ignored and the receiver stays registered.
                if (id != downloadId) return;

                // Polling stops before the status is checked, so it ends on both success and
                // failure.
                stopProgressPolling();

                try { ctx.unregisterReceiver(this); } catch (IllegalArgumentException ignored) {}
                completeReceiver = null;

                DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
                Cursor cursor = manager.query(query);
                boolean success = false;
                if (cursor != null) {
                    // An empty cursor or any status other than STATUS_SUCCESSFUL leaves success
                    // false, which ends in downloadError.
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_STATUS));
                        success = (status == DownloadManager.STATUS_SUCCESSFUL);
                    }
                    cursor.close();
                }

                if (success) {
                    File apkFile = new File(
                        ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        FILE_NAME
                    );
                    // A completed download is still refused unless the file is a package for this
                    // app signed with the same certificates.
                    success = matchesInstalledApp(ctx, apkFile);
                }

                if (success) {
                    openInstaller(ctx);
                } else {
                    JSObject ret = new JSObject();
                    ret.put("error", "A letöltés sikertelen volt.");
                    notifyListeners("downloadError", ret);
                }
            }
        };

        ContextCompat.registerReceiver(context, completeReceiver,
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED);

        startProgressPolling(manager);

        call.resolve();
    }

    private void startProgressPolling(DownloadManager manager) {
        // Runs on the main looper and reschedules itself every 400 ms until stopProgressPolling
        // removes it or a later call's poller replaces it.
        progressHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // A poller replaced by a later call sees a different progressRunnable and returns
                // without rescheduling, so only the newest poller keeps running.
                if (this != progressRunnable) return;
                Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        if (total > 0) {
                            // Multiplying before dividing keeps whole percents exact: 512000 of
                            // 2048000 bytes gives 51200000 / 2048000 = 25. While total is not
                            // positive nothing is sent, which also avoids dividing by zero.
                            int percent = (int) (downloaded * 100 / total);
                            JSObject ret = new JSObject();
                            ret.put("percent", percent);
                            notifyListeners("downloadProgress", ret);
                        }
                    }
                    cursor.close();
                }
                progressHandler.postDelayed(this, 400);
            }
        };
        progressHandler.post(progressRunnable);
    }

    @SuppressWarnings("deprecation")
    private static boolean matchesInstalledApp(Context context, File apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(
            apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(
                context.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                && installed.signatures != null
                && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void stopProgressPolling() {
        if (progressHandler != null && progressRunnable != null) {
            // Removes only the current runnable from the current handler; one posted on an earlier
            // handler stops itself through the identity check in run.
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    private void openInstaller(Context context) {
        File apkFile = new File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            FILE_NAME
        );

        // The authority is the package name plus ".fileprovider" and must match a declared
        // FileProvider, otherwise getUriForFile throws IllegalArgumentException.
        Uri apkUri = FileProvider.getUriForFile(
            context,
            context.getPackageName() + ".fileprovider",
            apkFile
        );

        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; FLAG_ACTIVITY_NEW_TASK is needed
        // because the context handed in by the receiver may not be an Activity.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(install);

        // Sent after the installer activity is started, so it marks the handoff, not a finished
        // installation.
        notifyListeners("downloadComplete", new JSObject());
    }
}
