package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The list screens' start, rows, playlist loading and refresh, for both podcasts. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    private static final String[] PODCASTS = {"25238", "25239"};
    private TestServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        for (String id : PODCASTS) serveFeed(id);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serveFeed(String id) throws Exception {
        server.put("http://podcast" + id + ".example.com/feed.xml", "application/rss+xml",
                new String(TestServer.resource("feed.xml"), "UTF-8").replace("25238", id));
    }

    private ActivityController<? extends MivorioActivity> start(String id) throws Exception {
        Class<? extends MivorioActivity> type =
                Class.forName("net.mivorio.dev459376.app639929.Podcast" + id).asSubclass(MivorioActivity.class);
        ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(type).setup();
        host.idle();
        return controller;
    }

    private static String[] rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        String[] titles = new String[recycler.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) recycler.getChildAt(i).findViewById(R.id.title_text)).getText().toString();
        }
        return titles;
    }

    private static MenuItem menuItem(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static File playlistFile(android.content.Context activity, String id) {
        return activity.getFileStreamPath("Podcast" + id + "_playlist.json");
    }

    @Test
    public void startShowsTitleAndFeedEpisodesThenSavesOnStop() throws Exception {
        for (String id : PODCASTS) {
            ActivityController<? extends MivorioActivity> controller = start(id);
            MivorioActivity activity = controller.get();
            assertEquals("Podcast " + id, ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            assertEquals("[Episode 2, Episode 1, Welcome to Podcast " + id + ", Podcast " + id + " live]",
                    java.util.Arrays.toString(rows(activity)));
            assertNotNull(menuItem(activity, R.id.refresh));
            File saved = playlistFile(activity, id);
            saved.delete();
            controller.pause().stop();
            host.idle();
            assertEquals(true, saved.exists());
        }
    }

    @Test
    public void rowTapOpensEpisodeAndLongPressFillsContextMenu() throws Exception {
        Activity activity = start("25238").get();
        rows(activity);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        View row = recycler.getChildAt(1);
        row.performClick();
        host.idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast25238_Episode.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));

        ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        assertEquals("Episode 1", ((com.android.internal.view.menu.ContextMenuBuilder) menu).getHeaderTitle());
    }

    @Test
    public void freshSavedPlaylistIsLoadedAndStaleOneExpandedAgain() throws Exception {
        for (String id : PODCASTS) {
            Playlist saved = new Playlist.Builder("Podcast" + id + "/podcast_playlist_639929_459376_" + id, "Saved")
                    .withArrays(new String[]{"welcome.wav"}, new String[]{"Saved episode"}, new String[]{""},
                            new String[]{"asset"}).build();
            new Playlist.Storage(saved).save(host.app, "Podcast" + id + "_playlist.json");
            server.requests = 0;
            assertEquals("[Saved episode]", java.util.Arrays.toString(rows(start(id).get())));
            assertEquals(0, server.requests);

            playlistFile(host.app, id).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
            assertEquals("Episode 2", rows(start(id).get())[0]);
        }
    }

    @Test
    public void refreshShowsSpinnerUntilExpandedOrFailed() throws Exception {
        for (String id : PODCASTS) {
            Activity activity = start(id).get();
            server.put("http://podcast" + id + ".example.com/feed.xml", "application/rss+xml",
                    new String(TestServer.resource("feed.xml"), "UTF-8").replace("Episode 1", "Episode One"));
            MenuItem refresh = menuItem(activity, R.id.refresh);
            activity.onOptionsItemSelected(refresh);
            assertNotNull(refresh.getActionView());
            host.idle();
            assertNull(refresh.getActionView());
            assertEquals("Episode One", rows(activity)[1]);

            server.put("http://podcast" + id + ".example.com/feed.xml", "text/html", (byte[]) null);
            activity.onOptionsItemSelected(refresh);
            host.idle();
            assertNull(refresh.getActionView());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(id));
            assertEquals("Episode One", rows(activity)[1]);
        }
    }

    private PlaylistStatus status(String id) {
        return "25238".equals(id) ? Podcast25238_PlaylistManager.getStatus(host.app)
                : Podcast25239_PlaylistManager.getStatus(host.app);
    }
}
