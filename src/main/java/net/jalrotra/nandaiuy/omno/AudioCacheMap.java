/*
 * Keeps cache entries keyed by URL in a LinkedHashMap in access order, so every get or put moves
 * an entry to the end and the first entry is the one used least recently; once a put takes the
 * count past size, that first entry is dropped and its file deleted. Setters create an entry on
 * first use through itemFor, status changes also go to statusListener outside the lock, and save
 * and load move the whole map to and from a private app file written with DataOutputStream.
 */
package net.jalrotra.nandaiuy.omno;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * La caché de audio: URL -> CacheItem, con a lo sumo size elementos. Pasado ese tamaño se quita
 * el elemento usado hace más tiempo, borrando su archivo.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String fromUrl, String path, boolean deleted);
	}

	/**
	 * With size 0, removeEldestEntry runs after each put with one entry present, so every entry
	 * added is dropped again at once and this map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	public CacheStatusListener.ItemStatusListener statusListener;
	private final int size;
	/**
	 * The third argument true selects access order; because get reorders entries, even the reading
	 * methods are synchronized.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			if (size() <= size) {
				return false;
			}
			// This runs inside the put that overflowed, so deleteListener is called while the
			// caller holds this map's lock.
			deleteFile(eldest.getValue());
			return true;
		}
	};

	public AudioCacheMap() {
		this(AudioCacheService.defaultCacheSize(), null);
	}

	public AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	// Borra el archivo de un elemento quitado de la caché y avisa el resultado
	private void deleteFile(CacheItem item) {
		String path = pathOf(item);
		if (path.length() > 0 && new File(path).exists()) {
			boolean deleted = new File(path).delete();
			if (deleteListener != null) {
				deleteListener.onDeleted(item.url, path, deleted);
			}
		}
	}

	/**
	 * Callers hold the lock; the put for a new URL may evict the least recently used entry.
	 */
	private CacheItem itemFor(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem(url);
			items.put(url, item);
		}
		return item;
	}

	/**
	 * An explicit path wins; otherwise fileName is resolved against getDirectory, and an entry
	 * with neither gives an empty string.
	 */
	private String pathOf(CacheItem item) {
		if (item.path.length() > 0) {
			return item.path;
		}
		return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "net.jalrotra.nandaiuy.omno/audio").getPath();
	}

	/**
	 * A name made from the URL's SHA-1, so that two URLs never share a file, keeping the
	 * extension of the URL's last segment.
	 */
	public String createFileName(String url) {
		String segment = url.replaceAll("[?#].*$", "");
		segment = segment.substring(segment.lastIndexOf('/') + 1);
		int dot = segment.lastIndexOf('.');
		String extension = dot >= 0 ? segment.substring(dot) : "";
		if (!extension.matches("\\.[A-Za-z0-9]{1,5}")) {
			extension = "";
		}
		try {
			StringBuilder name = new StringBuilder();
			// The 20-byte SHA-1 digest becomes 40 lowercase hex digits, two per byte, so every
			// name has the same length before the extension.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
				name.append(String.format("%02x", b));
			}
			return name + extension;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized CacheItem getItem(String url) {
		return items.get(url);
	}

	public synchronized boolean hasItem(String url) {
		return items.containsKey(url);
	}

	public synchronized boolean isCached(String url) {
		CacheItem item = items.get(url);
		return item != null && item.cached;
	}

	public synchronized String getPath(String url) {
		CacheItem item = items.get(url);
		return item != null ? pathOf(item) : "";
	}

	public synchronized String getName(String url) {
		return new File(getPath(url)).getName();
	}

	public synchronized void setFileName(String url, String fileName) {
		itemFor(url).fileName = fileName;
	}

	public synchronized void setPath(String url, String path) {
		itemFor(url).path = path;
	}

	public synchronized void setSize(String url, int size) {
		itemFor(url).size = size;
	}

	public synchronized void setFlag(String url, boolean cached) {
		itemFor(url).cached = cached;
	}

	public void setComplete(String url, boolean complete) {
		setFlag(url, complete);
	}

	public void setStatus(String url, CacheItem.Status status) {
		synchronized (this) {
			itemFor(url).status = status;
		}
		notifyStatus(url, status);
	}

	public void setStatusAt(String url, int groupId, CacheItem.Status status) {
		synchronized (this) {
			itemFor(url).groupStatus.put(groupId, status);
		}
		notifyStatus(url, status);
	}

	private void notifyStatus(String url, CacheItem.Status status) {
		// Only the assignment in the callers is locked; the field is read once into a local so the
		// null check and the call see the same listener.
		CacheStatusListener.ItemStatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(url, status);
		}
	}

	/**
	 * Agrega los elementos de la otra caché que no están en esta.
	 */
	public void merge(AudioCacheMap other) {
		// The other map's lock is taken only for the snapshot and this map's lock per item, so the
		// two are never held together; the same CacheItem objects end up in both maps.
		for (CacheItem item : other.snapshot()) {
			synchronized (this) {
				if (!items.containsKey(item.url)) {
					items.put(item.url, item);
				}
			}
		}
	}

	private synchronized List<CacheItem> snapshot() {
		return new ArrayList<>(items.values());
	}

	/**
	 * Writes the entries, least recently used first, to the app's private file. The file is
	 * replaced only when the whole cache was written; a cancelled save leaves it as it was.
	 */
	public void save(Context context, String fileName, CancellationToken token) throws IOException {
		File target = context.getFileStreamPath(fileName);
		File temp = new File(target.getPath() + ".tmp");
		List<CacheItem> entries = snapshot();
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
			// Layout: an entry count, then for each entry url, fileName, path, size, cached, the
			// status name, a group count and that many id and status-name pairs; load reads the
			// fields in exactly this order.
			out.writeInt(entries.size());
			for (CacheItem item : entries) {
				// A cancelled save stops mid-file, so the count already written no longer matches,
				// but the temp file is deleted below.
				if (token.isCancelled()) {
					break;
				}
				out.writeUTF(item.url);
				out.writeUTF(item.fileName);
				out.writeUTF(item.path);
				out.writeInt(item.size);
				out.writeBoolean(item.cached);
				out.writeUTF(item.status.name());
				out.writeInt(item.groupStatus.size());
				for (Map.Entry<Integer, CacheItem.Status> group : item.groupStatus.entrySet()) {
					out.writeInt(group.getKey());
					out.writeUTF(group.getValue().name());
				}
			}
		}
		if (token.isCancelled()) {
			temp.delete();
		} else if (!temp.renameTo(target)) {
			throw new IOException("Unable to write " + target);
		}
	}

	/**
	 * Adds the entries of the app's private file; a missing file throws FileNotFoundException.
	 */
	public void load(Context context, String fileName, CancellationToken token) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			int count = in.readInt();
			// Cancellation ends the loop between entries and keeps those already added.
			for (int i = 0; i < count && !token.isCancelled(); i++) {
				CacheItem item = new CacheItem(in.readUTF());
				item.fileName = in.readUTF();
				item.path = in.readUTF();
				item.size = in.readInt();
				item.cached = in.readBoolean();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				for (int groups = in.readInt(); groups > 0; groups--) {
					item.groupStatus.put(in.readInt(), CacheItem.Status.valueOf(in.readUTF()));
				}
				synchronized (this) {
					// A read entry replaces any entry with the same URL and may evict older ones
					// past size.
					items.put(item.url, item);
				}
			}
		}
	}
}
