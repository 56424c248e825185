package net.jalrotra.nandaiuy.omno;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    /**
     * Fields start empty, not null, so a tag never read reads as "".
     */
    public String artist = "";
    public String album = "";
    public String year = "";
}
