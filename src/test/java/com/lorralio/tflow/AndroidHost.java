/*
 * Test harness that drives AudioCacheService the way Android would. The constructor resets the
 * LocalBroadcastManager singleton, makes AsyncTasks run in place, and registers one receiver for
 * the AudioCache broadcasts. send, start, stop and connect each end by calling run, so every
 * broadcast and every service that a step sets off, including those started by other services, has
 * been handled before the call returns. The tests then read what happened from broadcasts, using
 * last.
 */
package com.lorralio.tflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the example and the tests. Robolectric records each started service
 * without running it: run() creates and starts each recorded service in turn, until none is left
 * and the main looper is idle. AudioCacheService is created once and then kept, as Android keeps a
 * started service; an IntentService does its work on the calling thread and is destroyed.
 * Every com.lorralio.tflow.AudioCache.broadcast.* that the app sends is kept in broadcasts.
 */

final class AndroidHost {

    /**
     * Only these names, joined to the AudioCache prefix, are recorded; FileDownloader's own
     * broadcasts use another prefix and never show up in broadcasts.
     */
    static final String[] ACTIONS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
            "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * LocalBroadcastManager delivers sendBroadcast through the main looper, so the list fills only
     * when run idles that looper.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    AudioCacheService service;
    /**
     * Grows by one with each onStartCommand and is never reset, not even by stop, so start ids
     * keep rising as they do on Android.
     */
    private int startId;

    AndroidHost() {
        // Each test is a new process of the app: the LocalBroadcastManager of an earlier test, with
        // the receivers of its services, is dropped.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The app's AsyncTasks run on the calling thread; their results come through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS)
            filter.addAction("com.lorralio.tflow.AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    // Returns an intent for AudioCacheService with the action com.lorralio.tflow.AudioCache.action.NAME.
    Intent command(String name) {
        // The intent names AudioCacheService as its component, which is how run sends it to the
        // kept service.
        return new Intent("com.lorralio.tflow.AudioCache.action." + name, null, app,
                AudioCacheService.class);
    }

    // Sends the intent as a component of the app would, and runs what follows.
    AndroidHost send(Intent intent) {
        app.startService(intent);
        // run handles the command and everything it sets off; returning this lets a test chain
        // calls.
        run();
        return this;
    }

    // Starts AudioCacheService with START and returns it.
    AudioCacheService start() {
        send(command("START"));
        // Returns the instance that run built for the first intent sent to AudioCacheService, and
        // keeps using it afterwards.
        return service;
    }

    // Destroys AudioCacheService, as Android does when its process ends, and runs what follows.
    void stop() {
        // Only onDestroy is called; the next intent for AudioCacheService builds and creates a new
        // instance, because service is set to null.
        service.onDestroy();
        service = null;
        run();
    }

    // Sets whether the active network is connected and sends CONNECTIVITY_CHANGE, as Android does.
    void connect(boolean connected) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // DetailedState.valueOf(state.name()) works because both enums have CONNECTED and
        // DISCONNECTED.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0,
                true, state));
        // A system broadcast rather than a local one, since NetworkChecker is declared in the
        // manifest for it; run then delivers it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run();
    }

    void run() {
        for (Intent next; ; ) {
            // The looper is idled first, so broadcasts and posted results from the last step are
            // handled, and they may start more services.
            shadowOf(Looper.getMainLooper()).idle();
            // The loop stops only when the looper is idle and no started service is waiting.
            if ((next = shadowOf(app).getNextStartedService()) == null)
                return;
            if (AudioCacheService.class.getName().equals(next.getComponent().getClassName())) {
                // The service is built and created only once, so later intents reach the same
                // instance, as Android delivers them to a started service that is still alive.
                if (service == null)
                    service = Robolectric.buildService(AudioCacheService.class, next).create().get();
                service.onStartCommand(next, 0, ++startId);
            } else {
                try {
                    // Every other component must be an IntentService of the app; asSubclass throws
                    // ClassCastException for anything else.
                    Class<? extends IntentService> type = Class.forName(next.getComponent()
                            .getClassName()).asSubclass(IntentService.class);
                    // handleIntent runs onHandleIntent on the test thread, and destroy follows, so
                    // each intent gets a new instance, as a finished IntentService would.
                    Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    // Returns the last broadcast com.lorralio.tflow.AudioCache.broadcast.NAME, or null.
    Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // The list is in delivery order, so the last match is the most recent broadcast of
            // that name.
            if (intent.getAction().equals("com.lorralio.tflow.AudioCache.broadcast." + name))
                found = intent;
        }
        return found;
    }
}
