package net.jalrotra.nandaiuy.omno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Robolectric's part as the host: it runs the services that the app starts, binds
 * AudioCacheService, and delivers the local broadcasts, recording those it listens for.
 */
final class Host extends BroadcastReceiver {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    final List<Intent> broadcasts = new ArrayList<>();
    private int startId;

    Host(String... actions) {
        // Static state outlives a single test, so each Host starts without a current playlist.
        Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.setCurrentPlaylist(null);
        clear(AudioCacheService.class, "sCacheMaps"); // A new process: no cache registered,
        clear(LocalBroadcastManager.class, "mInstance"); // no receiver of an earlier test
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding returns the same instance as cache, so bound clients and tests see one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An IntentFilter without categories rejects any intent that carries one, so DEFAULT is
        // added for broadcasts that set it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the listed actions are recorded; a Host made without any records nothing.
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    private static void clear(Class<?> owner, String staticField) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
    }

    /** The actions of the recorded broadcasts, each without its prefix up to "broadcast.". */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // "net.jalrotra.nandaiuy.omno.AudioCache.broadcast.SAVED" gives "SAVED". An action
            // without "broadcast." loses its first 9 characters instead.
            actions.add(action.substring(action.lastIndexOf("broadcast.") + "broadcast.".length()));
        }
        return actions;
    }

    Intent last() {
        // Throws when nothing was recorded.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** Starts a service as Android would, and runs what follows from it. */
    void start(Intent intent) {
        app.startService(intent);
        run();
    }

    /** Runs every started service and delivers the broadcasts, until nothing is left to do. */
    void run() {
        // The body is empty; step does the work and reports whether there was any.
        while (step()) {
        }
    }

    /** Runs as run() does, waiting for background threads, until done holds. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // 10 s deadline; the assertion lists the broadcasts seen so far.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out; broadcasts: " + actions());
            }
            if (!step()) {
                // Sleeps only when nothing was started, leaving time to background threads.
                Thread.sleep(5);
            }
        }
    }

    private boolean step() {
        // Runs the posted work and delivers the local broadcasts first, since they may start the
        // next service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        try {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioCacheService.class) {
                if (intent.getAction() != null) { // Robolectric records a bind as a start too
                    // Start ids count up from 1 across the Host's life, as Android's do.
                    cache.onStartCommand(intent, 0, ++startId);
                }
            } else {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.IntentService> worker = (Class<? extends android.app.IntentService>) service;
                // Any other service is handled as an IntentService: created, given one intent,
                // then destroyed.
                Robolectric.buildIntentService(worker, intent).create().handleIntent().destroy();
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return true;
    }
}
