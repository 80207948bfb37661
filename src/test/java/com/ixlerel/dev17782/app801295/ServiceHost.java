package com.ixlerel.dev17782.app801295;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test-side stand-in for Android's service manager. Under Robolectric, startService and bindService only record
 * intents; this host creates each started service once per class (as Android does), hands it every started intent
 * through onStartCommand, answers bindService with a real AudioService's binder, and {@link #settle()} waits until
 * the IntentServices' worker threads, AsyncTasks and the main looper have nothing left to do.
 * Create one per test, after Robolectric has set the application up; it also drops the receivers of earlier tests.
 */
public final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services are kept in creation order, which is the order settle idles their workers in.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private final AtomicInteger pendingTasks = new AtomicInteger();
    /**
     * AsyncTasks run on real threads here, so settle has to poll pendingTasks for them to finish.
     */
    private final ExecutorService taskThreads = Executors.newCachedThreadPool();
    private int startId;

    public ServiceHost() {
        // The support library keeps one LocalBroadcastManager for the process: drop earlier tests' receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            // The count goes up before the task is handed over, so settle never sees zero between
            // submission and run.
            pendingTasks.incrementAndGet();
            taskThreads.execute(() -> {
                try {
                    command.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
        // bindService returns this instance's binder, so screens that bind and tests that call
        // service(AudioService.class) share one AudioService.
        AudioService audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
    }

    /** The running instance of a service class, created (onCreate) on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Hands every recorded start intent to its service and waits until all work is done; returns how many. */
    public int settle() {
        int delivered = 0;
        // Each round can start new services or tasks; 1000 rounds that never go quiet are reported
        // as a hang.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                delivered++;
                busy = true;
            }
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    // Returns once the worker has run everything queued so far.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
            while (pendingTasks.get() > 0) {
                busy = true;
                sleep(5);
            }
            // The host is quiet only when a full round delivered nothing, waited on no task and
            // left the main looper idle.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return delivered;
            }
        }
        throw new AssertionError("services did not settle");
    }

    /** Delivers one start intent to its service without waiting. */
    public void deliver(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // startId counts up from 1 across all services, not per service.
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
