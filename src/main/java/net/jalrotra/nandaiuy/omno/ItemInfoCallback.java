package net.jalrotra.nandaiuy.omno;

/**
 * Told, on the main thread, the tags read for a track.
 */
public interface ItemInfoCallback {
    /**
     * Tags the file lacks come as empty strings, not null.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
