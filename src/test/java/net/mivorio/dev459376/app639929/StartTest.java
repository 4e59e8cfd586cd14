package net.mivorio.dev459376.app639929;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer().put("http://podcast25238.example.com/feed.xml", "application/rss+xml",
                TestServer.resource("feed.xml"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listScreenShowsFeedEpisodes() throws Exception {
        AppHost host = new AppHost();
        Podcast25238 activity = Robolectric.buildActivity(Podcast25238.class).setup().get();
        host.idle();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 1600);
        assertEquals(4, recycler.getAdapter().getItemCount());
        TextView title = recycler.getChildAt(0).findViewById(R.id.title_text);
        assertEquals("Episode 2", title.getText().toString());
    }
}
