/*
 * Checks the list screens for both podcasts: the title, the rows built from the feed, saving the
 * playlist on stop, loading a fresh saved playlist without asking the server, fetching the feed
 * again for a stale one, and the refresh spinner. Both feeds are served before any screen starts.
 * rows() reads the visible titles through the host, and playlistFile() names the saved file each
 * screen reads and writes.
 */
package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static net.mivorio.dev459376.app639929.AppHost.PODCASTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The list screens' start, rows, playlist loading and refresh, for both podcasts. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    private TestServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        for (String id : PODCASTS) server.serveFeed(id);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> rows(Activity activity) {
        List<String> titles = new ArrayList<String>();
        // Reads rows until host.row returns null, using the list's size as the next index.
        for (View row; (row = host.row(activity, titles.size())) != null; ) {
            titles.add(((TextView) row.findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    private static File playlistFile(android.content.Context activity, String id) {
        // For example, "Podcast25238_playlist.json" in the app's files folder.
        return activity.getFileStreamPath("Podcast" + id + "_playlist.json");
    }

    @Test
    public void startShowsTitleAndFeedEpisodesThenSavesOnStop() throws Exception {
        for (String id : PODCASTS) {
            Activity activity = host.start(id);
            assertEquals("Podcast " + id, ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            assertEquals("[Episode 2, Episode 1, Welcome to Podcast " + id + ", Podcast " + id + " live]",
                    rows(activity).toString());
            assertNotNull(host.option(activity, R.id.refresh));
            File saved = playlistFile(activity, id);
            // Deleted first, so its presence after stop proves the stop wrote it.
            saved.delete();
            host.controller.pause().stop();
            host.idle();
            assertEquals(true, saved.exists());
        }
    }

    @Test
    public void longPressTitlesContextMenuWithTheEpisode() throws Exception {
        assertEquals("Episode 1", host.contextMenu(host.start("25238"), 1).getHeaderTitle());
    }

    @Test
    public void freshSavedPlaylistIsLoadedAndStaleOneExpandedAgain() throws Exception {
        for (String id : PODCASTS) {
            // A one-item playlist saved under the screen's file name; its single row and zero
            // requests show it was loaded from the file instead of the feed.
            Playlist saved = new Playlist.Builder("Podcast" + id + "/podcast_playlist_639929_459376_" + id, "Saved")
                    .withArrays(new String[]{"welcome.wav"}, new String[]{"Saved episode"}, new String[]{""},
                            new String[]{"asset"}).build();
            new Playlist.Storage(saved).save(host.app, "Podcast" + id + "_playlist.json");
            server.requests = 0;
            assertEquals("[Saved episode]", rows(host.start(id)).toString());
            assertEquals(0, server.requests);

            // Backdating the file by two days (2 × 86400000 ms) makes it stale, so the feed is
            // fetched again and Episode 2 comes back as row 0.
            playlistFile(host.app, id).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
            assertEquals("Episode 2", rows(host.start(id)).get(0));
        }
    }

    @Test
    public void refreshShowsSpinnerUntilExpandedOrFailed() throws Exception {
        for (String id : PODCASTS) {
            Activity activity = host.start(id);
            // The changed feed is served before refresh, so the new title proves the list was
            // rebuilt.
            server.serveFeed(id, TestServer.feed().replace("Episode 1", "Episode One"));
            MenuItem refresh = host.option(activity, R.id.refresh);
            activity.onOptionsItemSelected(refresh);
            // The spinner is the refresh item's action view while the fetch runs; idling finishes
            // it and clears the view.
            assertNotNull(refresh.getActionView());
            host.idle();
            assertNull(refresh.getActionView());
            assertEquals("Episode One", rows(activity).get(1));

            // A null text/html body makes the refresh fail: the status becomes ERROR_EXPANDING,
            // the spinner still goes, and the old rows stay.
            server.put("http://podcast" + id + ".example.com/feed.xml", "text/html", (byte[]) null);
            activity.onOptionsItemSelected(refresh);
            host.idle();
            assertNull(refresh.getActionView());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, host.playlistStatus(id));
            assertEquals("Episode One", rows(activity).get(1));
        }
    }
}
