package net.mivorio.dev459376.app639929;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the system for the app under Robolectric: binding gives the real services'
 * binders, started intents reach the services (an IntentService's onHandleIntent runs on the
 * calling thread), and AsyncTasks run when idle() comes to them.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    final ArrayDeque<Runnable> backgroundTasks = new ArrayDeque<Runnable>();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private int startId;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
        // The cache service first: AudioService binds it when created.
        cacheService = service(AudioCacheService.class);
        bind(new Intent("net.mivorio.dev459376.app639929.AudioCache.action.START", null, app, AudioCacheService.class),
                cacheService);
        audioService = service(AudioService.class);
        for (String action : new String[]{"audio.action.START", "audio.action.PLAY"}) {
            bind(new Intent("net.mivorio.dev459376.app639929." + action, null, app, AudioService.class), audioService);
        }
    }

    private void bind(Intent intent, Service service) {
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
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Service service = service((Class<Service>) Class.forName(intent.getComponent().getClassName()));
                if (service instanceof IntentService) {
                    Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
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
}
