/*
 * Tests build one host, bind or open what they need, and call run after each action so that
 * started services, queued intents and main-looper messages all finish before the test asserts.
 * The services map keeps one instance per class, which run, bindCache and the tests share. open
 * and choose drive screens through the launcher intent and the item dialogs and then call run.
 * listen gathers local broadcasts into a list that keeps filling as the test goes on.
 */
package com.draderen.selenagomezdailyoffical;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the Android host's part for tests and the start runner: one instance of each service, the
 * started intents run as Android runs them, the cache service bound, AsyncTasks run in line.
 */
final class AppHost {
    /**
     * Prefix of the cache service's action, extra and broadcast names, as the tests build them.
     */
    static final String CACHE = "com.example.selenagomezdailyoffical.";
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    /** A new host in a new process: no state is left from an earlier one. */
    AppHost() throws Exception {
        // Both fields are static, so clearing them means that a host built partway through a test,
        // as in the restart tests, starts with none of the first host's state.
        for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("cacheMaps")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // doInBackground runs on the calling thread, while onPostExecute still waits on the main
        // looper, which run idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Reuses the instance made earlier, so a service started a second time keeps its fields,
        // as a single running Android service would.
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** The cache service, bound as Android hands its binder to bindService. */
    AudioCacheService bindCache() {
        AudioCacheService cache = service(AudioCacheService.class);
        Intent intent = new Intent(app, AudioCacheService.class);
        // Registers the service's own binder for this intent, so a bindService call with it gets
        // what onBind returns.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(intent));
        return cache;
    }

    /**
     * Runs the started services until the app is idle. Each batch of started intents reaches
     * onStartCommand on arrival; an IntentService then handles the rest one by one.
     */
    void run() throws Exception {
        // Loops because handling one batch can start more services, and stops only when idling
        // leaves no started intent pending.
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
                started.add(intent);
            if (started.isEmpty())
                return;
            List<Intent> queued = new ArrayList<>();
            for (Intent intent : started) {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                if (!(service instanceof IntentService) && intent.getAction() == null)
                    continue; // bindService lists the bound intent among the started ones
                // Plain services and CANCEL intents go straight to onStartCommand, so a cancel
                // takes effect before the queued work runs. Other IntentService intents wait in
                // the order they arrived.
                if (!(service instanceof IntentService))
                    service.onStartCommand(intent, 0, 1);
                else if (intent.getAction() != null && intent.getAction().endsWith("action.CANCEL"))
                    service.onStartCommand(intent, 0, 1);
                else
                    queued.add(intent);
            }
            for (Intent intent : queued) {
                // getDeclaredMethod finds onHandleIntent only when the service's own class
                // declares it.
                Service service = services.get(Class.forName(intent.getComponent().getClassName()));
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.invoke(service, intent);
                // Idles after each intent so that its broadcasts and posted results arrive before
                // the next intent runs.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Opens a screen as the launcher does and runs what it starts. */
    <T extends PlaylistActivity> ActivityController<T> open(Class<T> screen) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
        run();
        return controller;
    }

    static ListView tracks(PlaylistActivity screen) {
        return (ListView) screen.findViewById(R.id.tracks);
    }

    /** Taps a track and gives its item dialog. */
    static AlertDialog tap(PlaylistActivity screen, int position) {
        ListView tracks = tracks(screen);
        // Builds the row view for the position so that the click listener receives a real view,
        // position and id.
        tracks.performItemClick(tracks.getAdapter().getView(position, null, tracks), position, position);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a track, picks the action and runs what follows. */
    void choose(PlaylistActivity screen, int position, ItemResult action) throws Exception {
        // The dialog's item index is the ItemResult ordinal, so the enum order must match the
        // order of the dialog's items.
        shadowOf(tap(screen, position)).clickOnItem(action.ordinal());
        run();
    }

    /** Collects the local broadcasts with these actions. */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Added so that broadcasts carrying the default category still match. An intent with no
        // categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
