/*
 * Checks the rules under the episode screen, all on Podcast25238: which menu entries show for each
 * cache and playback state, how a date that does not parse and a missing description are shown,
 * the time formats, and how progress broadcasts map onto the progress bar and the status text.
 * list(feed) serves the given feed text, goes online and starts the list screen. It must run
 * before anything else in a test, since tearDown stops the server it creates.
 */
package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static net.mivorio.dev459376.app639929.EpisodeTest.entries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** The rules under the episode screens' jobs, on one of the twin screens. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeRulesTest {
    private static final String EP2 = "http://podcast25238.example.com/ep2.mp3";
    private final AppHost host = new AppHost();
    private TestServer server;

    private Activity list(String feed) throws Exception {
        server = new TestServer().serveFeed("25238", feed);
        host.online();
        return host.start("25238");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void menuEntriesFollowCacheAndPlaybackState() throws Exception {
        Activity list = list(TestServer.feed());
        Activity episode = host.open(list, 0);
        // Each case pairs a cache status with the expected context menu ids before the bar and the
        // visible option titles after it: QUEUED adds 14 to the cancel, DOWNLOADING offers only
        // 13, and PAUSED brings back 11, 12 and Download.
        String[][] cases = {{"QUEUED", "13 14 | Cancel download"}, {"DOWNLOADING", "13 | Cancel download"},
                {"PAUSED", "11 12 | Download"}};
        for (String[] c : cases) {
            host.cacheService.setStatus(EP2, CacheItem.CacheStatus.valueOf(c[0]));
            host.idle();
            // The status name is the assertion message, so a failure shows which case broke.
            assertEquals(c[0], c[1] + " Share Rewind Stop Preferences", entries(host, episode));
        }

        // Streaming row 0 makes it the current track, so row 2's screen offers play (15) and Go to
        // current track.
        host.choose(list, 0, 14);
        episode = host.open(list, 2);
        assertEquals("15 | Go to current track Share Rewind Stop Preferences", entries(host, episode));
    }

    @Test
    public void dateThatDoesNotParseShowsAsWrittenAndMissingDescriptionSaysSo() throws Exception {
        // Episode 1 loses its description and gets a date no parser accepts.
        Activity list = list(TestServer.feed()
                .replace("<description>The first episode.</description>", "")
                .replace("Sun, 01 Nov 2026 10:00:00 +0000", "early in November"));
        Activity episode = host.open(list, 1);
        assertEquals("early in November", host.text(episode, R.id.date_text));
        assertEquals("No description", host.text(episode, R.id.description_text));
        // A date that parses is reformatted, so row 0 must not show the raw feed string.
        assertNotEquals("Tue, 01 Dec 2026 10:00:00 +0000", host.text(host.open(list, 0), R.id.date_text));

        // The RFC 822 form, a one-digit day with GMT, and the ISO 8601 form with Z must all give
        // the same instant; free text gives null.
        assertEquals(1796119200000L, DateParser.parse("Tue, 01 Dec 2026 10:00:00 +0000").getTime());
        assertEquals(1796119200000L, DateParser.parse("Tue, 1 Dec 2026 10:00:00 GMT").getTime());
        assertEquals(1796119200000L, DateParser.parse("2026-12-01T10:00:00Z").getTime());
        assertNull(DateParser.parse("early in November"));
    }

    @Test
    public void timeAndByteFormats() throws Exception {
        // A negative time shows as 0:00, milliseconds are truncated (61999 gives 1:01), and hours
        // appear for 3723 seconds as 1:02:03.
        assertEquals("0:00", TimeFormat.formatMillis(-1));
        assertEquals("1:01", TimeFormat.formatMillis(61999));
        assertEquals("1:02:03", TimeFormat.formatSeconds(3723));

        Activity list = list(TestServer.feed());
        Activity episode = host.open(list, 0);
        // CATEGORY_DEFAULT is added so the broadcast reaches the screen's receiver.
        Intent progress = new Intent("net.mivorio.dev459376.app639929.FileDownloader.broadcast.PROGRESS")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev459376.app639929.extra.FROM_URI", EP2)
                .putExtra("net.mivorio.dev459376.app639929.extra.PROGRESS_BYTES", 20000L)
                .putExtra("net.mivorio.dev459376.app639929.extra.TOTAL_BYTES", 40000L);
        host.app.sendBroadcast(progress);
        host.idle();
        ProgressBar bar = episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The asserted 19 and 39 match 20000 and 40000 divided by 1024 and truncated, while the
        // text shows 1000-byte kB.
        assertEquals(19, bar.getProgress());
        assertEquals(39, bar.getMax());
        assertEquals("Downloading 20.00 kB of 40.00 kB", host.text(episode, R.id.status_text));
        // A total of 0 drops the "of" part from the text, and the bar keeps its last progress.
        host.app.sendBroadcast(progress.putExtra("net.mivorio.dev459376.app639929.extra.TOTAL_BYTES", 0L));
        host.idle();
        assertEquals("Downloading 20.00 kB", host.text(episode, R.id.status_text));
        assertEquals(19, bar.getProgress());
    }
}
