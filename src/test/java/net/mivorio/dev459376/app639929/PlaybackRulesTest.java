package net.mivorio.dev459376.app639929;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static net.mivorio.dev459376.app639929.PlaybackTest.choose;
import static net.mivorio.dev459376.app639929.PlaybackTest.click;
import static net.mivorio.dev459376.app639929.PlaybackTest.entries;
import static net.mivorio.dev459376.app639929.PlaybackTest.option;
import static net.mivorio.dev459376.app639929.PlaybackTest.play;
import static net.mivorio.dev459376.app639929.PlaybackTest.shared;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the list screens' playback jobs, on one of the twin screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private static final String FEED = "http://podcast25238.example.com/";
    private TestServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity start(AppHost host, String feed) throws Exception {
        server = PlaybackTest.serve("25238", feed);
        return PlaybackTest.start(host, "25238");
    }

    private static String feed() throws Exception {
        return new String(TestServer.resource("feed.xml"), "UTF-8");
    }

    @Test
    public void endOfTrackFollowsRepeatMode() throws Exception {
        AppHost host = new AppHost();
        Activity activity = start(host, feed());
        AudioService service = host.audioService;
        choose(host, activity, 2, R.string.audio_context_menu_play);
        play(host, 10000);
        assertEquals(3, service.currentIndex);
        assertTrue(service.isPlaying());
        play(host, 10000);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        option(host, activity, R.id.repeat_mode_single);
        choose(host, activity, 3, R.string.audio_context_menu_stream);
        play(host, 10000);
        assertEquals(3, service.currentIndex);
        assertTrue(service.isPlaying());
        option(host, activity, R.id.repeat_mode_all);
        play(host, 10000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /** Without a service the buttons move the list's cursor, which share names (title, artist, album, date). */
    @Test
    public void prevNextWithoutService() throws Exception {
        AppHost host = new AppHost();
        shadowOf(host.app).declareActionUnbindable("net.mivorio.dev459376.app639929.audio.action.START");
        server = PlaybackTest.serve("25238", feed());
        Activity activity = Robolectric.buildActivity(Podcast25238.class).setup().get();
        click(host, activity, R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        click(host, activity, R.id.next);
        option(host, activity, R.id.share);
        String text = shared(activity);
        assertTrue(text, text.startsWith("Listening to Episode 2 (Mivorio, Podcast 25238, ") && text.contains("2026) " + FEED + "ep2.mp3"));
        click(host, activity, R.id.next);
        option(host, activity, R.id.share);
        text = shared(activity);
        assertTrue(text, text.startsWith("Listening to Episode 1 (Podcast 25238, ") && text.endsWith("2026) " + FEED + "ep1.mp3"));
        click(host, activity, R.id.prev);
        click(host, activity, R.id.prev);
        option(host, activity, R.id.share);
        assertTrue(shared(activity).startsWith("Listening to Episode 2 ("));
        option(host, activity, R.id.repeat_mode_all);
        click(host, activity, R.id.prev);
        option(host, activity, R.id.share);
        assertEquals("Listening to Podcast 25238 live http://stream25238.example.com:8000/live", shared(activity));
    }

    @Test
    public void shareWithoutTitleOrItem() throws Exception {
        AppHost host = new AppHost();
        Activity activity = start(host, feed().replace("<title>Episode 1</title>", ""));
        option(host, activity, R.id.share);
        assertEquals("Listening to Mivorio Podcasts", shared(activity));
        choose(host, activity, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to " + FEED + "ep1.mp3", shared(activity));
    }

    @Test
    public void contextMenuByState() throws Exception {
        AppHost host = new AppHost();
        Activity activity = start(host, feed());
        choose(host, activity, 2, R.string.audio_context_menu_play);
        play(host, 2000);
        String current = entries(activity, 2);
        assertTrue(current, current.contains(";Pause;Stop;Rewind;") && !current.contains(";Play;"));
        choose(host, activity, 2, R.string.audio_context_menu_pause);
        current = entries(activity, 2);
        assertTrue(current, current.contains(";Play;Stop;Rewind;") && !current.contains(";Pause;"));
        String other = entries(activity, 1);
        assertTrue(other, other.contains(";Stream;") && !other.contains(";Pause;") && !other.contains(";Stop;"));
    }

    @Test
    public void downloadedEpisodePlaysItsFile() throws Exception {
        AppHost host = new AppHost();
        Activity activity = start(host, feed());
        host.cacheService.setPath(FEED + "ep1.mp3", "/cache/ep1.mp3");
        host.cacheService.setDownloaded(FEED + "ep1.mp3", true);
        choose(host, activity, 1, R.string.audio_context_menu_play);
        assertTrue(host.audioService.isPlayingCached());
        assertEquals(DataSource.toDataSource("/cache/ep1.mp3"), shadowOf(host.audioService.player).getDataSource());
    }
}
