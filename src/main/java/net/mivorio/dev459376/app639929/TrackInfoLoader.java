/*
 * Fetches and parses a live stream's status page on a background thread. The page address is built
 * from the stream URL's host. The whole body is read into memory, decoded, stripped of markup and
 * split into the seven status fields. Any network or parse failure returns the shared empty info,
 * and the task's callback receives whatever results.
 */
package net.mivorio.dev459376.app639929;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a live stream's status from the SHOUTcast v1 page /7.html on the stream's host, whose body
 * is "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * A page that cannot be fetched or does not read that way gives TrackInfo.empty().
 */
class TrackInfoLoader extends TrackInfoTask<String> {

    interface Listener {
        void onBadHtml(String source, int responseCode);

        void onLoaded(TrackInfo info);
    }

    TrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            // The server sends the stream itself to a player; only a browser gets the page.
            HttpURLConnection connection = DownloadHelper.openConnection(new URL(new URL(urls[0]), "/7.html").toString(),
                    null, "Mozilla/5.0", 30000, 60000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Stops early once cancelled. The partial page is still parsed, but onPostExecute
                // skips the callback for a cancelled task.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    page.write(buffer, 0, count);
                }
                return parse(page.toString("UTF-8"));
            } finally {
                // Disconnects in finally, whether reading succeeded or threw.
                connection.disconnect();
            }
        } catch (IOException e) {
            return TrackInfo.empty();
        }
    }

    /**
     * The page's text without its markup holds seven comma-separated fields; the song title, last,
     * may itself hold commas. Anything else gives TrackInfo.empty().
     */
    static TrackInfo parse(String page) {
        // For example, "12,1,40,100,9,128,Song, Part 2" splits into seven parts, with subtitle
        // "Song, Part 2". The limit of 7 keeps later commas inside the title.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) return TrackInfo.empty();
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
        info.subtitle = fields[6].trim();
        return info;
    }
}
