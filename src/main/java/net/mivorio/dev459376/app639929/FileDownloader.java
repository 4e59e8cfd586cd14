/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * through broadcasts: DOWNLOADING, PROGRESS, ERROR, CANCELLED and DOWNLOADED. onHandleIntent reads
 * the request extras, calls download, then broadcasts the outcome. onStartCommand handles a CANCEL
 * action at once on the main thread by setting the cancel flags that the worker reads. download
 * resolves the target file, holds a Wi-Fi lock, and passes a ProgressListener to
 * DownloadHelper.saveToFile. The cancelled, sourceUri and progressListener fields are the state
 * shared between the main and worker threads.
 */
package net.mivorio.dev459376.app639929;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    private File download(String sourceUrl, String destPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (sourceUrl == null || destPath == null)
            return null;

        File destFile = new File(destPath);
        if (destFile.isDirectory()) {
            String filename = URLUtil.guessFileName(sourceUrl, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destFile = new File(destFile, filename);
        }

        // With overwrite false, an existing file is returned without any network access or
        // DOWNLOADING broadcast, and onHandleIntent still broadcasts DOWNLOADED for it.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        // A full Wi-Fi lock keeps the radio on during the transfer; the finally block below
        // releases it on every exit path.
        WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            try {
                if (wifiLock != null) {
                    // Because the lock is not reference counted, the single release in finally
                    // undoes the acquire.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquire throws, the failure is only logged and the download goes
                        // ahead without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev459376.app639929.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", sourceUrl);
                intent.putExtra("net.mivorio.dev459376.app639929.extra.TO_PATH", destFile.getAbsolutePath());
                sendBroadcast(intent);

                // The listener is stored in the field so that onStartCommand or onDestroy can set
                // its flag from the main thread; the local copy fixes which instance saveToFile
                // gets.
                progressListener = new ProgressListener(sourceUrl);
                ProgressListener listener = progressListener;

                if (sourceUrl == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = DownloadHelper.openConnection(sourceUrl, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // FileNotFoundException is an IOException, so a rejected content type falls
                    // into the catch below and becomes an ERROR broadcast carrying this message,
                    // with null returned.
                    if (unacceptableMimeTypes != null && DownloadHelper.hasContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    DownloadHelper.saveToFile(connection, destFile, listener);
                }
                return destFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(sourceUrl, e.getMessage());
                return null;
            }
        } finally {
            // isHeld covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    /**
     * Set from the main thread by a matching CANCEL or by onDestroy and read by the worker after
     * download returns, hence volatile.
     */
    private volatile boolean cancelled;
    ProgressListener progressListener;

    /**
     * Sends one PROGRESS broadcast per callback; TOTAL_BYTES carries the sum of every value passed
     * to addBytes so far.
     */
    private final class ProgressListener implements DownloadHelper.ProgressCallback {
        private long totalBytes;
        private String uri;
        volatile boolean cancelled;

        ProgressListener(String uri) {
            this.uri = uri;
        }

        /**
         * Returns the cancel flag to saveToFile; once the flag is set, no further PROGRESS
         * broadcasts go out.
         */
        @Override
        public final boolean onProgress(long downloaded) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev459376.app639929.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", uri);
                intent.putExtra("net.mivorio.dev459376.app639929.extra.PROGRESS_BYTES", downloaded);
                intent.putExtra("net.mivorio.dev459376.app639929.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            this.totalBytes += bytes;
        }
    }

    private void broadcastCancelled(String sourceUri) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app639929.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", sourceUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String sourceUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app639929.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", sourceUri);
        intent.putExtra("net.mivorio.dev459376.app639929.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    /**
     * URL of the request being handled, written on the worker thread and compared on the main
     * thread against a CANCEL's FROM_URI.
     */
    private volatile String sourceUri;

    @Override
    public void onDestroy() {
        // Flagging both the service and the current listener lets an in-flight save see the cancel
        // while the service is torn down.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents were already acted on in onStartCommand but still reach this queue, so
        // they are dropped here.
        if ("net.mivorio.dev459376.app639929.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        sourceUri = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
        String destPath = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev459376.app639929.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true; AUTOPLAY, read later, defaults to false and is only passed
        // through in DOWNLOADED.
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev459376.app639929.extra.OVERWRITE", true);

        if (sourceUri == null || destPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File destFile = download(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite);

        // Checked after download returns, so a cancel at any point during the request yields
        // CANCELLED instead of DOWNLOADED, even if the file was written.
        if (cancelled) {
            broadcastCancelled(sourceUri);
            return;
        }

        // A null result means download already broadcast ERROR.
        if (destFile == null) return;

        boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", false);
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev459376.app639929.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", sourceUri);
        broadcast.putExtra("net.mivorio.dev459376.app639929.extra.TO_PATH", destFile.getAbsolutePath());
        broadcast.putExtra("net.mivorio.dev459376.app639929.extra.AUTOPLAY", autoPlay);
        sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev459376.app639929.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("net.mivorio.dev459376.app639929.extra.FROM_URI");
                // A null FROM_URI cancels whatever is running; otherwise it must be non-empty and
                // equal the current sourceUri. An empty string therefore cancels nothing, and "b"
                // cancels nothing while "a" is downloading.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(sourceUri))) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(sourceUri);
                    // stopSelf ends the service, which also runs onDestroy and sets the flags
                    // again.
                    stopSelf();
                }
            }
        }

        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent skips a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
