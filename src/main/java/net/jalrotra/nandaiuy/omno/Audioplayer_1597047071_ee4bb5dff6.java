/*
 * Shows the tracks of the current playlist in a RecyclerView, plays a track when it is tapped and,
 * on a long press, reads its tags on a background thread and shows them in a dialog. On creation
 * it starts and binds the audio cache service and asks the playlist manager to load playlist.json;
 * the manager's broadcasts either fill the list or, when the file is not found, start expanding
 * the bundled track arrays. Taps go through ItemLoader and showLoadResult, which replaces the
 * MediaPlayer; a long press uses infoLookup to allow one tag read at a time, and endInfoLookup
 * clears it.
 */
package net.jalrotra.nandaiuy.omno;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: lists the playlist's tracks, plays a track on a tap and shows its info on a
 * long press. Its callbacks are the classes Audioplayer_1597047071_ee4bb5dff6$16 to $19; it has
 * no anonymous classes, whose class files would take their names.
 */
public class Audioplayer_1597047071_ee4bb5dff6 extends Activity
        implements ServiceConnection, View.OnClickListener, View.OnLongClickListener {
    static final String CACHE_FILE_NAME = "audio.cache";
    static final String PLAYLIST_FILE_NAME = "playlist.json";
    /**
     * Prefix of the playlist manager's extra keys, such as its STATUS extra and the EXPAND
     * request's options.
     */
    private static final String MANAGER_EXTRA = "net.jalrotra.nandaiuy.omno.PlaylistManager.extra.";
    static final int INFO_DIALOG = 2;
    static final int WAIT_DIALOG = 3;

    String loadErrorMessage;
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoPath = "";
    boolean infoDialogRequested;
    private String infoText = "";
    private volatile Thread infoLookup; // The track info read that is under way

    AudioCacheService cacheService;
    MediaPlayer player;
    private RecyclerView trackList;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        loadErrorMessage = getString(R.string.load_error);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(new TrackAdapter());

        // Starting the service as well as binding it keeps it running beyond this activity's
        // binding; the START action is set only on the copy of the intent that is started.
        Intent cache = new Intent(this, AudioCacheService.class);
        startService(new Intent(cache).setAction("net.jalrotra.nandaiuy.omno.AudioCache.action.START"));
        bindService(cache, this, BIND_AUTO_CREATE);

        String prefix = Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.actionPrefix();
        // The receiver is registered before the load request is sent, so the manager's reply
        // cannot arrive while nothing is listening.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> serviceBinder = (ServiceBinder<AudioCacheService>) binder;
        // Until this runs cacheService is null and taps are ignored; once connected, the service
        // is pointed at audio.cache through switchCache.
        cacheService = serviceBinder.getService();
        cacheService.switchCache(CACHE_FILE_NAME, false);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cacheService = null;
    }

    /**
     * A null playlist just empties the list; the adapter is told the whole data set changed
     * because tracks is rebuilt in place.
     */
    private void showTracks(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        trackList.getAdapter().notifyDataSetChanged();
    }

    /**
     * First start: no playlist is stored yet, so the bundled tracks are expanded into an empty
     * playlist and saved.
     */
    private void expandBundledTracks() {
        // The current playlist is set on this thread before the EXPAND request is queued, so it is
        // in place when the manager handles that request.
        Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander(getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
        Intent expand = new Intent(Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.actionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.class);
        // These four extras give the resource ids of the file, title, description and type arrays;
        // with SAVE_AFTER_EXPANDING and FILENAME the result goes to playlist.json, the file
        // onCreate loads.
        expand.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.track_files);
        expand.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.track_titles);
        expand.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expand.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        expand.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        expand.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE_NAME);
        startService(expand);
    }

    private AudioItem trackOf(View view) {
        // The row's adapter position indexes tracks, which is the same list the adapter shows.
        return tracks.get(trackList.getChildAdapterPosition(view));
    }

    @Override
    public void onClick(View view) {
        if (cacheService != null) {
            AudioItem item = trackOf(view);
            new ItemLoader(this, cacheService).load(item, new Audioplayer_1597047071_ee4bb5dff6$16(this, item));
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // While a lookup runs, further long presses do nothing until endInfoLookup clears the
        // field, and the wait dialog stays up. Returning true consumes the press, so no click
        // follows it.
        if (infoLookup == null) {
            showDialog(WAIT_DIALOG);
            infoLookup = new Thread(new TrackInfoReader(this, trackOf(view)));
            infoLookup.start();
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog takes infoText when it is created, so composeInfoText has to run before
        // the dialog is first shown.
        if (id == WAIT_DIALOG) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        } else if (id == INFO_DIALOG) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Plays the loaded track, or shows the load error message.
     */
    static void showLoadResult(Audioplayer_1597047071_ee4bb5dff6 activity, AudioItem item, DownloadResult result) {
        // A null or failed result and an IOException while opening the file both end in the toast.
        if (result != null && result.success) {
            try {
                // The previous player is released before a new one replaces it, so only one track
                // plays at a time.
                if (activity.player != null) {
                    activity.player.release();
                }
                activity.player = new MediaPlayer();
                activity.player.setDataSource(result.path);
                // prepare runs synchronously on the calling thread; the path is the local file the
                // loader reported.
                activity.player.prepare();
                activity.player.start();
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(activity, activity.loadErrorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Ends the pending track info lookup, so that another one can start.
     */
    static void endInfoLookup(Audioplayer_1597047071_ee4bb5dff6 activity) {
        activity.infoLookup = null;
    }

    /**
     * Composes the text of the info dialog from the info fields.
     */
    static void composeInfoText(Audioplayer_1597047071_ee4bb5dff6 activity) {
        // The track_info string takes six arguments in the order title, artist, album, year,
        // comment and path.
        activity.infoText = activity.getString(R.string.track_info, activity.infoTitle, activity.infoArtist,
                activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoPath);
    }

    /**
     * Drops the old info dialog, so that showDialog builds it anew with the new text.
     */
    static void removeInfoDialog(Audioplayer_1597047071_ee4bb5dff6 activity) {
        activity.removeDialog(INFO_DIALOG);
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions carry the manager's prefix, so only their endings are compared. A NOT_LOADED
            // broadcast with any status other than NOT_FOUND is ignored, and LOADED and EXPANDED
            // both show the manager's current playlist.
            if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                    expandBundledTracks();
                }
            } else {
                showTracks(Audioplayer_1597047071_ee4bb5dff6_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /**
     * Reads the cached file's tags off the main thread, then hands them to the main thread.
     */
    private static final class TrackInfoReader implements Runnable {
        private final Audioplayer_1597047071_ee4bb5dff6 activity;
        private final AudioItem item;

        TrackInfoReader(Audioplayer_1597047071_ee4bb5dff6 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // cacheService can be set to null on the main thread, so it is read once; with no
            // service, a track not cached or a missing file, $18 is posted instead of reading
            // tags.
            AudioCacheService service = activity.cacheService;
            String path = service != null && service.isItemCached(item.path) ? service.getItemPath(item.path) : "";
            if (path.length() == 0 || !new File(path).exists()) {
                activity.runOnUiThread(new Audioplayer_1597047071_ee4bb5dff6$18(activity, item));
                return;
            }
            // Only artist, album and year are read here; tag turns a missing tag into an empty
            // string.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                TrackInfo info = new TrackInfo();
                info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                // The callback is wrapped so it runs on the main thread with the tags just read.
                activity.runOnUiThread(new TrackInfoDelivery(new Audioplayer_1597047071_ee4bb5dff6$17(activity, item), info));
            } catch (RuntimeException e) {
                endInfoLookup(activity); // $19 only closes the wait dialog
                activity.runOnUiThread(new Audioplayer_1597047071_ee4bb5dff6$19(activity));
            } finally {
                try {
                    retriever.release();
                } catch (IOException | RuntimeException e) {
                    // released or never opened: nothing is left to free
                }
            }
        }

        private static String tag(MediaMetadataRetriever retriever, int key) {
            String value = retriever.extractMetadata(key);
            return value != null ? value : "";
        }
    }

    /**
     * Carries a callback and its TrackInfo across runOnUiThread, so the worker thread never calls
     * the callback itself.
     */
    private static final class TrackInfoDelivery implements Runnable {
        private final ItemInfoCallback callback;
        private final TrackInfo info;

        TrackInfoDelivery(ItemInfoCallback callback, TrackInfo info) {
            this.callback = callback;
            this.info = info;
        }

        @Override
        public void run() {
            callback.onTrackInfo(info);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row forwards taps and long presses to the activity, which finds the track from
            // the row's adapter position.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
            view.setOnClickListener(Audioplayer_1597047071_ee4bb5dff6.this);
            view.setOnLongClickListener(Audioplayer_1597047071_ee4bb5dff6.this);
            return new TrackHolder(view);
        }

        /**
         * The root view of track_item must be a TextView, since the title is set on it through a
         * cast.
         */
        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            ((TextView) holder.itemView).setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Holds nothing beyond the row view; the title is set directly on itemView.
     */
    private static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View itemView) {
            super(itemView);
        }
    }
}
