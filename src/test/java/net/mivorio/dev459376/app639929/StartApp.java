package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: each LAUNCHER activity of the manifest, with
 * the podcast feeds served from this machine, printing what the screen shows. Run it with
 * mvn -B test -Dtest=StartApp (the plain test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestServer server = new TestServer();
        byte[] feed = TestServer.resource("feed.xml");
        server.put("http://podcast25238.example.com/feed.xml", "application/rss+xml", feed);
        server.put("http://podcast25239.example.com/feed.xml", "application/rss+xml",
                new String(feed, "UTF-8").replace("25238", "25239"));
        AppHost host = new AppHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, new Intent(launcher).setClassName(host.app, info.activityInfo.name)).setup().get();
            host.idle();
            System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            recycler.measure(0, 0);
            recycler.layout(0, 0, 480, 4000);
            for (int i = 0; i < recycler.getChildCount(); i++) {
                TextView title = recycler.getChildAt(i).findViewById(R.id.title_text);
                TextView status = recycler.getChildAt(i).findViewById(R.id.status_text);
                System.out.println("  " + (i + 1) + ". " + title.getText() + "  " + status.getText());
            }
        }
        server.stop();
    }
}
