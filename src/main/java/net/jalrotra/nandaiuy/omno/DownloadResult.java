package net.jalrotra.nandaiuy.omno;

/**
 * What an ItemLoader got for a track: its URL, the local file and whether it succeeded.
 */
public class DownloadResult {
    public final String url;
    /**
     * Empty for the failures that ItemLoader reports.
     */
    public final String path;
    public final boolean success;

    public DownloadResult(String url, String path, boolean success) {
        this.url = url;
        this.path = path;
        this.success = success;
    }
}
