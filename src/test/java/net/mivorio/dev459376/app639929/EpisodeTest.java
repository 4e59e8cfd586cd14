package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static net.mivorio.dev459376.app639929.PlaybackTest.click;
import static net.mivorio.dev459376.app639929.PlaybackTest.option;
import static net.mivorio.dev459376.app639929.PlaybackTest.options;
import static net.mivorio.dev459376.app639929.PlaybackTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The episode screens' jobs for both podcasts, each opened as the user does: the list screen
 * starts, a row is tapped, and the episode screen starts from the intent the list sent. Row 0 is
 * Episode 2 (a remote episode, served as 40000 bytes of audio), row 2 the bundled asset.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeTest {
    static final byte[] AUDIO = new byte[40000];

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static List<Object[]> podcasts() {
        return Arrays.asList(new Object[]{"25238"}, new Object[]{"25239"});
    }

    private final String podcast;
    private final String url;
    private TestServer server;
    private AppHost host;
    private Activity list;

    public EpisodeTest(String podcast) {
        this.podcast = podcast;
        url = "http://podcast" + podcast + ".example.com/ep2.mp3";
    }

    @Before
    public void setUp() throws Exception {
        server = PlaybackTest.serve(podcast, new String(TestServer.resource("feed.xml"), "UTF-8")).put(url, "audio/mpeg", AUDIO);
        host = new AppHost();
        online(host);
        list = PlaybackTest.start(host, podcast);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Mounted external storage and a connected network, which downloads need. */
    static void online(AppHost host) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Taps the list's row and starts the episode screen from the intent the list sent. */
    static Activity open(AppHost host, Activity list, int index) throws Exception {
        PlaybackTest.row(list, index).performClick();
        host.idle();
        return start(host, shadowOf(list).getNextStartedActivity());
    }

    static Activity start(AppHost host, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        host.idle();
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The context menu of the play/pause area, as a long press builds it. */
    static Menu contextMenu(Activity episode) {
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.findViewById(R.id.buttons).createContextMenu(menu);
        return menu;
    }

    /** The ids of the context menu's entries and the titles of the visible options, e.g. "11 12 14 | Download Share". */
    static String entries(Activity episode) {
        StringBuilder shown = new StringBuilder();
        Menu menu = contextMenu(episode);
        for (int i = 0; i < menu.size(); i++) shown.append(menu.getItem(i).getItemId()).append(' ');
        menu = options(episode);
        shown.append('|');
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) shown.append(' ').append(menu.getItem(i).getTitle());
        }
        return shown.toString();
    }

    /** Selects the options entry, which must be shown. */
    static void pick(Activity episode, int id) {
        MenuItem item = options(episode).findItem(id);
        assertTrue(item.getTitle() + " shown", item.isVisible());
        episode.onOptionsItemSelected(item);
    }

    static void choose(AppHost host, Activity episode, int id) throws Exception {
        assertTrue(episode.onContextItemSelected(contextMenu(episode).findItem(id)));
        host.idle();
    }

    @Test
    public void rowTapAndGotoCurrentTrackOpenEpisode() throws Exception {
        Activity episode = open(host, list, 0);
        assertEquals("Podcast " + podcast, ((AppCompatActivity) episode).getSupportActionBar().getTitle());
        assertEquals("Episode 2", text(episode, R.id.title_text));
        assertEquals("The second episode.", text(episode, R.id.description_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("1:30", text(episode, R.id.time_total));
        assertEquals("1 of 4", text(episode, R.id.track_text));
        episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(episode.isFinishing());

        PlaybackTest.choose(host, list, 2, R.string.audio_context_menu_play);
        option(host, list, R.id.goto_current_track);
        episode = start(host, shadowOf(list).getNextStartedActivity());
        assertEquals("Welcome to Podcast " + podcast, text(episode, R.id.title_text));
        assertEquals("3 of 4", text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseBlinkAndTrackChange() throws Exception {
        Activity episode = open(host, list, 0);
        click(host, episode, R.id.play);
        assertTrue(host.audioService.isPlaying() && host.audioService.isStreaming());
        assertEquals(DataSource.toDataSource(url), shadowOf(host.audioService.player).getDataSource());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(episode, R.id.status_text));

        click(host, episode, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        View time = episode.findViewById(R.id.time_current);
        play(host, 500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        play(host, 500);
        assertEquals(View.VISIBLE, time.getVisibility());
        play(host, 500);
        click(host, episode, R.id.buttons);
        assertTrue(host.audioService.isPlaying());
        play(host, 1000);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(host, list, R.id.next);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertEquals("2 of 4", text(episode, R.id.track_text));
    }

    @Test
    public void seekBarShowsAndSetsPosition() throws Exception {
        Activity episode = open(host, list, 0);
        click(host, episode, R.id.play);
        play(host, 2500);
        assertEquals("0:02", text(episode, R.id.time_current));
        assertEquals("0:10", text(episode, R.id.time_total));
        SeekBar bar = episode.findViewById(R.id.seekbar);
        assertEquals(10000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        host.idle();
        assertEquals(6000, host.audioService.getPosition());
        assertEquals("0:06", text(episode, R.id.time_current));
        assertEquals(6000, host.cacheService.getProgress(url));
    }

    @Test
    public void downloadModeDownloadsThenPlays() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity episode = open(host, list, 0);
        click(host, episode, R.id.play);
        String file = host.cacheService.getFilePath(url);
        assertEquals(AUDIO.length, new File(file).length());
        assertTrue(host.audioService.isPlaying() && host.audioService.isPlayingCached());
        assertEquals(DataSource.toDataSource(file), shadowOf(host.audioService.player).getDataSource());
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void optionsMenuEntries() throws Exception {
        PlaybackTest.choose(host, list, 2, R.string.audio_context_menu_play);
        Activity episode = open(host, list, 0);
        assertEquals("11 12 14 | Go to current track Download Share Rewind Stop Preferences", entries(episode));
        pick(episode, R.id.download);
        host.idle();
        assertTrue(new File(host.cacheService.getFilePath(url)).exists());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        pick(episode, R.id.delete);
        host.idle();
        assertFalse(new File(host.cacheService.getFilePath(url)).exists());
        assertEquals("Deleted", text(episode, R.id.status_text));

        host.cacheService.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
        pick(episode, R.id.cancel_download);
        assertEquals("net.mivorio.dev459376.app639929.FileDownloader.action.CANCEL",
                shadowOf(host.app).getNextStartedService().getAction());

        pick(episode, R.id.share);
        String shared = PlaybackTest.shared(episode);
        assertTrue(shared, shared.startsWith("Listening to Episode 2 (Mivorio, Podcast " + podcast + ", "));
        assertTrue(shared, shared.endsWith(") " + url));

        pick(episode, R.id.goto_current_track);
        assertEquals("Welcome to Podcast " + podcast, text(episode, R.id.title_text));
        play(host, 3000);
        pick(episode, R.id.rewind);
        host.idle();
        assertEquals(0, host.audioService.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        pick(episode, R.id.stop);
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.playbackState);
    }

    @Test
    public void contextMenuEntries() throws Exception {
        Activity episode = open(host, list, 0);
        choose(host, episode, 14);
        assertTrue(host.audioService.isPlaying() && host.audioService.isStreaming());
        play(host, 2000);
        choose(host, episode, 16);
        assertTrue(host.audioService.isPaused());
        choose(host, episode, 18);
        assertEquals(0, host.audioService.getPosition());
        choose(host, episode, 17);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.playbackState);

        choose(host, episode, 12);
        assertTrue(host.cacheService.isCached(url));
        assertEquals("15 19 | Delete download Share Rewind Stop Preferences", entries(episode));
        choose(host, episode, 15);
        assertTrue(host.audioService.isPlaying() && host.audioService.isPlayingCached());
        choose(host, episode, 17);
        choose(host, episode, 19);
        assertFalse(host.cacheService.isCached(url));
        choose(host, episode, 11);
        assertTrue(host.cacheService.isCached(url) && host.audioService.isPlayingCached());

        click(host, list, R.id.next);
        host.cacheService.setStatus("http://podcast" + podcast + ".example.com/ep1.mp3", CacheItem.CacheStatus.DOWNLOADING);
        episode.onContextItemSelected(contextMenu(episode).findItem(13));
        assertEquals("net.mivorio.dev459376.app639929.FileDownloader.action.CANCEL",
                shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void preferencesSetDefaultPlayMode() throws Exception {
        option(host, list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        Activity episode = open(host, list, 0);
        pick(episode, R.id.preferences);
        AppCompatActivity preferences = (AppCompatActivity) start(host, shadowOf(episode).getNextStartedActivity());
        assertEquals("Preferences", preferences.getSupportActionBar().getTitle());
        assertTrue((preferences.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(preferences));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        Preference mode = fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary());
        RecyclerView rows = fragment.getListView();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) preferences.getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG")).getDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download then play", mode.getSummary());
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));
        preferences.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(preferences.isFinishing());
    }
}
