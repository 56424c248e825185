package net.jalrotra.nandaiuy.omno;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of the audio cache: the file downloaded for an URL.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * Empty strings, not null, mean unset. pathOf tests their length, and save writes them with
	 * writeUTF, which rejects null.
	 */
	public String url = "";
	public String fileName = "";
	public String path = "";
	public int size;
	public boolean cached;	// El archivo está completo en disco
	public Status status = Status.READY;
	public final Map<Integer, Status> groupStatus = new HashMap<>();	// Estado por id de grupo

	public CacheItem(String url) {
		this.url = url;
	}

	public static CacheItem empty() {
		return new CacheItem("");
	}
}
