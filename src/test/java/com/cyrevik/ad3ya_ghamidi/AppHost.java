/*
 * Stands in for the Android system around the app under Robolectric. The constructor clears static
 * state left by an earlier test, then binds AudioService and AudioCacheService so that the app's
 * bindService calls with their actions reach the one instance kept by service. Tests then drive
 * the app and call settle, which drains the main looper and runs the next started service through
 * start, over and over until no start is pending. start runs an IntentService as a fresh instance
 * whose onHandleIntent is invoked reflectively before it is destroyed, while any other service
 * gets onStartCommand on its shared instance.
 */
package com.cyrevik.ad3ya_ghamidi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the tests: starts each test as a new process, binds the screen's
 * services to one instance each and runs the services that the app starts, an IntentService's
 * intent on the calling thread.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, created on first request, so bound and started calls for the
     * same class reach the same object.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();

    AppHost() {
        // Each test is a new process: no receivers, cache maps or playlist are left from the last.
        try {
            for (Class<?> owner : new Class<?>[]{LocalBroadcastManager.class, AudioCacheService.class}) {
                // Only two static fields are cleared: AudioCacheService.cacheMaps and
                // LocalBroadcastManager.mInstance. If either field is missing, the test fails with
                // an AssertionError.
                Field field = owner.getDeclaredField(owner == AudioCacheService.class ? "cacheMaps" : "mInstance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A device with storage: unmounted, a cache sync running in the background would drop the
        // keep flag of a download that a test has just made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio24008_PlaylistManager.setCurrentPlaylist(null);
        bind(AudioService.class, "com.cyrevik.ad3ya_ghamidi.audio.action.START");
        bind(AudioCacheService.class, "com.cyrevik.ad3ya_ghamidi.AudioCache.action.START");
    }

    <T extends Service> T service(Class<T> cls) {
        // computeIfAbsent builds the service and runs onCreate only on the first request, and
        // later calls return that same object cast to the asked type.
        return cls.cast(running.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get()));
    }

    private void bind(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        // Registers the binder from onBind for this intent, so the app's bindService with this
        // action and component connects to the shared instance instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(cls).onBind(intent));
    }

    /**
     * Runs started services and posted work until nothing is left to do.
     */
    void settle() {
        Intent intent;
        // Posted work can start services and started services can post work, so the loop repeats
        // until one pass finds no started intent left.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                start(intent);
            }
        } while (intent != null);
    }

    void start(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                IntentService service = (IntentService) Robolectric.buildService(cls.asSubclass(Service.class), intent)
                        .create().get();
                // getDeclaredMethod looks only at cls itself, so the service class must declare
                // onHandleIntent directly. The intent is handled on the calling thread, not on a
                // worker thread.
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                // Flags are always 0 and the start id is always 1.
                service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
