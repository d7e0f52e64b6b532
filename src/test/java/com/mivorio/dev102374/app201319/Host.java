package com.mivorio.dev102374.app201319;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.mivorio.dev102374.app201319.stubserver.PodcastServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The part of Android that Robolectric, as the host, leaves out: it runs started services, hands
 * the screens the binders of the services they bind, lets MediaPlayer play any source and waits for
 * background work. Make one per test: Robolectric resets the shadows this sets up after each test.
 */
public final class Host {
    // The screens bind the cache service with this intent only.
    private static final String CACHE_START = "com.mivorio.dev102374.app201319.AudioCache.action.START";

    private final Application app = RuntimeEnvironment.getApplication();
    // One live instance per service class, as Android keeps at most one per process.
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final AtomicInteger pendingAsyncTasks = new AtomicInteger();
    // What an AsyncTask threw: Android would end the app, so settle reports it.
    private volatile RuntimeException asyncTaskFailure;
    private int lastStartId;
    private PodcastServer server;

    public Host() {
        // Each test is a fresh start of the app's process: the statics that outlive a screen or
        // a service begin empty, as they would in a new process.
        ReflectionHelpers.setStaticField(Podcast_1597442015_29978c032e_PlaylistManager.class, "loadedPlaylist", null);
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
        ReflectionHelpers.setStaticField(AudioService.class, "expandedPlaylistId", null);
        ReflectionHelpers.setStaticField(AudioService.class, "runningService", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sharedCaches", null);
        // Else an earlier test's screens, still registered, would receive this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);

        // Every data source plays for a minute and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        // AsyncTask.execute still runs tasks one at a time on a real background thread; the count
        // lets settle wait for them. A task's result is posted to the main looper before its count
        // drops, so settle sees that too.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            pendingAsyncTasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    command.run();
                } catch (RuntimeException e) {
                    asyncTaskFailure = e;
                } finally {
                    pendingAsyncTasks.decrementAndGet();
                }
            });
        });

        // Android does not call onServiceDisconnected on unbindService; Robolectric does by default.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Robolectric connects a binding only to a binder registered beforehand, so the two services
        // the screens bind live from the start. It keeps one binder for any intent plus binders for
        // exact intents (action and component): AudioService, bound with several actions, takes the
        // first and the cache service's START intent the second.
        Intent audioIntent = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            service(AudioService.class).onBind(audioIntent));
        Intent cacheIntent = new Intent(CACHE_START, null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
            new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cacheIntent));
    }

    /** Starts the stub podcast server and points the JVM's HTTP proxy at it. */
    public PodcastServer startServer() throws IOException {
        server = new PodcastServer();
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** The proxy settings are JVM-wide, so they go before a later test could reach a dead port. */
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** No active network: the list then shows the bundled playlist and offers no refresh. */
    public static void goOffline() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** A layout pass on a phone-sized screen: a RecyclerView creates its rows only in one. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The live instance of a service, created (onCreate) on first use as startService would. */
    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(controller(cls).get());
    }

    /**
     * Runs the app until nothing is left to do now: the main looper's due messages, started
     * services (PendingIntent.send of a service intent records a start too), IntentService workers
     * and AsyncTasks. The clock does not move, so delayed messages (timers, playback progress) wait
     * for the test to advance it. Returns false when work was still going at the timeout.
     */
    public boolean settle(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        while (true) {
            if (asyncTaskFailure != null) {
                throw new IllegalStateException("an AsyncTask crashed the app", asyncTaskFailure);
            }
            mainLooper.idle();
            // First: destroying a finished worker runs the main looper, whose receivers may start
            // services or tasks that the next checks must see.
            boolean busy = !workersIdle();
            busy |= deliverStartedServices();
            busy |= pendingAsyncTasks.get() > 0;
            // Checked last: background work posts its results here before it counts as done.
            busy |= !mainLooper.isIdle();
            if (!busy) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** settle with a 10 second limit, failing when the app is still busy after it. */
    public void settle() {
        if (!settle(10000)) {
            throw new IllegalStateException("the app was still busy after 10 s");
        }
    }

    // Robolectric's startService only records the intent; Android would create the service if
    // needed and call onStartCommand with a new start id.
    private boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            controller(serviceClass(intent)).withIntent(intent).startCommand(0, ++lastStartId);
            delivered = true;
        }
        return delivered;
    }

    // An IntentService works on its own looper thread. Once that is idle it has stopped itself
    // with its last start id, so Android would destroy it: a later start gets a fresh instance.
    private boolean workersIdle() {
        boolean idle = true;
        Iterator<ServiceController<? extends Service>> it = services.values().iterator();
        while (it.hasNext()) {
            ServiceController<? extends Service> controller = it.next();
            Service service = controller.get();
            if (!(service instanceof IntentService)) {
                continue;
            }
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            if (!shadowOf(looper).isIdle()) {
                idle = false;
            } else if (shadowOf(service).isStoppedBySelf()) {
                controller.destroy();
                it.remove();
            }
        }
        return idle;
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            services.put(cls, controller);
        }
        return controller;
    }

    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service class for " + intent, e);
        }
    }
}
