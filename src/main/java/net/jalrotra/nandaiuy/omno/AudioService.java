package net.jalrotra.nandaiuy.omno;

/**
 * The audio service's memory of the playlist last loaded or expanded.
 */
public class AudioService {
    /**
     * volatile, so a playlist set on one thread is seen by reads on any other.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
