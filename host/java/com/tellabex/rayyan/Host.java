/*
 * Plays the device's part for tests by calling service lifecycle methods directly. service() keeps
 * one created instance per class, and bindAudioCache registers that instance's binder for
 * bindService. runStartedServices repeatedly idles the main looper, hands each recorded start to
 * its instance, then idles the paused IntentService loopers. await repeats runStartedServices
 * until a condition holds. The constructor must run before the app registers any local receiver,
 * since it clears the broadcast manager's singleton.
 */
package com.tellabex.rayyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part for the app under Robolectric, and no more: hands AudioCacheService
 * to whoever binds it, and runs each service that the app starts in one running instance of it,
 * an IntentService's work on its own worker thread.
 */
final class Host {
    /**
     * The test's application, whose shadow records the services the app starts and answers
     * bindService.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class name, created on first use and kept, so every start and the
     * bind reach the same object.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Counts every start across all services: the first delivered intent gets 1, the next 2, and
     * so on.
     */
    private int startId;
    /**
     * The instance handed out for binding; runStartedServices uses it to tell the bind's recorded
     * intent from real starts.
     */
    private Service bound;

    /** Starts as a new process would, with no local broadcast receivers left from an earlier run. */
    Host() {
        // Clearing the static singleton makes the next LocalBroadcastManager.getInstance build a
        // fresh one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                // buildService and create run onCreate, as the system would on the first start or
                // bind.
                Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                // An IntentService's worker waits until runStartedServices lets it work.
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).pause();
                }
                return service;
            } catch (ClassNotFoundException e) {
                // The lambda can't throw the checked ClassNotFoundException, so it leaves wrapped
                // as an unchecked one.
                throw new IllegalStateException(e);
            }
        });
    }

    /** Creates AudioCacheService, as binding it would, and hands its binder to whoever binds it. */
    AudioCacheService bindAudioCache() {
        AudioCacheService service = (AudioCacheService) service(AudioCacheService.class.getName());
        bound = service;
        // From here on, the app's bindService for this component is answered with this binder, so
        // the app and the test share one AudioCacheService.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /**
     * Delivers what the main thread has pending, then each started intent to its service, then
     * lets the IntentServices work through what they were given; again until nothing is started.
     */
    void runStartedServices() {
        // The first idle runs what the activity has posted, which may start services; the loop
        // ends only when an idle leaves no started intent behind.
        for (shadowOf(Looper.getMainLooper()).idle(); shadowOf(application).peekNextStartedService() != null;
                shadowOf(Looper.getMainLooper()).idle()) {
            List<Looper> workers = new ArrayList<>();
            // All recorded starts are delivered before any worker runs, so each IntentService sees
            // its whole batch queued.
            for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
                Service service = service(intent.getComponent().getClassName());
                // Robolectric lists a bind among the started services, but a bind starts nothing.
                if (service == bound && intent.getAction() == null) continue;
                // Robolectric only records startService, so the start is delivered here; for an
                // IntentService, onStartCommand queues the intent on its paused looper.
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    workers.add((Looper) ReflectionHelpers.getField(service, "mServiceLooper"));
                }
            }
            // Idling each worker runs its queued onHandleIntent calls; those may start more
            // services or post to the main thread, which the next round picks up.
            for (Looper worker : workers) shadowOf(worker).idle();
        }
    }

    /** Runs the app until the condition holds, for ten seconds at most. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds from now, on the wall clock.
        long end = System.currentTimeMillis() + 10000;
        // The app is run once before the first check and again after each 10 ms pause, so work on
        // other threads gets time to finish between rounds.
        for (runStartedServices(); !condition.getAsBoolean(); runStartedServices()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }
}
