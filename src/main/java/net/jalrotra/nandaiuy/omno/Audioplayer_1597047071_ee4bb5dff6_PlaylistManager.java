package net.jalrotra.nandaiuy.omno;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for background processing in order to
 * load/save playlists or to expand them.
 *
 * @see IntentService
 */
public class Audioplayer_1597047071_ee4bb5dff6_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "net.jalrotra.nandaiuy.omno";
    private static final String CLASS_NAME = "PlaylistManager";
    private static final String ACTION_PREFIX = "net.jalrotra.nandaiuy.omno.Audioplayer_1597047071_ee4bb5dff6.PlaylistManager.";

    /**
     * {@link SharedPreferences} written only to be able to handle the
     * playlist status from other Activities/classes
     */
    private static final String SHARED_PREFERENCES_NAME = PACKAGE_NAME + ".Audioplayer_1597047071_ee4bb5dff6." + CLASS_NAME;

    // Helpers --------------------------------------------------------------------------------------------------
    /**
     * For local broadcasts
     */
    private LocalBroadcastManager broadcastManager;
    // Auxiliar references to the last working instances, so we can cancel them
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    // Auxiliar flag to prematurely stop the operations
    private volatile boolean cancelled;
    // Last loaded or expanded playlist, shared with other components
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    private static Playlist currentPlaylist;

    // PLAYLIST -------------------------------------------------------------------------------------------------
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loads a playlist from the app files
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist ret = null;
        loader = new Playlist.Loader();
        PlaylistStatus loadError = null;
        // Load from app files
        try {
            long beforeLoad = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && loader.state != Playlist.Loader.LoadState.ERROR) {
                // Age is measured from before the load started, so time spent reading the file
                // is not counted against the limit.
                long age = beforeLoad - loader.timestamp;
                // A max age of zero or less disables the age check. A negative age (a stored
                // timestamp in the future) counts as stale.
                if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                    // The playlist is built and published only when the loader finished
                    // neither cancelled nor in ERROR and the age check passed.
                    ret = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // Update the service memory
                    AudioService.onPlaylistLoaded(ret);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.state == Playlist.Loader.LoadState.ERROR) {
                loadError = PlaylistStatus.ERROR_LOADING;
            }
        } catch (FileNotFoundException e) {
            // No playlist stored
            loadError = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            loadError = PlaylistStatus.ERROR_LOADING;
            e.printStackTrace();
        }
        // Exceptions are mapped to a status after the try block, so both catch paths share a
        // single setStatus call.
        if (loadError != null) {
            setStatus(loadError);
        }
        return ret;
    }
    /**
     * We need to call this from outside, to know whether the playlist is being loaded
     *
     * @param context ContextWrapper Which context we can use to open the SharedPreferences.
     * @return UNKNOWN when no status is found in SharedPreferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // The preferences are opened by name, so any context of this app can read the status this
        // service writes.
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(SHARED_STATUS_KEY)) {
            // valueOf throws if the stored string is no longer a PlaylistStatus constant, for
            // example after a constant is renamed.
            ret = PlaylistStatus.valueOf(settings.getString(SHARED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }
    /**
     * Sets the status and keeps it, so it can be read from outside
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory field serves this instance (broadcastError reads it). The preference copy
        // serves readers in other components.
        this.status = status;
        // Writing on every change keeps the stored status in step with the field, so outside
        // readers see each transition.
        saveStatus(SHARED_STATUS_KEY, status);
    }
    /**
     * Writes a string at SharedPreferences, just in case an Activity needs to read whether we are loading or not
     *
     * @param key String The key to save in SharedPreferences
     * @param value PlaylistStatus
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() is synchronous, so a reader started after this call sees the new
                // status. This runs on the IntentService worker thread.
                editor.commit();
            }
        }
    }
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // A null or empty filename, or no playlist, skips saving entirely and falls through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is replaced, so onDestroy, which checks the status,
            // leaves this loader's state alone.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Every path that does not reach a successful save reports ERROR_SAVING with the filename,
        // which may be null.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Communicates a playlist was saved to the app files
     *
     * @param filename String
     */
    private void broadcastSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_INTENT_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Reports an error while loading, saving or expanding
     *
     * @param filename String
     * @param playlistId String
     */
    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_INTENT_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes with the error, so receivers can tell which operation failed and
        // how.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Checks whether the background service is saving or expanding
     *
     * @param context
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an expand can end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Checks whether the background service is loading or expanding
     *
     * @param context ContextWrapper
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading, because an expand replaces the current playlist.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Checks whether the background service is expanding
     *
     * @param context ContextWrapper
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    // PUBLIC ---------------------------------------------------------------------------------------------------
    /**
     * Returns a prepared intent to load the given playlist file.
     *
     * @param context Context The caller context
     * @param filename String
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent ret = new Intent(LOAD_INTENT_ACTION, null, context, Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.class);
        ret.putExtra(FILENAME_EXTRA, filename);
        // Override the max age with 0. This intent is to manually load the playlist, and that bypasses the limit
        ret.putExtra(MAX_AGE_MILLISECONDS_EXTRA, 0L);
        return ret;
    }
    public static String actionPrefix() {
        return ACTION_PREFIX;
    }
    // LIFECYCLE ------------------------------------------------------------------------------------------------
    public Audioplayer_1597047071_ee4bb5dff6_PlaylistManager() {
        super("Audioplayer_1597047071_ee4bb5dff6_PlaylistManager");
    }
    /**
     * Sets up the Broadcast manager
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /**
     * Cancels the pending or running loader (unless saving) and expander
     */
    @Override
    public void onDestroy() {
        // A loader running a save is not cancelled here, so a save that is under way is not
        // abandoned.
        if (status != PlaylistStatus.SAVING) {
            // Register the intention to cancel in the loader, if it is pending to run or still running
            if (loader != null) {
                // Only a pending or running loader is marked. Finished states are left as they
                // are, so the outcome still reads correctly.
                if (loader.state == Playlist.Loader.LoadState.PENDING || loader.state == Playlist.Loader.LoadState.RUNNING) {
                    loader.state = Playlist.Loader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.Expander.ExpandState.PENDING || expander.state == Playlist.Expander.ExpandState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    /**
     * This is called per each queued intent.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_INTENT_ACTION.equals(action)) {
                // LOADING is stored before any work starts, so isLoading reports true for the
                // whole operation.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // One day by default
                final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECONDS_EXTRA, DateUtils.DAY_IN_MILLIS);
                Playlist pl = null;
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation takes priority over a result: even a loaded playlist is dropped
                    // if any cancel flag was raised meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_INTENT_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update the service memory
                            currentPlaylist = pl;
                            broadcast.putExtra(FILENAME_EXTRA, filename);
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, pl.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            // This covers NOT_FOUND, STALE and ERROR_LOADING, as well as a loader
                            // that stopped without throwing. The status extra tells them apart.
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_INTENT_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(STATUS_EXTRA, status.name());
                            broadcast.putExtra(FILENAME_EXTRA, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_INTENT_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // Expanding works on the playlist last loaded or expanded. With none present, the
                // request ends as ERROR_EXPANDING.
                final Playlist originalPlaylist = Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (originalPlaylist != null) {
                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // would throw for it.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename disables saving. A null filename still passes this check,
                    // and savePlaylist then rejects it.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    playlistId = originalPlaylist.id;

                    // A cancel that arrived before this intent was handled stops the expand before
                    // any work is done.
                    if (cancelled) {
                        // Reported below as CANCELLED_EXPANDING, once
                    } else {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.Expander(originalPlaylist.id, originalPlaylist.name);
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The playlist's metadata is copied onto the expander, so the
                            // expanded playlist keeps the original's description, image,
                            // language and version.
                            expander.description = originalPlaylist.description;
                            expander.imageUrl = originalPlaylist.imageUrl;
                            expander.language = originalPlaylist.language;
                            expander.version = originalPlaylist.version;
                            pl = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel raised while setTracks or build ran wins over any playlist that was
                    // produced.
                    if (cancelled || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Update the service memory
                        AudioService.onPlaylistExpanded(pl);
                        // Broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED_INTENT_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the current one before it is broadcast
                        // and saved. A later SAVE intent then writes the expanded version.
                        currentPlaylist = pl;
                        broadcast.putExtra(PLAYLIST_ID_EXTRA, pl.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // Save the expanded playlist
                        if (saveAfterExpanding) {
                            // The save reuses this worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_INTENT_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the current shared playlist. With none present, savePlaylist
                // reports ERROR_SAVING.
                Playlist pl = Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(pl, filename);
            } else if (CANCEL_INTENT_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * We are reacting only to our cancellation commands, receiving through this intent.
     *
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel takes effect at once instead of
            // waiting behind queued intents.
            if (CANCEL_INTENT_ACTION.equals(action)) {
                // Flag the cancellation and cancel the loader/expander, if they are not null
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service and triggers onDestroy, so the intents still queued
                // are not handled.
                stopSelf();
            }
        }
        // The super call still enqueues the intent, including a cancel, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    // CONSTANTS ------------------------------------------------------------------------------------------------
    /**
     * Intent actions
     */
    /** Incoming */
    private static final String LOAD_INTENT_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String SAVE_INTENT_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_INTENT_ACTION = ACTION_PREFIX + "action.CANCEL";
    private static final String EXPAND_INTENT_ACTION = ACTION_PREFIX + "action.EXPAND";
    /** Outgoing */
    private static final String PLAYLIST_LOADED_INTENT_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_INTENT_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_INTENT_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_INTENT_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_INTENT_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * SharedPreferences
     * Just to write/read the state from outside
     */
    private static final String SHARED_STATUS_KEY = "STATUS";

    /**
     * Intent Extras keys
     */
    private static final String FILENAME_EXTRA = PACKAGE_NAME + "." + CLASS_NAME + ".extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = PACKAGE_NAME + "." + CLASS_NAME + ".extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = PACKAGE_NAME + "." + CLASS_NAME + ".extra.STATUS";
    private static final String MAX_AGE_MILLISECONDS_EXTRA = PACKAGE_NAME + "." + CLASS_NAME + ".extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = PACKAGE_NAME + "." + CLASS_NAME + ".extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = PACKAGE_NAME + "." + CLASS_NAME + ".extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = PACKAGE_NAME + "." + CLASS_NAME + ".extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = PACKAGE_NAME + "." + CLASS_NAME + ".extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = PACKAGE_NAME + "." + CLASS_NAME + ".extra.SAVE_AFTER_EXPANDING";
}
