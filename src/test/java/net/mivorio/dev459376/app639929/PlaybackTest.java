package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer().put("http://podcast25238.example.com/feed.xml", "application/rss+xml",
                TestServer.resource("feed.xml"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void explore() throws Exception {
        AppHost host = new AppHost();
        Podcast25238 activity = Robolectric.buildActivity(Podcast25238.class).setup().get();
        host.idle();
        dump(activity);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        RecyclerView r = activity.findViewById(R.id.recycler);
        r.getChildAt(2).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) System.out.println("menu " + menu.getItem(i).getTitle() + " g" + menu.getItem(i).getGroupId());
        activity.onContextItemSelected(menu.getItem(0));
        host.idle();
        System.out.println("state " + host.audioService.playbackState + " pos " + host.audioService.getPosition());
        dump(activity);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        System.out.println("state " + host.audioService.playbackState + " pos " + host.audioService.getPosition());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        host.idle();
        System.out.println("state " + host.audioService.playbackState + " idx " + host.audioService.currentIndex + " streaming " + host.audioService.isStreaming());
        dump(activity);
        for (android.content.Intent i : shadowOf(host.app).getBroadcastIntents()) if (i.getAction().contains("broadcast.")) System.out.println(i + " " + i.getExtras());
    }

    static void dump(Activity a) {
        RecyclerView r = a.findViewById(R.id.recycler);
        r.measure(0, 0);
        r.layout(0, 0, 480, 4000);
        for (int i = 0; i < r.getChildCount(); i++) {
            System.out.println(i + " " + ((TextView) r.getChildAt(i).findViewById(R.id.title_text)).getText() + " | " + ((TextView) r.getChildAt(i).findViewById(R.id.status_text)).getText());
        }
    }
}
