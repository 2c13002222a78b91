/*
 * Lets Robolectric tests run the app's screens and services end to end, with one host per test.
 * The constructor resets the support broadcast manager and gives every MediaPlayer data source a
 * day-long duration. It also creates AudioService and registers its binder, so screens can bind
 * before any test code runs. Services live in a map keyed by class name; runStartedServices feeds
 * them queued start intents with rising start ids, and destroyStopped compares those ids with the
 * ones passed to stopSelf. Tests start the station before launching a screen that reads it, drive
 * the UI, wait with until, and call stop at the end.
 */
package com.mivorio.dev137436.app236898;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import station.StationServer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Does the Android host's part that Robolectric leaves to its caller: runs the station the
 * resource arrays name (stubs/station on this machine), gives Robolectric's MediaPlayer the media
 * info of its URLs, creates and binds AudioService as BIND_AUTO_CREATE would, hands every started
 * service its start command and destroys it once it stops itself (a bound one stays), opens a
 * screen through its launcher intent, and runs the main looper until a condition holds.
 */
public final class AndroidHost {
    /** The port the resource arrays name. */
    public static final int STATION_PORT = 8019;
    /** A live stream has no end; a day stands for it. */
    private static final int STREAM_DURATION = 24 * 60 * 60 * 1000;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until startStation runs, which is why stop checks it.
     */
    public StationServer station;
    /**
     * One instance per service class name; an entry is removed only when destroyStopped destroys
     * that service.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * The start id last handed to each service, which destroyStopped matches against its stopSelf
     * id.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Kept out of destroyStopped, so the bound player survives its own stopSelf calls.
     */
    private final AudioService player;
    /**
     * Shared by all services and never reset, so the first id handed out is 1 and ids never repeat
     * within a host.
     */
    private int startId;

    public AndroidHost() {
        // Each test starts the app anew, as a new process does: the support library's broadcast
        // manager of an earlier test, and what its leftover threads still send, stay behind.
        try {
            // Clearing the static singleton field makes the next getInstance build a fresh manager
            // with no receivers registered.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // MediaInfo takes the duration and then the preparation delay, so every source prepares at
        // once and plays for a day unless a test adds its own info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(STREAM_DURATION, 0));
        // Created first because its onBind supplies the binder below, and service() keeps it in
        // the map so later lookups return this same instance.
        player = (AudioService) service(new Intent(app, AudioService.class));
        Intent bind = new Intent("com.mivorio.dev137436.app236898.audio.action.START", null, app, AudioService.class);
        // Robolectric hands this binder to bindService calls whose intent equals this one, so a
        // screen's bind must use this action and component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), player.onBind(bind));
    }

    public AndroidHost startStation() throws IOException {
        station = new StationServer(STATION_PORT);
        station.start();
        return this;
    }

    public void stop() {
        if (station != null) {
            station.stop();
        }
    }

    /** The running instance of a service class, created on first use. */
    public Service service(Intent intent) {
        // The intent must name a component explicitly, because the class to build is read from it.
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                // Only onCreate runs here; the start command comes later from runStartedServices.
                service = Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /** Hands each intent given to startService to its service, as the system does. */
    public void runStartedServices() {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        // Popping until empty also drains intents that a service starts while handling an earlier
        // one.
        while ((intent = shadow.getNextStartedService()) != null) {
            Service service = service(intent);
            // Recorded before onStartCommand, so a stopSelf(startId) made inside the command
            // already matches.
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
            // A service that stopped itself is destroyed before the next intent, which then builds
            // a fresh instance.
            destroyStopped();
        }
    }

    /**
     * Destroys each service that stopped itself with no id or with its last start id. Robolectric
     * leaves the id at 0 for stopSelf() (start ids here begin at 1).
     */
    private void destroyStopped() {
        // Iterates a copy because matching services are removed from the map inside the loop.
        for (Service service : new ArrayList<>(services.values())) {
            ShadowService shadow = shadowOf(service);
            // Example: after start id 3, stopSelf(2) keeps the service, while stopSelf(3) or a
            // plain stopSelf() (id 0) destroys it.
            if (service != player && shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() <= 0 || Integer.valueOf(shadow.getStopSelfId()).equals(lastStartIds.get(service)))) {
                // Removing through the values view drops the map entry, so the next service() call
                // creates a new instance.
                services.values().remove(service);
                service.onDestroy();
            }
        }
    }

    /** Opens the screen whose launcher entry names this class, the way the launcher does. */
    public <T extends android.app.Activity> ActivityController<T> launch(Class<T> screen) {
        // Restricting to the app's package keeps other launcher entries out of the search.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                Intent intent = new Intent(launcher).setClassName(app, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // setup drives the screen through create, start, resume and visible, as a real
                // launch does.
                ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
                // Lets services the screen started, and tasks it posted, run before the caller
                // sees the screen.
                settle();
                return controller;
            }
        }
        // Reached only when no launcher entry of this package names the class.
        throw new IllegalStateException(screen.getName() + " has no launcher entry");
    }

    /** Runs started services and the main looper once. */
    public void settle() {
        // Three passes, because each can queue new work: looper tasks may start services, and
        // service commands may post tasks.
        for (int i = 0; i < 3; i++) {
            runStartedServices();
            destroyStopped();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Settles until the condition holds, for at most timeoutMillis; answers whether it held. */
    public boolean until(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // A wall-clock deadline, since the station and other background threads run in real time
        // rather than on the looper's clock.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            settle();
            // Checked after a settle, so results that threads posted are delivered before the
            // condition is read.
            if (condition.call()) {
                return true;
            }
            // The deadline is checked only after the condition, so a late settle still gets its
            // check.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // A short sleep gives background threads time to move before the next pass.
            Thread.sleep(20);
        }
    }

    /**
     * Robolectric's ShadowActivity keeps managed dialogs apart from Android's: its removeDialog
     * does not dismiss, onPrepareDialog runs on the first show only, and nothing is saved over a
     * recreation. This lets Activity's own code run instead; robolectric.properties installs it
     * for every test and the start.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // The reflector's Direct methods call Activity's own code and not this shadow, so
            // these overrides do not call back into themselves.
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, activity).removeDialog(id);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Real.class, activity).dismissDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);

            @Direct
            void dismissDialog(int id);
        }
    }
}
