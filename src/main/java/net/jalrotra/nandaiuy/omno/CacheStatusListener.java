package net.jalrotra.nandaiuy.omno;

/**
 * Implemented by what follows the status of the cached items.
 */
public interface CacheStatusListener {
	interface ItemStatusListener {
		/**
		 * fromUrl is the entry's key. AudioCacheMap calls this outside its lock.
		 */
		void onStatusChanged(String fromUrl, CacheItem.Status status);
	}
}
