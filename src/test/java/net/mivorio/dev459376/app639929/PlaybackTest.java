package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list screens' playback jobs, each through the screen, AudioService and their intents, for
 * both podcasts. The feed gives rows 0 and 1 (remote episodes), row 2 is the bundled asset and
 * row 3 the live stream; every source plays for 10 s.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    static final String EXTRA = "net.mivorio.dev459376.app639929.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static List<Object[]> podcasts() {
        return Arrays.asList(new Object[]{"25238"}, new Object[]{"25239"});
    }

    private final String podcast;
    private TestServer server;
    private AppHost host;
    private Activity activity;

    public PlaybackTest(String podcast) {
        this.podcast = podcast;
    }

    @Before
    public void setUp() throws Exception {
        server = serve(podcast, new String(TestServer.resource("feed.xml"), "UTF-8"));
        host = new AppHost();
        activity = start(host, podcast);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static TestServer serve(String podcast, String feed) throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        return new TestServer().put("http://podcast" + podcast + ".example.com/feed.xml", "application/rss+xml",
                feed.replace("25238", podcast));
    }

    static Activity start(AppHost host, String podcast) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName("net.mivorio.dev459376.app639929.Podcast" + podcast).asSubclass(Activity.class)).setup().get();
        host.idle();
        return activity;
    }

    static View row(Activity activity, int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        return recycler.getChildAt(index);
    }

    static String status(Activity activity, int index) {
        return ((TextView) row(activity, index).findViewById(R.id.status_text)).getText().toString();
    }

    static ContextMenuBuilder contextMenu(Activity activity, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        return menu;
    }

    /** The titles of the row's context menu, each followed by ';', after a leading ';'. */
    static String entries(Activity activity, int index) {
        Menu menu = contextMenu(activity, index);
        StringBuilder titles = new StringBuilder(";");
        for (int i = 0; i < menu.size(); i++) titles.append(menu.getItem(i).getTitle()).append(';');
        return titles.toString();
    }

    static void choose(AppHost host, Activity activity, int index, int titleId) throws Exception {
        Menu menu = contextMenu(activity, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(activity.getString(titleId))) {
                activity.onContextItemSelected(menu.getItem(i));
                host.idle();
                return;
            }
        }
        fail("no " + activity.getString(titleId) + " in " + entries(activity, index));
    }

    static Menu options(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static void option(AppHost host, Activity activity, int itemId) throws Exception {
        activity.onOptionsItemSelected(options(activity).findItem(itemId));
        host.idle();
    }

    static void click(AppHost host, Activity activity, int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        host.idle();
    }

    static String shared(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    static void play(AppHost host, long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    static Intent lastBroadcast(AppHost host, String action) {
        Intent last = null;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().equals("net.mivorio.dev459376.app639929.broadcast." + action)) last = intent;
        }
        return last;
    }

    @Test
    public void transportButtons() throws Exception {
        AudioService service = host.audioService;
        click(host, activity, R.id.play);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(DataSource.toDataSource("http://podcast" + podcast + ".example.com/ep2.mp3"),
                shadowOf(service.player).getDataSource());
        assertEquals("Playing", status(activity, 0));
        Intent state = lastBroadcast(host, "STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
        assertEquals("Episode 2", ((AudioItem) state.getParcelableExtra(EXTRA + "CURRENT_ITEM")).title);
        play(host, 2000);
        Intent position = lastBroadcast(host, "POSITION_CHANGED");
        assertTrue(position.getIntExtra(EXTRA + "SEEK_POSITION", -1) >= 1000);
        assertEquals("http://podcast" + podcast + ".example.com/ep2.mp3", position.getStringExtra(EXTRA + "FILE"));

        click(host, activity, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", status(activity, 0));
        click(host, activity, R.id.next);
        assertEquals(1, service.currentIndex);
        assertTrue(service.isPlaying());
        assertEquals("Playing", status(activity, 1));
        click(host, activity, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(host, activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNotEquals("Playing", status(activity, 0));
    }

    @Test
    public void contextPlayPauseStop() throws Exception {
        AudioService service = host.audioService;
        choose(host, activity, 2, R.string.audio_context_menu_play);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Playing", status(activity, 2));
        play(host, 3000);
        choose(host, activity, 2, R.string.audio_context_menu_pause);
        assertEquals("Paused", status(activity, 2));
        choose(host, activity, 2, R.string.audio_context_menu_play);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 3000);
        choose(host, activity, 2, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().state);
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void contextStream() throws Exception {
        choose(host, activity, 1, R.string.audio_context_menu_stream);
        assertTrue(host.audioService.isPlaying() && host.audioService.isStreaming());
        assertEquals(DataSource.toDataSource("http://podcast" + podcast + ".example.com/ep1.mp3"),
                shadowOf(host.audioService.player).getDataSource());
        assertEquals(1, lastBroadcast(host, "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
    }

    @Test
    public void contextRewind() throws Exception {
        String other = "http://podcast" + podcast + ".example.com/ep1.mp3";
        host.cacheService.setProgress(other, 5000);
        choose(host, activity, 2, R.string.audio_context_menu_play);
        play(host, 3000);
        host.cacheService.setProgress("welcome.wav", 3000);
        choose(host, activity, 2, R.string.audio_context_menu_rewind);
        assertEquals(0, host.audioService.getPosition());
        assertEquals(0, host.cacheService.getProgress("welcome.wav"));
        choose(host, activity, 1, R.string.audio_context_menu_rewind);
        assertEquals(0, host.cacheService.getProgress(other));
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void repeat() throws Exception {
        click(host, activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
        option(host, activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("net.mivorio.dev459376.app639929.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void shareAndGotoCurrentTrack() throws Exception {
        assertFalse(options(activity).findItem(R.id.goto_current_track).isVisible());
        choose(host, activity, 2, R.string.audio_context_menu_play);
        option(host, activity, R.id.share);
        assertEquals("Listening to Welcome to Podcast " + podcast + " welcome.wav", shared(activity));
        assertTrue(options(activity).findItem(R.id.goto_current_track).isVisible());
        option(host, activity, R.id.goto_current_track);
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.mivorio.dev459376.app639929.Podcast" + podcast + "_Episode", episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void optionsStop() throws Exception {
        choose(host, activity, 2, R.string.audio_context_menu_play);
        option(host, activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.playbackState);
        assertNotEquals("Playing", status(activity, 2));
    }

    @Test
    public void errorInStatusLine() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://stream" + podcast + ".example.com:8000/live"),
                new IOException("gone"));
        choose(host, activity, 3, R.string.audio_context_menu_stream);
        assertEquals("Error: gone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.playbackState);
    }
}
