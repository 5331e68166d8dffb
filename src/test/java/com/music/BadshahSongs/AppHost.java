/*
 * Test harness built on Robolectric's shadow application. The constructor creates each service
 * through a cached ServiceController and registers its binder for the matching bind intent, so
 * bindService reaches the same instance that service() returns. settle then alternates between
 * idling every looper and sending pending startService intents to those controllers, until no
 * start is left. It skips intents that only mirror a bind.
 */
package com.music.BadshahSongs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the system for tests: binds the app's real services, runs the services the
 * app starts, and lets their worker threads and the main thread finish.
 */
final class AppHost {
    final Application application;
    /**
     * Controllers are keyed by class name, so each service class is created once and reused for
     * binds, starts and service().
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();

    AppHost(final Application application) {
        this.application = application;
        bindable(AudioService.class, "com.music.BadshahSongs.audio.action.START");
        bindable(AudioService.class, "com.music.BadshahSongs.audio.action.PLAY");
        bindable(AudioCacheService.class, null);
    }

    private void bindable(final Class<? extends Service> type, final String action) {
        // controller creates the service on first use, so onBind below runs on a created instance;
        // both AudioService actions share that one instance.
        final Service service = controller(type.getName(), new Intent(application, type)).get();
        final Intent intent = new Intent(action, null, application, type);
        bindIntents.add(intent);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(application, type), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(final String name, final Intent intent) {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // create() runs onCreate once; later starts go through startCommand on this same
                // controller.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    <T extends Service> T service(final Class<T> type) {
        return type.cast(controller(type.getName(), new Intent(application, type)).get());
    }

    /**
     * Runs every started service's intent and idles all loopers until nothing new is started.
     */
    void settle() {
        final ShadowApplication shadow = shadowOf(application);
        // The 50-round limit ensures that services which keep starting one another cannot hang the
        // test.
        for (int round = 0; round < 50; round++) {
            idle();
            final Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                // A second idle can let queued work start another service; the loop ends only when
                // none appears.
                idle();
                if (shadow.peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            if (isBindIntent(intent)) {
                continue;
            }
            // startId is round + 1, so ids begin at 1 and grow within one settle call.
            controller(intent.getComponent().getClassName(), intent).withIntent(intent).startCommand(0, round + 1);
        }
    }

    /**
     * Robolectric lists a bound service's intent among the started ones; the system would not
     * start it.
     */
    private boolean isBindIntent(final Intent intent) {
        for (Intent bindIntent : bindIntents) {
            // filterEquals compares action, data, type, class and categories but ignores extras;
            // PLAY intents are always run even when they match a bind intent.
            if (bindIntent.filterEquals(intent) && !"com.music.BadshahSongs.audio.action.PLAY".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * One LocalBroadcastManager serves the test process, and receivers of earlier tests' services
     * and activities stay registered with it: a test that counts broadcasts starts a new one.
     */
    static void resetBroadcasts() throws ReflectiveOperationException {
        // Clearing the static mInstance makes the next getInstance build a fresh manager with no
        // receivers.
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {
        // Three passes, because idling one looper can post new work to another.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
