/*
 * Checks, mostly without a screen, Playlist.isExpandable on resource arrays, Playlist.Builder
 * parsing the bundled feed.xml, and the per-podcast PlaylistManager services driven by LOAD,
 * EXPAND and CANCEL intents. load builds those intents, and results are read back through
 * host.playlistStatus and the app's broadcasts. The manager tests loop over both podcasts on one
 * AppHost and one test.json, each pass starting from the file state the previous one left.
 */
package net.mivorio.dev459376.app639929;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the playlist jobs rest on: expandability, feed parsing, the managers' load ages and cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Package name plus a dot; action, class and extra names are built on it, and cutting the last
     * character gives the bare package for setClassName.
     */
    private static final String PREFIX = "net.mivorio.dev459376.app639929.";

    @Test
    public void expandableOnlyWithFeedEntries() {
        AppHost host = new AppHost();
        // The podcast's track type and file arrays count as expandable; an unrelated array passed
        // as both does not.
        assertTrue(Playlist.isExpandable(host.app, R.array.Podcast25238_track_types, R.array.Podcast25238_track_files));
        assertFalse(Playlist.isExpandable(host.app, R.array.activity_000_classes, R.array.activity_000_classes));
    }

    @Test
    public void feedItemsWithAudioBecomeRemoteEpisodes() throws Exception {
        List<AudioItem> items = new Playlist.Builder("Podcast25238/x", "x")
                .parseFeed(new ByteArrayInputStream(TestServer.resource("feed.xml")));
        // Only the two feed items with audio become episodes, in feed order, so ep2 comes first.
        assertEquals(2, items.size());
        AudioItem first = items.get(0);
        assertEquals("http://podcast25238.example.com/ep2.mp3", first.url);
        assertEquals(AudioItem.Source.REMOTE, first.source);
        assertEquals("Tue, 01 Dec 2026 10:00:00 +0000", first.date);
        assertEquals("Mivorio", first.artist);
        assertEquals("Podcast 25238", first.album);
        // Durations are in seconds: 90 for the first item and 600 for the second.
        assertEquals(90, first.duration);
        assertEquals(600, items.get(1).duration);
        // Colon-separated text adds up to seconds, 1:00:00 giving 3600; text that is not a time
        // gives 0.
        assertEquals(3600, Playlist.Builder.parseDuration("1:00:00"));
        assertEquals(0, Playlist.Builder.parseDuration("an hour"));
    }

    /**
     * Explicit LOAD intent for one podcast's manager carrying the file name and maximum age in
     * milliseconds; the cancel test reuses it with other actions.
     */
    private static Intent load(String id, long maxAge) {
        return new Intent(PREFIX + "Podcast" + id + ".PlaylistManager.action.LOAD")
                .setClassName(PREFIX.substring(0, PREFIX.length() - 1), PREFIX + "Podcast" + id + "_PlaylistManager")
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "test.json")
                .putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void loadStatusFollowsFileAndAge() throws Exception {
        AppHost host = new AppHost();
        for (String id : AppHost.PODCASTS) {
            // Deleting the file first makes this pass's first load find nothing.
            host.app.deleteFile("test.json");
            host.app.startService(load(id, 86400000L));
            host.idle();
            assertEquals(PlaylistStatus.NOT_FOUND, host.playlistStatus(id));
            // The last broadcast sent is the manager's answer to this load.
            Intent broadcast = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
            assertEquals(PREFIX + "Podcast" + id + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", broadcast.getAction());
            assertEquals("NOT_FOUND", broadcast.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));

            new Playlist.Storage(new Playlist.Builder("Podcast" + id + "/p", "p").build()).save(host.app, "test.json");
            // Dates the file 90000000 ms (25 h) back, past the 86400000 ms (24 h) limit, so it
            // loads as stale.
            host.app.getFileStreamPath("test.json").setLastModified(System.currentTimeMillis() - 90000000L);
            host.app.startService(load(id, 86400000L));
            host.idle();
            assertEquals(PlaylistStatus.STALE, host.playlistStatus(id));
            // A maximum age of 0 lets the same 25 h old file count as fresh.
            host.app.startService(load(id, 0));
            host.idle();
            assertEquals(PlaylistStatus.FRESH, host.playlistStatus(id));
            // A modification time an hour in the future also counts as stale under the 24 h limit.
            host.app.getFileStreamPath("test.json").setLastModified(System.currentTimeMillis() + 3600000L);
            host.app.startService(load(id, 86400000L));
            host.idle();
            assertEquals(PlaylistStatus.STALE, host.playlistStatus(id));
        }
    }

    @Test
    public void cancelEndsLaterLoadsAndExpansionsOfThatManager() throws Exception {
        AppHost host = new AppHost();
        for (String id : AppHost.PODCASTS) {
            // Same explicit component as a load, with the action switched to CANCEL.
            Intent cancel = load(id, 0).setAction(PREFIX + "Podcast" + id + ".PlaylistManager.action.CANCEL");
            // The manager instance itself is taken so CANCEL reaches its onStartCommand directly,
            // with start id 1.
            android.app.Service manager = host.service(Class.forName(cancel.getComponent().getClassName())
                    .asSubclass(android.app.Service.class));
            new Playlist.Storage(new Playlist.Builder("Podcast" + id + "/p", "p").build()).save(host.app, "test.json");
            // A first load completes before the cancel is sent.
            host.app.startService(load(id, 0));
            host.idle();
            manager.onStartCommand(cancel, 0, 1);
            // After the cancel, a later load to that manager ends as CANCELLED_LOADING.
            host.app.startService(load(id, 0));
            host.idle();
            assertEquals(PlaylistStatus.CANCELLED_LOADING, host.playlistStatus(id));
            // Counts the broadcasts so far, so the expand below can be shown to add exactly one.
            int sent = shadowOf(host.app).getBroadcastIntents().size();
            host.app.startService(load(id, 0).setAction(PREFIX + "Podcast" + id + ".PlaylistManager.action.EXPAND"));
            host.idle();
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, host.playlistStatus(id));
            assertEquals(sent + 1, shadowOf(host.app).getBroadcastIntents().size());
        }
    }
}
