/*
 * Runs each playback job once for each podcast, 25238 and 25239, because the parameterized runner
 * builds one instance per id returned by podcasts. setUp serves that podcast's feed, builds a
 * fresh AppHost and opens the list screen; tearDown stops the server. Tests act through buttons,
 * context menu groups and option entries, then check AudioService's state, the status text of rows
 * and the broadcasts the service sent, found with lastBroadcast.
 */
package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list screens' playback jobs, each through the screen, AudioService and their intents, for
 * both podcasts. The feed gives rows 0 and 1 (remote episodes), row 2 is the bundled asset and
 * row 3 the live stream; every source plays for 10 s. Context menu groups: 14 stream, 15 play,
 * 16 pause, 17 stop, 18 rewind.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the extra keys in the service's broadcasts; tests append the key, such as STATE,
     * FILE or TRACK_INDEX.
     */
    static final String EXTRA = "net.mivorio.dev459376.app639929.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static List<Object[]> podcasts() {
        // Each array is one constructor argument list, and the name pattern puts the id into the
        // test name, for example Podcast25239.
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
        // The feed is put before the screen starts, so the remote rows 0 and 1 come from it.
        server = new TestServer().serveFeed(podcast);
        host = new AppHost();
        activity = host.start(podcast);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Keeps the last broadcast whose full action matches, so older ones of the same kind are
     * ignored; with none it returns null and the caller's next call on it throws.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().equals("net.mivorio.dev459376.app639929.broadcast." + action)) last = intent;
        }
        return last;
    }

    @Test
    public void transportButtons() throws Exception {
        AudioService service = host.audioService;
        // Play with no row chosen starts row 0, the remote Episode 2, streaming it from its URL.
        host.click(activity, R.id.play);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(DataSource.toDataSource("http://podcast" + podcast + ".example.com/ep2.mp3"),
                shadowOf(service.player).getDataSource());
        assertEquals("Playing", host.status(activity, 0));
        Intent state = lastBroadcast("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
        assertEquals("Episode 2", ((AudioItem) state.getParcelableExtra(EXTRA + "CURRENT_ITEM")).title);
        // After 2000 of playback the last position broadcast reports at least 1000 and names the
        // current track's URL.
        host.play(2000);
        Intent position = lastBroadcast("POSITION_CHANGED");
        assertTrue(position.getIntExtra(EXTRA + "SEEK_POSITION", -1) >= 1000);
        assertEquals("http://podcast" + podcast + ".example.com/ep2.mp3", position.getStringExtra(EXTRA + "FILE"));

        host.click(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", host.status(activity, 0));
        // Next from the paused row 0 moves to row 1 and starts playing it.
        host.click(activity, R.id.next);
        assertEquals(1, service.currentIndex);
        assertTrue(service.isPlaying());
        assertEquals("Playing", host.status(activity, 1));
        host.click(activity, R.id.prev);
        // Prev returns to row 0, read here through the playlist's own index.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        host.click(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNotEquals("Playing", host.status(activity, 0));
    }

    @Test
    public void contextPlayPauseStop() throws Exception {
        AudioService service = host.audioService;
        // Group 15 plays the bundled asset at row 2, so the service is not streaming.
        host.choose(activity, 2, 15);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Playing", host.status(activity, 2));
        host.play(3000);
        host.choose(activity, 2, 16);
        assertEquals("Paused", host.status(activity, 2));
        // Playing again after the pause resumes where it stopped, so the position is at least the
        // 3000 already played.
        host.choose(activity, 2, 15);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 3000);
        // Stop (group 17) puts the playlist into Stopped, and the service then reports position
        // -1.
        host.choose(activity, 2, 17);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().state);
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void contextStream() throws Exception {
        host.choose(activity, 1, 14);
        assertTrue(host.audioService.isPlaying() && host.audioService.isStreaming());
        assertEquals(DataSource.toDataSource("http://podcast" + podcast + ".example.com/ep1.mp3"),
                shadowOf(host.audioService.player).getDataSource());
        // The track change broadcast names row 1 as the new track index.
        assertEquals(1, lastBroadcast("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
    }

    @Test
    public void contextRewind() throws Exception {
        String other = "http://podcast" + podcast + ".example.com/ep1.mp3";
        // Saved progress for row 1's URL, which the rewind of that row later must clear.
        host.cacheService.setProgress(other, 5000);
        host.choose(activity, 2, 15);
        host.play(3000);
        // The asset's progress is keyed by its file name, not by a URL.
        host.cacheService.setProgress("welcome.wav", 3000);
        // Rewinding the playing row (group 18) seeks to 0 and clears its saved progress.
        host.choose(activity, 2, 18);
        assertEquals(0, host.audioService.getPosition());
        assertEquals(0, host.cacheService.getProgress("welcome.wav"));
        // Rewinding a row that is not current clears only its saved progress and leaves the
        // current track playing.
        host.choose(activity, 1, 18);
        assertEquals(0, host.cacheService.getProgress(other));
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void repeat() throws Exception {
        // Starting from OFF, each click of the indicator steps to the next mode, ONE_TRACK,
        // ALL_TRACKS, OFF and round again, so four clicks end on ONE_TRACK.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK}) {
            host.click(activity, R.id.indicator_repeat);
            assertEquals(mode, host.audioService.getPlaylist().repeatMode);
        }
        host.pick(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        // The chosen mode is stored by its enum name under REPEAT_MODE in this preferences file.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("net.mivorio.dev459376.app639929.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void shareAndGotoCurrentTrack() throws Exception {
        // Before anything plays there is no current track, so the goto entry is hidden.
        assertFalse(host.options(activity).findItem(R.id.goto_current_track).isVisible());
        host.choose(activity, 2, 15);
        host.pick(activity, R.id.share);
        // For the asset, the share text is its title followed by its file name.
        assertEquals("Listening to Welcome to Podcast " + podcast + " welcome.wav", host.shared(activity));
        host.pick(activity, R.id.goto_current_track);
        // Goto starts the podcast's episode screen with the current row's index as TRACK_INDEX.
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.mivorio.dev459376.app639929.Podcast" + podcast + "_Episode", episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void optionsStop() throws Exception {
        host.choose(activity, 2, 15);
        host.pick(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.playbackState);
        assertNotEquals("Playing", host.status(activity, 2));
    }

    @Test
    public void errorInStatusLine() throws Exception {
        // The shadow player throws this exception when handed the live stream's data source, so
        // choosing row 3 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://stream" + podcast + ".example.com:8000/live"),
                new IOException("gone"));
        host.choose(activity, 3, 14);
        // The exception's message replaces the track title, and playback ends in Stopped.
        assertEquals("Error: gone", host.text(activity, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.playbackState);
    }
}
