package com.fenvetor.radioadultcontemporary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the device's part for the app's services under Robolectric, which only records them: the
 * AudioService that the stations bind is created and its binder handed to their connection, and
 * every service started is run (an IntentService's work at once, on the calling thread). The media
 * player is Robolectric's: any source prepares in half a second and plays for an hour.
 */
final class AppHost {
    private final Application app;
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Every intent the app started a service with, in order. */
    final List<Intent> startedServices = new ArrayList<>();
    private int startId;

    AppHost(Application app) {
        this.app = app;
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class, audio);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent(app, AudioService.class)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 500));
    }

    AudioService audioService() {
        return (AudioService) services.get(AudioService.class).get();
    }

    /** Runs the main thread's due work and the services started, until neither has more. */
    void run() {
        mainLooper.idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startedServices.add(intent);
            deliver(intent);
            mainLooper.idle();
        }
    }

    /** Lets the time pass on the main thread, with what it starts. */
    void runFor(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            mainLooper.idleFor(Duration.ofMillis(100));
            run();
        }
    }

    /** Runs until the condition holds, also waiting for work on other threads; false after 10 s. */
    boolean runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                    .create().handleIntent().destroy();
        } else {
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type).create();
                services.put(type, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
