/*
 * Stands in for the system's service handling in tests. It keeps one lazily created instance per
 * service class, registers AudioService's binder, and delivers started intents by hand.
 */
package com.evvelin.senanlat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The system's part under Robolectric: one instance per service, bound AudioService, started intents delivered. */
final class Host {
    private final Map<Class<?>, Service> services = new HashMap<>();

    Host() {
        Application app = RuntimeEnvironment.getApplication();
        // Binding returns the binder of the same AudioService instance that audio() returns.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // computeIfAbsent builds and creates each class once, so later starts reach the same
        // object.
        return (T) services.computeIfAbsent(type, c -> Robolectric.buildService((Class<T>) c).create().get());
    }

    AudioService audio() {
        return service(AudioService.class);
    }

    /** Delivers every service start the app asked for, as the system would, and runs the main looper. */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        Intent intent;
        // A delivered start may queue more, so the loop drains until none remain, idling after
        // each.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service s = service((Class<Service>) Class.forName(intent.getComponent().getClassName()));
            if (s instanceof IntentService) {
                // IntentService's handler is invoked directly on this thread rather than on its
                // worker.
                Method handle = s.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(s, intent);
            } else {
                s.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
