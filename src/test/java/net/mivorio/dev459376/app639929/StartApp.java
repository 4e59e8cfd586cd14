/*
 * Prints, for every LAUNCHER activity of the app's package, its action bar title and each list
 * row's number, title and status, after one TestServer has been given the feeds of all podcasts.
 * Rows are read from index 0 until host.row returns null and are numbered from 1.
 */
package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        for (String podcast : AppHost.PODCASTS) server.serveFeed(podcast);
        AppHost host = new AppHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // Each matching activity is started with a copy of the launcher intent that names its
        // class.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Activity activity = host.start(new Intent(launcher).setClassName(host.app, info.activityInfo.name));
            System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            View row;
            // The loop ends at the first index for which host.row returns null.
            for (int i = 0; (row = host.row(activity, i)) != null; i++) {
                TextView title = row.findViewById(R.id.title_text);
                System.out.println("  " + (i + 1) + ". " + title.getText() + "  " + host.status(activity, i));
            }
        }
        server.stop();
    }
}
