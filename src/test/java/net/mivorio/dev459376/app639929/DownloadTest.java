package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download, download and play, cancel, delete and errors from the list and episode screens. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final String[] PODCASTS = {"25238", "25239"};
    static final byte[] AUDIO = new byte[40000];
    TestServer server;
    AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        for (String id : PODCASTS) {
            server.put("http://podcast" + id + ".example.com/feed.xml", "application/rss+xml",
                    new String(TestServer.resource("feed.xml"), "UTF-8").replace("25238", id));
            server.put(url(id, 1), "audio/mpeg", AUDIO).put(url(id, 2), "audio/mpeg", AUDIO);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new AppHost();
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String url(String id, int episode) {
        return "http://podcast" + id + ".example.com/ep" + episode + ".mp3";
    }

    Activity list(String id) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName("net.mivorio.dev459376.app639929.Podcast" + id).asSubclass(Activity.class)).setup().get();
        host.idle();
        return activity;
    }

    /** The context menu entry of that group that a long press on row index offers. */
    static MenuItem entry(Activity activity, int index, int group) {
        rowStatus(activity, index);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) chosen = menu.getItem(i);
        }
        assertNotNull("group " + group, chosen);
        return chosen;
    }

    void choose(Activity activity, int index, int group) throws Exception {
        activity.onContextItemSelected(entry(activity, index, group));
        host.idle();
    }

    static String rowStatus(Activity activity, int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        return ((TextView) recycler.getChildAt(index).findViewById(R.id.status_text)).getText().toString();
    }

    ActivityController<? extends Activity> episodeController;

    /** Taps row index of the list screen and starts the episode screen it opens. */
    Activity episode(Activity list, int index) throws Exception {
        rowStatus(list, index);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(index).performClick();
        host.idle();
        Intent opened = shadowOf(list).getNextStartedActivity();
        episodeController = Robolectric.buildActivity(
                Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
        host.idle();
        return episodeController.get();
    }

    /** Picks the episode screen's context menu entry (on its play button) with that id. */
    void chooseOnEpisode(Activity episode, int id) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.findViewById(R.id.play).createContextMenu(menu);
        assertNotNull("item " + id, menu.findItem(id));
        episode.onContextItemSelected(menu.findItem(id));
        host.idle();
    }

    /** An episode screen's options menu entry, which must be shown. */
    static MenuItem option(Activity episode, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertTrue(item.isVisible());
        return item;
    }

    void pick(Activity episode, int id) throws Exception {
        episode.onOptionsItemSelected(option(episode, id));
        host.idle();
    }

    static String statusText(Activity episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    /** The service plays the downloaded file of the track at index. */
    void assertPlaysFile(int index, String url) {
        assertEquals(index, host.audioService.currentIndex);
        assertTrue(host.audioService.isPlayingCached());
        assertEquals(DataSource.toDataSource(host.cacheService.getFilePath(url)),
                shadowOf(host.audioService.player).getDataSource());
    }

    @Test
    public void downloadWritesFileAndMarksItDownloaded() throws Exception {
        for (String id : PODCASTS) {
            Activity list = list(id);
            choose(list, 0, 12);
            File file = new File(host.cacheService.getFilePath(url(id, 2)));
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, host.cacheService.getStatus(url(id, 2)));
            assertTrue(host.cacheService.isCached(url(id, 2)));
            assertEquals(list.getString(R.string.status_downloaded), rowStatus(list, 0));

            Activity episode = episode(list, 1);
            pick(episode, R.id.download);
            assertTrue(new File(host.cacheService.getFilePath(url(id, 1))).exists());
            assertEquals(list.getString(R.string.status_downloaded), statusText(episode));
        }
    }

    @Test
    public void downloadAndPlayStartsPlayback() throws Exception {
        for (String id : PODCASTS) {
            Activity list = list(id);
            choose(list, 1, 11);
            assertPlaysFile(1, url(id, 1));

            Activity episode = episode(list, 0);
            chooseOnEpisode(episode, 11);
            assertPlaysFile(0, url(id, 2));
        }
    }

    @Test
    public void deleteRemovesFileAndToasts() throws Exception {
        for (String id : PODCASTS) {
            Activity list = list(id);
            choose(list, 0, 12);
            File file = new File(host.cacheService.getFilePath(url(id, 2)));
            choose(list, 0, 19);
            assertFalse(file.exists());
            assertFalse(host.cacheService.isCached(url(id, 2)));
            assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

            Activity episode = episode(list, 1);
            pick(episode, R.id.download);
            file = new File(host.cacheService.getFilePath(url(id, 1)));
            file.delete();
            new File(file, "in-the-way").mkdirs();
            chooseOnEpisode(episode, 19);
            assertEquals(list.getString(R.string.error_message, list.getString(R.string.unable_to_delete_file, file)),
                    statusText(episode));
            new File(file, "in-the-way").delete();
            ShadowToast.reset();
            chooseOnEpisode(episode, 19);
            assertFalse(file.exists());
            assertEquals(list.getString(R.string.status_deleted), statusText(episode));
            assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadReusesTheCachedFileWhileItExists() throws Exception {
        for (String id : PODCASTS) {
            Activity list = list(id);
            choose(list, 0, 12);
            File file = new File(host.cacheService.getFilePath(url(id, 2)));
            server.requests = 0;
            assertTrue(host.cacheService.download(url(id, 2), false, true));
            host.idle();
            assertEquals(0, server.requests);
            assertPlaysFile(0, url(id, 2));

            file.delete();
            host.cacheService.download(url(id, 2), false, false);
            host.idle();
            assertEquals(1, server.requests);
            assertTrue(file.exists());
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, host.cacheService.getStatus(url(id, 2)));
        }
    }

    @Test
    public void serverErrorIsShown() throws Exception {
        for (String id : PODCASTS) {
            server.put(url(id, 2), "text/html", "<html></html>").put(url(id, 1), "audio/mpeg", (byte[]) null);
            Activity list = list(id);
            choose(list, 0, 12);
            assertEquals(CacheItem.CacheStatus.ERROR, host.cacheService.getStatus(url(id, 2)));
            assertEquals("Unacceptable content-type.", ShadowToast.getTextOfLatestToast());
            assertFalse(new File(host.cacheService.getFilePath(url(id, 2))).exists());

            Activity episode = episode(list, 1);
            pick(episode, R.id.download);
            assertEquals(list.getString(R.string.error_message, "HTTP 404 Not Found"), statusText(episode));
            assertFalse(new File(host.cacheService.getFilePath(url(id, 1))).exists());
        }
    }

    @Test
    public void cacheIsSavedAndLoadedBackInTheNextRun() throws Exception {
        for (String id : PODCASTS) {
            Activity list = list(id);
            String name = "Podcast" + id + "_cache.dat";
            assertFalse(list.getFileStreamPath(name).exists());
            assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> name.equals(
                    i.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME"))
                    && "net.mivorio.dev459376.app639929.AudioCache.broadcast.LOADED".equals(i.getAction())));
            choose(list, 0, 12);
            String path = host.cacheService.getFilePath(url(id, 2));
            episode(list, 1);
            episodeController.pause().stop();
            host.idle();

            host = new AppHost();
            list = list(id);
            assertTrue(host.cacheService.isCached(url(id, 2)));
            assertEquals(path, host.cacheService.getFilePath(url(id, 2)));
            assertEquals(list.getString(R.string.status_downloaded), rowStatus(list, 0));
        }
    }

    @Test
    public void cancelMidDownloadLeavesNoFile() throws Exception {
        for (String id : PODCASTS) {
            Activity list = list(id);
            Activity episode = episode(list, 1);
            String proxyPort = System.getProperty("http.proxyPort");

            stall();
            list.onContextItemSelected(entry(list, 0, 12));
            assertEquals(CacheItem.CacheStatus.QUEUED, host.cacheService.getStatus(url(id, 2)));
            FileDownloader downloader = downloadInBackground(url(id, 2));
            list.onContextItemSelected(entry(list, 0, 13));
            endCancelled(downloader, url(id, 2));
            assertEquals(list.getString(R.string.status_cancelled), rowStatus(list, 0));

            stall();
            episode.onOptionsItemSelected(option(episode, R.id.download));
            downloader = downloadInBackground(url(id, 1));
            episode.onOptionsItemSelected(option(episode, R.id.cancel_download));
            endCancelled(downloader, url(id, 1));
            assertEquals(list.getString(R.string.status_cancelled), statusText(episode));
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    private CountDownLatch release;

    /** Points the proxy at a server that sends the first half of the body, then waits for release. */
    private void stall() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        release = new CountDownLatch(1);
        new Thread(() -> {
            try (ServerSocket server = socket; Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                while (!in.readLine().isEmpty()) continue;
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: " + 2 * AUDIO.length
                        + "\r\n\r\n").getBytes("US-ASCII"));
                out.write(AUDIO);
                out.flush();
                release.await();
                out.write(AUDIO);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
    }

    /** Hands the download the screen started to a FileDownloader on its own thread, as the system does. */
    private FileDownloader downloadInBackground(String url) throws Exception {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        File part = new File(host.cacheService.getFilePath(url) + ".part");
        for (int i = 0; i < 1000 && (host.cacheService.getStatus(url) != CacheItem.CacheStatus.DOWNLOADING
                || part.length() < AUDIO.length); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AUDIO.length, part.length());
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, host.cacheService.getStatus(url));
        return downloader;
    }

    /** Delivers the screen's cancel, ends the service that stopped itself and lets the transfer finish. */
    private void endCancelled(FileDownloader downloader, String url) throws Exception {
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        Thread worker = ((Looper) looper.get(downloader)).getThread();
        downloader.onDestroy();
        release.countDown();
        worker.join(10000);
        host.idle();
        String path = host.cacheService.getFilePath(url);
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, host.cacheService.getStatus(url));
    }
}
