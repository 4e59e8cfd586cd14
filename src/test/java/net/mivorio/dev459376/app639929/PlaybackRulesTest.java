/*
 * Checks finer playback rules on podcast 25238 alone: what follows the end of a track under each
 * repeat mode, how prev, next and share behave when no audio service is bound, the share text when
 * a title or a current item is missing, which context menu entries a row gets by its playback
 * state, and that a downloaded episode plays from its cached path. Every test puts a TestServer
 * into the server field before the screen opens, so tearDown can stop it and clear the proxy
 * properties it set.
 */
package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.view.Menu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the list screens' playback jobs, on one of the twin screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    /**
     * Base of the 25238 episode URLs; share texts and cache keys in these tests append a file name
     * to it.
     */
    private static final String FEED = "http://podcast25238.example.com/";
    private final AppHost host = new AppHost();
    private TestServer server;

    @After
    public void tearDown() {
        // Every test must have assigned server by now, either through start or directly, or this
        // line throws a NullPointerException.
        server.stop();
    }

    private Activity start(String feed) throws Exception {
        // The feed is put first, so it is already answered when host.start opens the screen.
        server = new TestServer().serveFeed("25238", feed);
        return host.start("25238");
    }

    /** The titles of row index's context menu, each followed by ';', after a leading ';'. */
    private String entries(Activity activity, int index) {
        Menu menu = host.contextMenu(activity, index);
        StringBuilder titles = new StringBuilder(";");
        // A menu of Play, Stop and Rewind gives ";Play;Stop;Rewind;", so a check such as
        // contains(";Stop;") matches whole titles only and not a title that merely contains the
        // word.
        for (int i = 0; i < menu.size(); i++) titles.append(menu.getItem(i).getTitle()).append(';');
        return titles.toString();
    }

    @Test
    public void endOfTrackFollowsRepeatMode() throws Exception {
        Activity activity = start(TestServer.feed());
        AudioService service = host.audioService;
        // Group 15 plays row 2, the asset; after 10000 of playback under the default mode the
        // service has moved on to row 3 and is still playing.
        host.choose(activity, 2, 15);
        host.play(10000);
        assertEquals(3, service.currentIndex);
        assertTrue(service.isPlaying());
        // Row 3 is the last row, so with repeat off its end stops playback instead of wrapping to
        // row 0.
        host.play(10000);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        // With repeat single, the stream at row 3 (group 14) is still the current track after
        // 10000 of playback.
        host.pick(activity, R.id.repeat_mode_single);
        host.choose(activity, 3, 14);
        host.play(10000);
        assertEquals(3, service.currentIndex);
        assertTrue(service.isPlaying());
        // With repeat all, the end of the last row wraps to index 0 and playback goes on.
        host.pick(activity, R.id.repeat_mode_all);
        host.play(10000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /** Without a service the buttons move the list's cursor, which share names (title, artist, album, date). */
    @Test
    public void prevNextWithoutService() throws Exception {
        // Declaring the START action unbindable keeps the screen from binding AudioService for the
        // whole test.
        shadowOf(host.app).declareActionUnbindable("net.mivorio.dev459376.app639929.audio.action.START");
        server = new TestServer().serveFeed("25238");
        Activity activity = Robolectric.buildActivity(Podcast25238.class).setup().get();
        host.click(activity, R.id.next);
        // The first press finds no playlist yet and only shows this toast; the second press moves
        // to row 0, Episode 2.
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        host.click(activity, R.id.next);
        host.pick(activity, R.id.share);
        String text = host.shared(activity);
        // Episode 2's text has artist, album and date in parentheses, then its URL.
        assertTrue(text, text.startsWith("Listening to Episode 2 (Mivorio, Podcast 25238, ") && text.contains("2026) " + FEED + "ep2.mp3"));
        host.click(activity, R.id.next);
        host.pick(activity, R.id.share);
        text = host.shared(activity);
        // Episode 1 has no artist, so its parentheses begin with the album.
        assertTrue(text, text.startsWith("Listening to Episode 1 (Podcast 25238, ") && text.endsWith("2026) " + FEED + "ep1.mp3"));
        // From row 1 two prev presses end on Episode 2 at row 0: with repeat off the cursor does
        // not wrap below 0.
        host.click(activity, R.id.prev);
        host.click(activity, R.id.prev);
        host.pick(activity, R.id.share);
        assertTrue(host.shared(activity).startsWith("Listening to Episode 2 ("));
        // With repeat all, prev from row 0 wraps to the last row, the live stream, whose share
        // text has no parentheses.
        host.pick(activity, R.id.repeat_mode_all);
        host.click(activity, R.id.prev);
        host.pick(activity, R.id.share);
        assertEquals("Listening to Podcast 25238 live http://stream25238.example.com:8000/live", host.shared(activity));
    }

    @Test
    public void shareWithoutTitleOrItem() throws Exception {
        // Dropping Episode 1's title tag leaves that feed item with no title.
        Activity activity = start(TestServer.feed().replace("<title>Episode 1</title>", ""));
        host.pick(activity, R.id.share);
        // Nothing is current yet, so the share text uses a fixed name instead of a track.
        assertEquals("Listening to Mivorio Podcasts", host.shared(activity));
        // Streaming the untitled row 1 (group 14) makes the share text fall back to the item's
        // URL.
        host.choose(activity, 1, 4);
        assertEquals("Listening to " + FEED + "ep1.mp3", host.shared(activity));
    }

    @Test
    public void contextMenuByState() throws Exception {
        Activity activity = start(TestServer.feed());
        host.choose(activity, 2, 15);
        // While row 2 plays, its menu offers Pause in place of Play.
        host.play(2000);
        String current = entries(activity, 2);
        assertTrue(current, current.contains(";Pause;Stop;Rewind;") && !current.contains(";Play;"));
        // After group 16 pauses it, the same row offers Play again, still with Stop and Rewind.
        host.choose(activity, 2, 16);
        current = entries(activity, 2);
        assertTrue(current, current.contains(";Play;Stop;Rewind;") && !current.contains(";Pause;"));
        // A row that is not current offers Stream and neither Pause nor Stop.
        String other = entries(activity, 1);
        assertTrue(other, other.contains(";Stream;") && !other.contains(";Pause;") && !other.contains(";Stop;"));
    }

    @Test
    public void downloadedEpisodePlaysItsFile() throws Exception {
        Activity activity = start(TestServer.feed());
        // Giving the episode URL a cache path and marking it downloaded makes group 15 play the
        // local file instead of the URL.
        host.cacheService.setPath(FEED + "ep1.mp3", "/cache/ep1.mp3");
        host.cacheService.setDownloaded(FEED + "ep1.mp3", true);
        host.choose(activity, 1, 15);
        assertTrue(host.audioService.isPlayingCached());
        assertEquals(DataSource.toDataSource("/cache/ep1.mp3"), shadowOf(host.audioService.player).getDataSource());
    }
}
