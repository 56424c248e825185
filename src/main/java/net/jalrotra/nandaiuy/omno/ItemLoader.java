package net.jalrotra.nandaiuy.omno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a track's file through the audio cache, downloading it when it is not cached yet, and
 * tells a {@link LoadListener} how it went.
 */
public class ItemLoader extends BroadcastReceiver {
    public interface LoadListener {
        /**
         * @param code -1 for an error that the cache broadcast, -3 when the download was refused
         */
        void onMessage(String message, int code);

        void onResult(DownloadResult result);
    }

    private final Context context;
    private final AudioCacheService service;
    private AudioItem item;
    private LoadListener listener;

    public ItemLoader(Context context, AudioCacheService service) {
        this.context = context;
        this.service = service;
    }

    public void load(AudioItem item, LoadListener listener) {
        this.item = item;
        this.listener = listener;
        String path = service.getItemPath(item.path);
        // The cached flag alone is not enough: a file missing from disk is downloaded again.
        if (service.isItemCached(item.path) && new File(path).exists()) {
            // Answered at once, before any receiver is registered.
            listener.onResult(new DownloadResult(item.path, path, true));
            return;
        }
        IntentFilter filter = new IntentFilter("net.jalrotra.nandaiuy.omno.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("net.jalrotra.nandaiuy.omno.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("net.jalrotra.nandaiuy.omno.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before queueDownload, so a broadcast sent while queueing is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // A refused download unregisters and reports code -3 with an empty path.
        if (!service.queueDownload(item.path)) {
            finish(context.getString(R.string.no_network), -3, "");
        }
    }

    private void finish(String message, int code, String path) {
        // Every ending unregisters first, so a loader reports at most one result.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        if (message != null) {
            listener.onMessage(message, code);
        }
        // Success only when there is no message.
        listener.onResult(new DownloadResult(item.path, path, message == null));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("net.jalrotra.nandaiuy.omno.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
            // The cache's error broadcast names no URL: it is this track's only when the cache
            // marked the track as failed.
            CacheItem cached = service.getItem(item.path);
            if (cached != null && cached.status == CacheItem.Status.ERROR) {
                String message = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FILE");
                finish(message != null && message.length() > 0 ? message : context.getString(R.string.load_error), -1, "");
            }
        } else if (item.path.equals(intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FROM_URI"))) {
            // The local file comes from the broadcast's TO_PATH.
            finish(null, 0, intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.TO_PATH"));
        }
    }
}
