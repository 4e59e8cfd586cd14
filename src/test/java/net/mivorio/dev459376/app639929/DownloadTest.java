/*
 * Drives the download path end to end: a TestServer serves each podcast's feed and two 40000-byte
 * episodes, an AppHost works the list and episode screens, and the assertions read back the cache
 * service's status, the files on disk, the toasts and the status text. Every test loops over
 * AppHost.PODCASTS, so both podcasts' screens get the same checks. The cancel test points the
 * http.proxyPort system property at a socket that stalls half-way through the body. It then runs
 * FileDownloader by hand on its own worker thread, so the cancel lands while the transfer is still
 * open.
 */
package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

import static net.mivorio.dev459376.app639929.AppHost.PODCASTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Download, download and play, cancel, delete and errors from the list screens (context menu
 * groups 11 download and play, 12 download, 13 cancel, 19 delete) and the episode screens (the
 * same ids in the context menu of the play/pause area, and the options menu).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Body served for every episode: files are compared byte for byte against it, and its length
     * is the half-way mark of the stalled transfer.
     */
    static final byte[] AUDIO = new byte[40000];
    TestServer server;
    AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Row 0 of each list is episode 2 and row 1 is episode 1, so both rows have a body to
        // fetch.
        for (String id : PODCASTS) {
            server.serveFeed(id).put(url(id, 1), "audio/mpeg", AUDIO).put(url(id, 2), "audio/mpeg", AUDIO);
        }
        host = new AppHost();
        host.online();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String url(String id, int episode) {
        return "http://podcast" + id + ".example.com/ep" + episode + ".mp3";
    }

    /** The service plays the downloaded file of the track at index. */
    void assertPlaysFile(int index, String url) {
        // The data source must be the cache path for the url, so a player still streaming from the
        // server fails this check even while it is playing.
        assertEquals(index, host.audioService.currentIndex);
        assertTrue(host.audioService.isPlayingCached());
        assertEquals(DataSource.toDataSource(host.cacheService.getFilePath(url)),
                shadowOf(host.audioService.player).getDataSource());
    }

    @Test
    public void downloadWritesFileAndMarksItDownloaded() throws Exception {
        for (String id : PODCASTS) {
            Activity list = host.start(id);
            // Group 12 on row 0 downloads episode 2; the file is read right after, so the download
            // has finished by the time choose returns.
            host.choose(list, 0, 12);
            File file = new File(host.cacheService.getFilePath(url(id, 2)));
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, host.cacheService.getStatus(url(id, 2)));
            assertTrue(host.cacheService.isCached(url(id, 2)));
            assertEquals(list.getString(R.string.status_downloaded), host.status(list, 0));

            // Row 1 opens episode 1, whose download goes through the options menu instead of the
            // context menu.
            Activity episode = host.open(list, 1);
            host.pick(episode, R.id.download);
            assertTrue(new File(host.cacheService.getFilePath(url(id, 1))).exists());
            assertEquals(list.getString(R.string.status_downloaded), host.text(episode, R.id.status_text));
        }
    }

    @Test
    public void downloadAndPlayStartsPlayback() throws Exception {
        for (String id : PODCASTS) {
            Activity list = host.start(id);
            // Group 11 on row 1 both downloads and plays, so the current index becomes 1.
            host.choose(list, 1, 11);
            assertPlaysFile(1, url(id, 1));

            Activity episode = host.open(list, 0);
            host.choose(episode, 11);
            assertPlaysFile(0, url(id, 2));
        }
    }

    @Test
    public void deleteRemovesFileAndToasts() throws Exception {
        for (String id : PODCASTS) {
            Activity list = host.start(id);
            host.choose(list, 0, 12);
            File file = new File(host.cacheService.getFilePath(url(id, 2)));
            host.choose(list, 0, 19);
            assertFalse(file.exists());
            assertFalse(host.cacheService.isCached(url(id, 2)));
            assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

            Activity episode = host.open(list, 1);
            host.pick(episode, R.id.download);
            file = new File(host.cacheService.getFilePath(url(id, 1)));
            // A non-empty directory left in place of the file makes the deletion fail, so the
            // screen must show unable_to_delete_file wrapped in error_message.
            file.delete();
            new File(file, "in-the-way").mkdirs();
            host.choose(episode, 19);
            assertEquals(list.getString(R.string.error_message, list.getString(R.string.unable_to_delete_file, file)),
                    host.text(episode, R.id.status_text));
            // With its child gone the directory is empty and can be deleted, so the options-menu
            // delete now succeeds.
            new File(file, "in-the-way").delete();
            // Clearing the toasts means the toast checked below can only come from this delete.
            ShadowToast.reset();
            host.pick(episode, R.id.delete);
            assertFalse(file.exists());
            assertEquals(list.getString(R.string.status_deleted), host.text(episode, R.id.status_text));
            assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        }
        // The service stops while its deletion runs; the file still goes.
        host.cacheService.download(url("25239", 2), false, false);
        host.idle();
        File file = new File(host.cacheService.getFilePath(url("25239", 2)));
        // The file is checked only after onDestroy and idle, so the deletion must finish even
        // though the service was destroyed first.
        assertTrue(host.cacheService.deleteCachedFile(url("25239", 2)));
        host.cacheService.onDestroy();
        host.idle();
        assertFalse(file.exists());
    }

    @Test
    public void downloaderNamesFileInFolderFromUrlAndTakesNoQueuedCancelForADownload() throws Exception {
        // TO_PATH is a folder here, so the downloader names the file after the URL's last segment,
        // ep2.mp3.
        File folder = host.app.getDir("downloads", 0);
        host.app.startService(new Intent(null, null, host.app, FileDownloader.class)
                .putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", url("25238", 2))
                .putExtra("net.mivorio.dev459376.app639929.extra.TO_PATH", folder.getPath()));
        // The cancel is for episode 1, which has no download running; it must leave the queued
        // episode 2 download alone and raise no ERROR broadcast.
        host.app.startService(new Intent("net.mivorio.dev459376.app639929.FileDownloader.action.CANCEL", null, host.app,
                FileDownloader.class).putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", url("25238", 1)));
        host.idle();
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(folder, "ep2.mp3").toPath()));
        assertFalse(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(
                i -> "net.mivorio.dev459376.app639929.FileDownloader.broadcast.ERROR".equals(i.getAction())));
    }

    @Test
    public void downloadReusesTheCachedFileWhileItExists() throws Exception {
        for (String id : PODCASTS) {
            Activity list = host.start(id);
            host.choose(list, 0, 12);
            File file = new File(host.cacheService.getFilePath(url(id, 2)));
            // Resetting the count makes the next assertion measure only the requests made by this
            // call.
            server.requests = 0;
            // With the file present and the last argument true, the service plays the cached file;
            // zero requests show nothing was fetched again.
            assertTrue(host.cacheService.download(url(id, 2), false, true));
            host.idle();
            assertEquals(0, server.requests);
            assertPlaysFile(0, url(id, 2));

            // Once the file is gone, the same call fetches it once more and the status returns to
            // DOWNLOADED.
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
            // Episode 2 is served as text/html, which is rejected with the content-type toast;
            // episode 1's null body leads to the 404 message asserted below.
            server.put(url(id, 2), "text/html", "<html></html>").put(url(id, 1), "audio/mpeg", (byte[]) null);
            Activity list = host.start(id);
            host.choose(list, 0, 12);
            assertEquals(CacheItem.CacheStatus.ERROR, host.cacheService.getStatus(url(id, 2)));
            assertEquals("Unacceptable content-type.", ShadowToast.getTextOfLatestToast());
            assertFalse(new File(host.cacheService.getFilePath(url(id, 2))).exists());

            Activity episode = host.open(list, 1);
            host.pick(episode, R.id.download);
            assertEquals(list.getString(R.string.error_message, "HTTP 404 Not Found"), host.text(episode, R.id.status_text));
            assertFalse(new File(host.cacheService.getFilePath(url(id, 1))).exists());
        }
    }

    @Test
    public void cacheIsSavedAndLoadedBackInTheNextRun() throws Exception {
        for (String id : PODCASTS) {
            Activity list = host.start(id);
            // On the first start the cache file is not yet written, but a LOADED broadcast naming
            // it has already gone out.
            String name = "Podcast" + id + "_cache.dat";
            assertFalse(list.getFileStreamPath(name).exists());
            assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> name.equals(
                    i.getStringExtra("net.mivorio.dev459376.app639929.extra.FILENAME"))
                    && "net.mivorio.dev459376.app639929.AudioCache.broadcast.LOADED".equals(i.getAction())));
            host.choose(list, 0, 12);
            String path = host.cacheService.getFilePath(url(id, 2));
            host.open(list, 1);
            // Pausing and stopping the list screen saves the cache, so the next AppHost can load
            // it.
            host.controller.pause().stop();
            host.idle();

            // A fresh AppHost on a mobile connection stands in for the next run; the saved entry
            // must bring back the same path and status.
            host = new AppHost();
            host.online(ConnectivityManager.TYPE_MOBILE);
            list = host.start(id);
            assertTrue(host.cacheService.isCached(url(id, 2)));
            assertEquals(path, host.cacheService.getFilePath(url(id, 2)));
            assertEquals(list.getString(R.string.status_downloaded), host.status(list, 0));
            // Calling online() with no argument restores the default connection before the next
            // podcast.
            host.online();
        }
        // Off Wi-Fi and without the audio service, the files still count.
        host.online(ConnectivityManager.TYPE_MOBILE);
        // With AudioService unbindable, the loaded cache must still report the files as cached.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioService.class));
        for (String id : PODCASTS) {
            host.controller.pause().stop();
            host = new AppHost();
            host.start(id);
            assertTrue(host.cacheService.isCached(url(id, 2)));
        }
    }

    @Test
    public void cancelMidDownloadLeavesNoFile() throws Exception {
        for (String id : PODCASTS) {
            Activity list = host.start(id);
            Activity episode = host.open(list, 1);
            // Saved because stall() overwrites the proxy port; it is restored at the end of each
            // pass.
            String proxyPort = System.getProperty("http.proxyPort");

            stall();
            // Selecting the item directly, rather than through host.choose, leaves the
            // started-service intent queued for downloadInBackground to take.
            list.onContextItemSelected(host.entry(list, 0, 12));
            // The service has not run yet, so the entry is only QUEUED.
            assertEquals(CacheItem.CacheStatus.QUEUED, host.cacheService.getStatus(url(id, 2)));
            FileDownloader downloader = downloadInBackground(url(id, 2));
            // Group 13 cancels while the downloader thread is blocked waiting for the second half.
            list.onContextItemSelected(host.entry(list, 0, 13));
            endCancelled(downloader, url(id, 2));
            assertEquals(list.getString(R.string.status_cancelled), host.status(list, 0));

            stall();
            episode.onOptionsItemSelected(host.option(episode, R.id.download));
            downloader = downloadInBackground(url(id, 1));
            episode.onOptionsItemSelected(host.option(episode, R.id.cancel_download));
            endCancelled(downloader, url(id, 1));
            assertEquals(list.getString(R.string.status_cancelled), host.text(episode, R.id.status_text));
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    /**
     * Shared between the stalling server thread and endCancelled; stall() makes a new one for each
     * transfer.
     */
    private CountDownLatch release;

    /** Points the proxy at a server that sends the first half of the body, then waits for release. */
    private void stall() throws Exception {
        // Port 0 picks a free port; a backlog of 1 on the loopback address is enough for the
        // single request.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        release = new CountDownLatch(1);
        new Thread(() -> {
            try (ServerSocket server = socket; Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                while (!in.readLine().isEmpty()) continue;
                OutputStream out = client.getOutputStream();
                // Content-Length is twice AUDIO's length, so after the first 40000 of 80000 bytes
                // the client keeps waiting for the rest.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: " + 2 * AUDIO.length
                        + "\r\n\r\n").getBytes("US-ASCII"));
                out.write(AUDIO);
                out.flush();
                // Blocks until endCancelled counts down, which lets the blocked read return once
                // the download has been cancelled.
                release.await();
                out.write(AUDIO);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // Points HTTP requests at this socket.
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
    }

    /** Hands the download the screen started to a FileDownloader on its own thread, as the system does. */
    private FileDownloader downloadInBackground(String url) throws Exception {
        // The service is only created; its start is then delivered by hand with the intent the
        // screen queued, as start id 1.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        File part = new File(host.cacheService.getFilePath(url) + ".part");
        // Polls at most 1000 times, 10 ms apart (about 10 seconds), idling the main looper so the
        // status broadcasts arrive, until the status is DOWNLOADING and the .part file holds the
        // first 40000 bytes.
        for (int i = 0; i < 1000 && (host.cacheService.getStatus(url) != CacheItem.CacheStatus.DOWNLOADING
                || part.length() < AUDIO.length); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked after the loop, so a timeout fails here rather than hanging.
        assertEquals(AUDIO.length, part.length());
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, host.cacheService.getStatus(url));
        return downloader;
    }

    /** Delivers the screen's cancel, ends the service that stopped itself and lets the transfer finish. */
    private void endCancelled(FileDownloader downloader, String url) throws Exception {
        // The cancel arrives as start id 2; the downloader must stop itself on it.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        // IntentService keeps its worker looper private, so reflection reaches the thread that is
        // still inside the blocked transfer.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        Thread worker = ((Looper) looper.get(downloader)).getThread();
        // Destroy first, then release the server, so the transfer returns only after cancellation;
        // the join waits up to 10 seconds.
        downloader.onDestroy();
        release.countDown();
        worker.join(10000);
        host.idle();
        String path = host.cacheService.getFilePath(url);
        // Neither the finished file nor the .part file may remain, and the status must be
        // CANCELLED.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, host.cacheService.getStatus(url));
    }
}
