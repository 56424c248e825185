package net.jalrotra.nandaiuy.omno;

/**
 * A track of a playlist: its title, the URL of its file (path), a description and its type.
 */
public class AudioItem {
    public final String title;
    /**
     * Holds the track's URL. It is the key used with the audio cache.
     */
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
