/*
 * Runs one HTTP download in three steps: openConnection sends the request and rejects any answer
 * that is not 2xx, hasContentType lets the caller check the body's media type, and saveToFile
 * streams the body to a sibling ".part" file and then renames it over the target. The caller holds
 * the connection between the first step and the last. saveToFile disconnects it in its finally
 * block, so a connection serves one download only. Progress and cancellation pass through
 * ProgressCallback, which is polled after every buffer is written.
 */
package net.mivorio.dev459376.app639929;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP download steps for FileDownloader. Failures are thrown as IOException.
 */
final class DownloadHelper {

    /** addBytes is told the length of the body (0 when unknown), onProgress the bytes written so far. */
    interface ProgressCallback {
        /** Returns true to cancel the download. */
        boolean onProgress(long downloaded);

        void addBytes(long bytes);
    }

    /** Connects, and throws for any answer but 2xx. userAgent may be null. */
    static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeoutMillis,
                                            int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (accept != null) connection.setRequestProperty("Accept", accept);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request and blocks until the status line arrives, so both
        // timeouts must be set before this call.
        int code = connection.getResponseCode();
        // Integer division groups codes by class: 204 gives 2 and passes, while 301 gives 3 and
        // 404 gives 4, and both throw.
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        return connection;
    }

    /** True when the response's content type, without its parameters, is one of types. */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) return false;
        // Only the part before the first ";" is kept, and it is lowercased: "Audio/MPEG;
        // charset=x" becomes "audio/mpeg", so types must hold lowercase names to match.
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        return types.contains(type);
    }

    /**
     * Writes the body next to file and moves it into place once complete, so a failed or
     * cancelled download leaves nothing at file. Returns false when cancelled.
     */
    static boolean saveToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        File part = new File(file.getPath() + ".part");
        // This is -1 when there is no Content-Length header, and Math.max turns it into the 0 that
        // means unknown.
        long length = connection.getContentLength();
        callback.addBytes(Math.max(length, 0));
        boolean complete = false;
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Cancellation is polled once per buffer of up to 16384 bytes; returning here
                    // leaves complete false, so the outer finally deletes the part file.
                    if (callback.onProgress(done)) return false;
                }
            } finally {
                out.close();
                in.close();
            }
            // The rename happens only after both streams are closed, so file never holds a partial
            // body.
            if (!part.renameTo(file)) throw new IOException("Unable to write " + file);
            complete = true;
            return true;
        } finally {
            if (!complete) part.delete();
            // Runs on success, cancellation and failure alike, so the connection from
            // openConnection cannot be used after this call.
            connection.disconnect();
        }
    }
}
