package com.lorlero.RuakRuakPikatanmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running a screen under Robolectric, for the start runner and the screen
 * tests: every media source plays for one second (the bundled tracks are one-second tones), the
 * screen binds the running AudioService and AudioCacheService, and the services the app starts
 * receive their intents.
 */
final class ScreenHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** The screen's binds, which the host records among the started services. */
    private final Intent[] bindIntents = {
            new Intent("com.lorlero.RuakRuakPikatanmp3.audio.action.START", null, app, AudioService.class),
            new Intent(app, AudioCacheService.class)};
    /** Every intent handed to a started service, in order. */
    final List<Intent> started = new ArrayList<>();
    private int startId;

    ScreenHost() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (Intent bindIntent : bindIntents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, bindIntent.getComponent(),
                    service(bindIntent.getComponent().getClassName()).onBind(bindIntent));
        }
    }

    /**
     * The one running instance of a service class, created on first use.
     */
    <T extends Service> T service(Class<T> serviceClass) throws Exception {
        return serviceClass.cast(service(serviceClass.getName()));
    }

    private Service service(String className) throws Exception {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            services.put(className, controller);
        }
        return controller.get();
    }

    /**
     * Runs the main looper and hands each started service its intent until neither has work
     * left. The pauses let IntentServices and AsyncTasks finish on their threads and post back.
     */
    void settle() throws Exception {
        for (int round = 0, quiet = 0; quiet < 3 && round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(50);
            } else if (intent.getComponent() != null && !isBind(intent)) {
                quiet = 0;
                started.add(intent);
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Settles until done holds, for at most ten seconds, and tells whether it does.
     */
    boolean settleUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
        }
        return done.getAsBoolean();
    }

    /**
     * Destroys the services, which ends the IntentServices' worker threads.
     */
    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    private boolean isBind(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }
}
