/*
 * Checks the track-info dialog on both podcasts: the live stream's status page, a missing or
 * garbled status page, cancelling the load's progress dialog, and the asset's and remote episodes'
 * own metadata. setUp serves both feeds from one TestServer, and each start builds a new AppHost
 * and screen. Fields are read from the latest dialog with shown, which gives null for a hidden
 * view, and host.idle lets the pending load finish. statusPageRules calls TrackInfoLoader.parse
 * alone on the comma list of a status page.
 */
package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static net.mivorio.dev459376.app639929.AppHost.PODCASTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The track-info entry of both list screens; rows: 0, 1 remote episodes, 2 the asset, 3 the stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog's texts join their lines with the platform's line separator.
     */
    private static final String BR = System.getProperty("line.separator");
    private TestServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        for (String podcast : PODCASTS) server.serveFeed(podcast);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity start(String podcast) throws Exception {
        host = new AppHost();
        return host.start(podcast);
    }

    /** Long-presses the row and picks the track-info entry (group 6) of its context menu. */
    private void pickTrackInfo(Activity activity, int index) {
        MenuItem item = host.entry(activity, index, 6);
        // The track-info entry's item id is the row index.
        assertEquals(index, item.getItemId());
        activity.onContextItemSelected(item);
    }

    /** The text of a field of the info dialog, or null when it is hidden. */
    private static String shown(int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void streamShowsItsStatusPage() throws Exception {
        for (String podcast : PODCASTS) {
            // The body lists current, status, peak, max and unique listeners, bitrate and then the
            // song, as statusPageRules checks field by field.
            server.put("http://stream" + podcast + ".example.com:8000/7.html", "text/html",
                    "<html><body>5,1,9,100,4,128,Artist - Song</body></html>");
            Activity activity = start(podcast);
            pickTrackInfo(activity, 3);
            host.idle();
            // The song follows the stream title after a blank line.
            assertEquals("Podcast " + podcast + " live" + BR + BR + "Artist - Song", shown(R.id.title_text));
            // Listeners read current of unique: 5 of 4 here, from the first and fifth values.
            assertEquals("Status: online" + BR + "Listeners: 5 of 4" + BR + "Peak listeners: 9" + BR
                    + "Max listeners: 100" + BR + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
            assertEquals("The Podcast " + podcast + " live stream.", shown(R.id.description_text));
            // The stream has no artist, so that field is hidden.
            assertNull(shown(R.id.artist_text));
        }
    }

    @Test
    public void badStatusPageGivesEmptyInfoAndIsNotFetchedAgain() throws Exception {
        // 25238's page is missing (404), 25239's is garbled.
        server.put("http://stream25239.example.com:8000/7.html", "text/html", "<html><body>Busy</body></html>");
        for (String podcast : PODCASTS) {
            Activity activity = start(podcast);
            pickTrackInfo(activity, 3);
            host.idle();
            assertEquals("Podcast " + podcast + " live", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
            assertEquals("The Podcast " + podcast + " live stream.", shown(R.id.description_text));
            int requests = server.requests;
            // A second pick of the same row sends no request, so the failed result is kept rather
            // than fetched again.
            pickTrackInfo(activity, 3);
            host.idle();
            assertEquals(requests, server.requests);
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoad() throws Exception {
        for (String podcast : PODCASTS) {
            Activity activity = start(podcast);
            int requests = server.requests;
            pickTrackInfo(activity, 3);
            Dialog progress = ShadowDialog.getLatestDialog();
            // Cancelling before host.idle means the page is never requested and no result dialog
            // replaces the progress dialog.
            progress.cancel();
            host.idle();
            assertEquals(requests, server.requests);
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void assetShowsItsOwnMetadata() throws Exception {
        // The shadow keys a descriptor by its identity; the asset's offset names it here instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String podcast : PODCASTS) {
            Activity activity = start(podcast);
            AssetFileDescriptor file = activity.getAssets().openFd("Podcast" + podcast + "/welcome.wav");
            // Builds the key the retriever sees for the asset: its descriptor, offset and length,
            // named through the transform above.
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Welcome");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
            pickTrackInfo(activity, 2);
            host.idle();
            assertEquals("Welcome to Podcast " + podcast + BR + BR + "Welcome", shown(R.id.title_text));
            // The bitrate is the fifth line of the info text, 128000 b/s shown as 128 kbps.
            assertEquals("Bitrate: 128 kbps", shown(R.id.shoutcast_text).split(BR)[4]);
            assertEquals("A short welcome recording bundled with the app.", shown(R.id.description_text));
        }
    }

    @Test
    public void remoteEpisodeShowsItsOwnMetadataIfAny() throws Exception {
        for (String podcast : PODCASTS) {
            ShadowMediaMetadataRetriever.addMetadata("http://podcast" + podcast + ".example.com/ep2.mp3",
                    MediaMetadataRetriever.METADATA_KEY_TITLE, "Part two");
            // Robolectric prepares a managed dialog only when it creates it: one screen per row.
            pickTrackInfo(start(podcast), 0);
            host.idle();
            // The file's own title shows under the feed title; row 1 has none, so only its feed
            // title shows and the info field is hidden.
            assertEquals("Episode 2" + BR + BR + "Part two", shown(R.id.title_text));
            assertEquals("The second episode.", shown(R.id.description_text));
            pickTrackInfo(start(podcast), 1);
            host.idle();
            assertEquals("Episode 1", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
        }
    }

    @Test
    public void statusPageRules() {
        // Markup before the body is ignored, entities in the song are decoded, and commas after
        // the sixth field stay part of the song.
        TrackInfo info = TrackInfoLoader.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>5,1,9,100,4,128,Tom &amp; Jerry, live</body></html>");
        assertEquals("5 1 9 100 4 128 Tom & Jerry, live", info.currentListeners + " " + info.onlineStatus + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getSubtitle());
        // A source that is not connected: offline, no song.
        info = TrackInfoLoader.parse("<body>0,0,3,32,0,0,</body>");
        assertEquals("0 ", info.onlineStatus + " " + info.getSubtitle());
        // Empty text, a page with no numbers, fewer than seven fields and a non-numeric field all
        // give the same shared empty info instance.
        for (String garbled : new String[]{"", "Busy", "1,1,1,32,1,128", "1,one,1,32,1,128,Song"}) {
            assertSame(garbled, TrackInfo.empty(), TrackInfoLoader.parse(garbled));
        }
    }
}
