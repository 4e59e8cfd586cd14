/*
 * Runs the episode screens' jobs once per podcast through the parameterized runner. Each test gets
 * a fresh server serving the feed and a 40000-byte episode 2, and a host with the list screen
 * already started. From there it opens episode screens and drives playback, seeking, download
 * mode, menus and preferences, reading results from the audio service, the cache service and the
 * views. entries() renders menu state as one string and is shared with EpisodeRulesTest.
 */
package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The episode screens' jobs for both podcasts, each opened as the user does: the list screen
 * starts, a row is tapped, and the episode screen starts from the intent the list sent. Row 0 is
 * Episode 2 (a remote episode, served as 40000 bytes of audio), row 2 the bundled asset. Context
 * menu ids: 12 download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind; download, cancel and
 * delete themselves are DownloadTest's.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeTest {
    static final byte[] AUDIO = new byte[40000];

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static List<Object[]> podcasts() {
        // Each array is one constructor argument; the name pattern labels the runs Podcast25238
        // and Podcast25239.
        return Arrays.asList(new Object[]{"25238"}, new Object[]{"25239"});
    }

    private final String podcast;
    private final String url;
    private TestServer server;
    private AppHost host;
    private Activity list;

    public EpisodeTest(String podcast) {
        this.podcast = podcast;
        // Row 0's episode, the only one the server serves audio for.
        url = "http://podcast" + podcast + ".example.com/ep2.mp3";
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer().serveFeed(podcast).put(url, "audio/mpeg", AUDIO);
        host = new AppHost();
        host.online();
        list = host.start(podcast);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The ids of the context menu's entries and the titles of the visible options, e.g. "11 12 14 | Download Share". */
    static String entries(AppHost host, Activity episode) {
        // Context item ids each followed by a space, then a bar, then each visible option title
        // after a space; a hidden option leaves no trace, so state changes show as titles coming
        // and going.
        StringBuilder shown = new StringBuilder();
        Menu menu = host.contextMenu(episode);
        for (int i = 0; i < menu.size(); i++) shown.append(menu.getItem(i).getItemId()).append(' ');
        menu = host.options(episode);
        shown.append('|');
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) shown.append(' ').append(menu.getItem(i).getTitle());
        }
        return shown.toString();
    }

    @Test
    public void rowTapAndGotoCurrentTrackOpenEpisode() throws Exception {
        Activity episode = host.open(list, 0);
        assertEquals("Podcast " + podcast, ((AppCompatActivity) episode).getSupportActionBar().getTitle());
        assertEquals("Episode 2", host.text(episode, R.id.title_text));
        assertEquals("The second episode.", host.text(episode, R.id.description_text));
        assertFalse(host.text(episode, R.id.date_text).isEmpty());
        // 1:30 is what the screen shows before playback; once the player reports its own duration
        // the total becomes 0:10, as seekBarShowsAndSetsPosition checks.
        assertEquals("1:30", host.text(episode, R.id.time_total));
        // Row 0 is track 1 of the 4 rows.
        assertEquals("1 of 4", host.text(episode, R.id.track_text));
        episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(episode.isFinishing());

        // Playing row 2 (15) makes it current, so Go to current track starts an episode screen for
        // it as track 3, with pause showing because it plays.
        host.choose(list, 2, 15);
        host.pick(list, R.id.goto_current_track);
        episode = host.start(shadowOf(list).getNextStartedActivity());
        assertEquals("Welcome to Podcast " + podcast, host.text(episode, R.id.title_text));
        assertEquals("3 of 4", host.text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseBlinkAndTrackChange() throws Exception {
        Activity episode = host.open(list, 0);
        // The default mode streams, so the player's source is the URL itself.
        host.click(episode, R.id.play);
        assertTrue(host.audioService.isPlaying() && host.audioService.isStreaming());
        assertEquals(DataSource.toDataSource(url), shadowOf(host.audioService.player).getDataSource());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", host.text(episode, R.id.status_text));

        host.click(episode, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals("Paused", host.text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        View time = episode.findViewById(R.id.time_current);
        // While paused, the current time blinks: invisible after 500 ms, visible again after
        // another 500.
        host.play(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.play(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        host.play(500);
        // A click on the button area resumes playback, and the time then stays visible.
        host.click(episode, R.id.buttons);
        assertTrue(host.audioService.isPlaying());
        host.play(1000);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next is pressed on the list screen, and the open episode screen follows to Episode 1,
        // track 2.
        host.click(list, R.id.next);
        assertEquals("Episode 1", host.text(episode, R.id.title_text));
        assertEquals("2 of 4", host.text(episode, R.id.track_text));
    }

    @Test
    public void opensWithoutTrackIndexAndPlaysBeforeCacheServiceBinds() throws Exception {
        // Started by class name with no extras, the screen must build its menu and handle a
        // DELETED broadcast without a track index.
        String name = "net.mivorio.dev459376.app639929.Podcast" + podcast + "_Episode";
        Activity episode = host.start(new Intent().setClassName(host.app, name));
        host.options(episode);
        host.app.sendBroadcast(new Intent("net.mivorio.dev459376.app639929.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", url));
        host.idle();

        // With AudioCacheService unbindable, playing the bundled asset must still work.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
        episode = host.open(list, 2);
        host.click(episode, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Welcome to Podcast " + podcast, host.audioService.getTrackTitle());
    }

    @Test
    public void seekBarShowsAndSetsPosition() throws Exception {
        Activity episode = host.open(list, 0);
        host.click(episode, R.id.play);
        // After 2500 ms the time shows 0:02 (truncated); the total and the bar's maximum come from
        // the player's 10000 ms.
        host.play(2500);
        assertEquals("0:02", host.text(episode, R.id.time_current));
        assertEquals("0:10", host.text(episode, R.id.time_total));
        SeekBar bar = episode.findViewById(R.id.seekbar);
        assertEquals(10000, bar.getMax());
        // fromUser is true, so the change seeks the player and stores the position in the cache as
        // 6000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        host.idle();
        assertEquals(6000, host.audioService.getPosition());
        assertEquals("0:06", host.text(episode, R.id.time_current));
        assertEquals(6000, host.cacheService.getProgress(url));
    }

    @Test
    public void downloadModeDownloadsThenPlays() throws Exception {
        // commit() writes the preference before the screen opens, so play fetches the whole file
        // first and then plays it from the cache.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity episode = host.open(list, 0);
        host.click(episode, R.id.play);
        String file = host.cacheService.getFilePath(url);
        assertEquals(AUDIO.length, new File(file).length());
        assertTrue(host.audioService.isPlaying() && host.audioService.isPlayingCached());
        assertEquals(DataSource.toDataSource(file), shadowOf(host.audioService.player).getDataSource());
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void optionsMenuEntries() throws Exception {
        // Row 2 plays first so that row 0's screen offers Go to current track.
        host.choose(list, 2, 15);
        Activity episode = host.open(list, 0);
        assertEquals("11 12 14 | Go to current track Download Share Rewind Stop Preferences", entries(host, episode));
        host.pick(episode, R.id.share);
        String shared = host.shared(episode);
        // The text opens with the episode and podcast and ends with the episode URL.
        assertTrue(shared, shared.startsWith("Listening to Episode 2 (Mivorio, Podcast " + podcast + ", "));
        assertTrue(shared, shared.endsWith(") " + url));

        // On the episode screen the option switches the same screen to the playing track rather
        // than starting a new one.
        host.pick(episode, R.id.goto_current_track);
        assertEquals("Welcome to Podcast " + podcast, host.text(episode, R.id.title_text));
        host.play(3000);
        // After 3 seconds of play, rewind must bring the position and the shown time back to zero.
        host.pick(episode, R.id.rewind);
        assertEquals(0, host.audioService.getPosition());
        assertEquals("0:00", host.text(episode, R.id.time_current));
        host.pick(episode, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.playbackState);
    }

    @Test
    public void contextMenuEntries() throws Exception {
        Activity episode = host.open(list, 0);
        host.choose(episode, 14);
        assertTrue(host.audioService.isPlaying() && host.audioService.isStreaming());
        host.play(2000);
        host.choose(episode, 16);
        assertTrue(host.audioService.isPaused());
        host.choose(episode, 18);
        assertEquals(0, host.audioService.getPosition());
        host.choose(episode, 17);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.playbackState);

        // After group 12 the download is done, so play (15) and delete (19) replace the download
        // and stream entries.
        host.choose(episode, 12);
        assertTrue(host.cacheService.isCached(url));
        assertEquals("15 19 | Delete download Share Rewind Stop Preferences", entries(host, episode));
        host.choose(episode, 15);
        assertTrue(host.audioService.isPlaying() && host.audioService.isPlayingCached());
    }

    @Test
    public void preferencesSetDefaultPlayMode() throws Exception {
        // The list screen's preferences entry must start PodcastPreferences; it is then opened
        // from the episode screen.
        host.pick(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        Activity episode = host.open(list, 0);
        host.pick(episode, R.id.preferences);
        AppCompatActivity preferences = (AppCompatActivity) host.start(shadowOf(episode).getNextStartedActivity());
        assertEquals("Preferences", preferences.getSupportActionBar().getTitle());
        assertTrue((preferences.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(preferences));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        Preference mode = fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary());
        RecyclerView rows = fragment.getListView();
        // Measuring and laying out the RecyclerView creates its child rows, so row 0 can be
        // clicked.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list preference's dialog is found by the tag the support preference library gives
        // it.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) preferences.getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG")).getDialog();
        // Position 1 is "Download then play"; the summary and getDefaultPlayMode must both follow
        // it.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download then play", mode.getSummary());
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));
        preferences.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(preferences.isFinishing());
    }
}
