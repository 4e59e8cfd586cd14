/*
 * Gives tests one object that stands in for the system and drives the screens. The constructor
 * makes the fake media player give every source the same length and routes AsyncTasks into
 * backgroundTasks. It then creates the two services in dependency order and registers their
 * binders for the intents the app binds with. After that, each step helper performs one user
 * action and calls idle(), which delivers started intents, runs queued AsyncTasks and drains the
 * main looper until all three are empty.
 */
package net.mivorio.dev459376.app639929;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the system for the app under Robolectric: binding gives the real services'
 * binders, started intents reach the services (an IntentService's onHandleIntent runs on the
 * calling thread), and AsyncTasks run when idle() comes to them. Every media source plays for 10 s.
 * The screen steps below act as a user does and then let the app settle with idle().
 */
final class AppHost {
    /**
     * The podcast ids whose list activities and playlist managers exist.
     */
    static final String[] PODCASTS = {"25238", "25239"};
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * AsyncTask work waits here, in submission order, until idle() polls it.
     */
    final ArrayDeque<Runnable> backgroundTasks = new ArrayDeque<Runnable>();
    /**
     * One instance per service class, so binding, started intents and tests all reach the same
     * object.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Increments before each onStartCommand, so the first start gets id 1.
     */
    private int startId;
    /** The controller of the activity started last, to pause and stop it. */
    ActivityController<? extends Activity> controller;

    AppHost() {
        // AsyncTasks are added to the queue instead of running, which makes their timing depend
        // only on idle().
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
        // The second argument is the preparation delay, here zero.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The cache service first: AudioService binds it when created.
        cacheService = service(AudioCacheService.class);
        bind(new Intent("net.mivorio.dev459376.app639929.AudioCache.action.START", null, app, AudioCacheService.class),
                cacheService);
        // Created after the cache service's binder is registered, because creating AudioService
        // binds the cache service.
        audioService = service(AudioService.class);
        // The same AudioService binder answers both actions.
        for (String action : new String[]{"audio.action.START", "audio.action.PLAY"}) {
            bind(new Intent("net.mivorio.dev459376.app639929." + action, null, app, AudioService.class), audioService);
        }
    }

    private void bind(Intent intent, Service service) {
        // onBind is called once here, and that one binder is returned to every matching
        // bindService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Delivers started intents, runs queued AsyncTasks and main-thread work until none is left. */
    @SuppressWarnings("unchecked")
    void idle() throws Exception {
        boolean busy = true;
        // Repeats until a pass runs neither a started intent nor a queued task, since each of
        // those may post main-thread work, start services or queue more tasks.
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // service() creates the named service if no earlier call has.
                Service service = service((Class<Service>) Class.forName(intent.getComponent().getClassName()));
                if (service instanceof IntentService) {
                    // getDeclaredMethod finds onHandleIntent only on the service's own class, so
                    // each IntentService subclass must declare it itself.
                    Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    // onHandleIntent is protected, so reflection needs access to call it.
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, ++startId);
                }
                busy = true;
            }
            while (!backgroundTasks.isEmpty()) {
                backgroundTasks.poll().run();
                busy = true;
            }
        }
    }

    /** Mounted external storage and a connected Wi-Fi network, which downloads need. */
    void online() {
        online(ConnectivityManager.TYPE_WIFI);
    }

    /** Mounted external storage and a connected network of that ConnectivityManager type. */
    void online(int type) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Arguments: type as given, subtype 0, available, and connected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** Lets that much time pass on the main thread, then idles. */
    void play(long millis) throws Exception {
        // idleFor advances the main looper's clock and runs posted work that falls due; idle()
        // then drains whatever that work started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** Starts the activity the intent names, as the system does. */
    Activity start(Intent intent) throws Exception {
        // setup() takes the activity through create, start, post-create and resume and makes it
        // visible.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        idle();
        return controller.get();
    }

    /** Starts the list screen of the podcast, e.g. "25238". */
    Activity start(String podcast) throws Exception {
        // The class name is built from the id, e.g. "25238" gives Podcast25238.
        return start(new Intent().setClassName(app, "net.mivorio.dev459376.app639929.Podcast" + podcast));
    }

    /** Row index of the list screen, laid out; null past the last row. */
    View row(Activity list, int index) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Zero specs are unspecified, letting the list measure itself freely.
        recycler.measure(0, 0);
        // Lays out a 480 by 4000 pixel area, so the rows that fit become child views and can be
        // indexed.
        recycler.layout(0, 0, 480, 4000);
        return recycler.getChildAt(index);
    }

    /** The status line of row index. */
    String status(Activity list, int index) {
        return ((TextView) row(list, index).findViewById(R.id.status_text)).getText().toString();
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps row index of the list screen and starts the episode screen from the intent the list sent. */
    Activity open(Activity list, int index) throws Exception {
        row(list, index).performClick();
        idle();
        // The intent the list sent is taken off its queue and started as the episode screen.
        return start(shadowOf(list).getNextStartedActivity());
    }

    void click(Activity activity, int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        idle();
    }

    /** The context menu a long press on row index builds. */
    ContextMenuBuilder contextMenu(Activity list, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        // The view's context-menu listener fills the builder as a long press would.
        row(list, index).createContextMenu(menu);
        return menu;
    }

    /** The context menu a long press on the episode screen's play/pause area builds. */
    ContextMenuBuilder contextMenu(Activity episode) {
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.findViewById(R.id.buttons).createContextMenu(menu);
        return menu;
    }

    /** The entry of that group in row index's context menu, which must be offered. */
    MenuItem entry(Activity list, int index, int group) {
        Menu menu = contextMenu(list, index);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            // If several entries share the group, the last one wins.
            if (menu.getItem(i).getGroupId() == group) chosen = menu.getItem(i);
        }
        assertNotNull("group " + group, chosen);
        return chosen;
    }

    /** Picks the entry of that group in row index's context menu. */
    void choose(Activity list, int index, int group) throws Exception {
        // Delivered straight to the activity, as the system does after a tap on the entry.
        list.onContextItemSelected(entry(list, index, group));
        idle();
    }

    /** Picks the entry with that id in the episode screen's context menu, which must be offered. */
    void choose(Activity episode, int id) throws Exception {
        MenuItem item = contextMenu(episode).findItem(id);
        assertNotNull("item " + id, item);
        // Also requires the activity to report the selection as handled.
        assertTrue(episode.onContextItemSelected(item));
        idle();
    }

    /** The Toolbar's options menu, as the screen last prepared it. */
    Menu options(Activity activity) {
        // Runs pending main-thread work first, so the menu reflects the latest invalidation.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** The options menu entry, which must be shown. */
    MenuItem option(Activity activity, int id) {
        MenuItem item = options(activity).findItem(id);
        assertTrue(item.getTitle() + " shown", item.isVisible());
        return item;
    }

    /** Selects the options menu entry, which must be shown. */
    void pick(Activity activity, int id) throws Exception {
        activity.onOptionsItemSelected(option(activity, id));
        idle();
    }

    /** The text of the share intent the activity sent last. */
    String shared(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call does not see it
        // again.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    PlaylistStatus playlistStatus(String podcast) {
        // Any id other than "25238" reads Podcast25239's status.
        return "25238".equals(podcast) ? Podcast25238_PlaylistManager.getStatus(app)
                : Podcast25239_PlaylistManager.getStatus(app);
    }
}
