package net.jalrotra.nandaiuy.omno;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Servicio que coordina el acceso a la caché, incluyendo cargado y guardado de la misma, como la descarga de los archivos nuevos.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
	// Tamaño predeterminado de la caché
	static int defaultCacheSize() {
		return 1024;
	}

	private long lastTouchTime; // Hora del último cambio en la caché
	private long lastSaveTime;  // Hora de la última vez que se guardó el contenido de la caché
	private Set<String> pendingUrls;  // Conjunto de las URL cuya descarga está en proceso

    private NotificationCompat.Builder notificationBuilder; // Builder de las notificaciones mostradas por el servicio
    private NotificationManager notificationManager;
	private int activeDownloads;    // Número de descargas en proceso con la notificación en primer plano
	/**
	 * Every call adds one to activeDownloads. The receivers subtract one per finished pending URL
	 * and leave the foreground state only when the count reaches zero, so each increment must be
	 * matched by exactly one decrement.
	 */
	private void startForegroundNotification(Notification notification) {
	    activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

	private String savingFileName;	// Nombre del archivo en donde se está guardando el contenido de la caché
	private long savingStartTime;	// Hora en que empezó el guardado en curso
	private AudioCacheSaverReceiver saverReceiver;  // Receptor de broadcast que maneja la finalización del guardado
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.jalrotra.nandaiuy.omno.AudioCacheSaver.broadcast.SAVED".equals(action)) {  // Se indica que la caché se guardó con éxito
				String fileName = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME");
				// Only the save this service started is acted on. A result for any other file
				// name, or one that arrives after savingFileName was reset, is ignored.
				if (fileName != null && fileName.equals(savingFileName)) {
					lastSaveTime = savingStartTime;
					broadcastSaved(fileName);
					// Clearing savingFileName lets startSaving accept the same file again.
					// startSaving refuses a file name that equals the one being saved.
					savingFileName = "";

					// A load queued while a save was running starts only after that save ends,
					// whether it succeeded, was cancelled or failed. This keeps a load from
					// reading a file that is still being written.
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("net.jalrotra.nandaiuy.omno.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Se canceló el guardado del archivo así que difundir el cancelado
					broadcastCancelled(fileName);
					savingFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("net.jalrotra.nandaiuy.omno.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Falló el guardado del archivo así que difundir el error
					broadcastError();
					savingFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	private String loadingFileName;	// Nombre del archivo desde donde se está cargando el contenido de la caché
	private AudioCacheLoaderReceiver loaderReceiver;	// Receptor de broadcast que maneja la finalización del cargado
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.jalrotra.nandaiuy.omno.AudioCacheLoader.broadcast.LOADED".equals(action)) {	// Se indica que la caché se cargó con éxito
				String fileName = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// In merge-and-delete mode the loaded file is folded into the active cache and
					// then discarded. The active file name stays the same.
					if (intent.getBooleanExtra("net.jalrotra.nandaiuy.omno.extra.MERGE_AND_DELETE", false)) {
						// Se indicó que el archivo cargado debe fusionarse con la caché actual y luego borrarse
						boolean merged = false;
						if (!fileName.equals(currentFileName)) {
							AudioCacheMap cache = getCache(fileName);
							if (cache != null) {
								cache.deleteListener = cacheDeleteListener;
								cache.statusListener = cacheStatusListener;
								// The entries of the previous active cache are merged into the
								// loaded cache, and the loaded cache becomes the active one.
								// Merging a cache with itself is skipped.
								if (cache != currentCache && currentCache != null) {
									cache.merge(currentCache);
								}
								currentCache = cache;
								// The merged cache is registered under the active file name, not
								// the loaded one, so later saves write it to the active file.
								registerCache(currentFileName, currentCache);

								File file = getFileStreamPath(fileName);
								final String filePath = file.getAbsolutePath();
								if (file.exists()) {
									// Borrar el archivo de manera asincrónica, sin esperar el resultado
									FileOperationTask task = new FileOperationTask(new FileOperationTask.FileOperationCallback() {
										@Override
										public void handleResult(boolean deleted) {
										}
									});
									task.execute(filePath);
								}
								markNotFound(AudioCacheService.this, fileName);

								// The loaded file name is removed from the static registry so
								// getCache no longer returns the merged-away cache.
								if (sCacheMaps != null) {
                                        sCacheMaps.remove(fileName);
                                    }

								merged = true;
							}
						}

						// Nothing is broadcast when no registered cache was found for the file, or
						// when the file is the active one.
						if (merged) {
							lastTouchTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else if (fileName.equals(currentFileName) || fileName.equals(loadingFileName)) {
						// Se debe cambiar la caché actual al archivo que se acaba de cargar
						switchCache(fileName, true);
						if (fileName.equals(pendingLoadFileName)) {
							pendingLoadFileName = "";
						}
						lastTouchTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			} else if ("net.jalrotra.nandaiuy.omno.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					// Se canceló la carga del archivo así que difundir el cancelado
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("net.jalrotra.nandaiuy.omno.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME");
				// A merge file that is missing is recorded in preferences, and no error is
				// broadcast, because the active cache is unaffected.
				if (intent.getBooleanExtra("net.jalrotra.nandaiuy.omno.extra.MERGE_AND_DELETE", false)) {
					// El archivo a fusionar no se encontró en disco, así que marcarlo como no encontrado
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					// Falló la carga del archivo así que difundir el error
					broadcastError();
					loadingFileName = "";
				}
			} else if ("net.jalrotra.nandaiuy.omno.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME");
				// Errors while loading a merge file are not reported. Only a failed normal load of
				// the file being loaded now produces an error broadcast.
				if (!intent.getBooleanExtra("net.jalrotra.nandaiuy.omno.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						// Falló la carga del archivo así que difundir el error
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;	// Receptor de broadcast que maneja los servicios de cambio de estado de carga
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.jalrotra.nandaiuy.omno.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUrl = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.KEY");
				if (fromUrl != null && fromUrl.length() > 0) {
					String path = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.PATH");

					if (intent.getBooleanExtra("net.jalrotra.nandaiuy.omno.extra.AUTOPLAY", false)) {
						// Enviar el intent de reproducción automática si se indicó
						PendingIntent notification = intent.getParcelableExtra("net.jalrotra.nandaiuy.omno.extra.AUTOPLAY_INTENT");
						if (notification != null) {
							try {
								notification.send();
							} catch (PendingIntent.CanceledException e) {
								// Proceder sin hacer nada
							}
						}
					}

					// Only URLs this service registered as pending change the download count. The
					// DOWNLOADED broadcast is still sent for other URLs so listeners can see that
					// a file arrived.
					if (isPending(fromUrl)) {
						if (pendingUrls != null) {
							// Quitar la URL del conjunto de pendientes
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) {
								// Setear como null para que isPending devuelva false cuando corresponda
								pendingUrls = null;
							}
						}

						broadcastDownloaded(fromUrl, path);

						// The count is clamped at zero so extra completion broadcasts cannot push
						// it negative. When no downloads remain, the cache is saved if it changed
						// and the download notification is removed.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUrl, path);
					}
				}
			} else if ("net.jalrotra.nandaiuy.omno.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.KEY");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (isPending(fromUrl)) {
						if (pendingUrls != null) {
							// Quitar la URL del conjunto de pendientes
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) {
								// Setear como null para que isPending devuelva false cuando corresponda
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else if ("net.jalrotra.nandaiuy.omno.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.KEY");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (isPending(fromUrl)) {
						if (pendingUrls != null) {
							// Quitar la URL del conjunto de pendientes
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) {
								// Setear como null para que isPending devuelva false cuando corresponda
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;	// Receptor de broadcast que maneja la descarga de archivos
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.AUDIO_CACHE_FILENAME");
			// isCurrent is true when the download was started for the active cache file. Downloads
			// for other cache files are still tracked here when the active cache holds the same
			// URL.
			boolean isCurrent = (fileName != null && fileName.equals(currentFileName));
			if ("net.jalrotra.nandaiuy.omno.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUrl = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					// currentCache is used without a null check. onDestroy sets it to null but
					// unregisters this receiver first, so no broadcast reaches this point after
					// that.
					boolean hasCache = (isCurrent || currentCache.hasItem(fromUrl));
					if (hasCache) {
						String path = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.TO_PATH");
						currentCache.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
						// Marks the URL as pending so its later completion, cancellation or error
						// decrements activeDownloads.
						addPendingUrl(fromUrl);
						broadcastDownloading(fromUrl, path);
					}
				}
			}
			if ("net.jalrotra.nandaiuy.omno.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUrl = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
                    boolean hasCache = (isCurrent || currentCache.hasItem(fromUrl));
					if (hasCache) {
                        String path = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.TO_PATH");
                        currentCache.setFlag(fromUrl, true);
                        currentCache.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("net.jalrotra.nandaiuy.omno.extra.AUTOPLAY", false)) {
                            // Enviar la notificación que se obtuvo del intent
                            PendingIntent notification = intent.getParcelableExtra("net.jalrotra.nandaiuy.omno.extra.AUTOPLAY_INTENT");
                            if (notification != null) {
                                try {
                                    notification.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Proceder sin hacer nada
                                }
                            }
                        }

						boolean wasPending = false;
						// For the active file, every completion counts against activeDownloads,
						// even if the URL is not in the pending set.
						if (isCurrent || isPending(fromUrl)) {
							wasPending = true;
						}

						if (pendingUrls != null) {
							// Quitar la URL del conjunto de pendientes
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) {
								// Setear como null para que isPending devuelva false cuando corresponda
								pendingUrls = null;
							}
						}

						broadcastDownloaded(fromUrl, path);

						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}

					// A download that finished for another cache file is passed to
					// AudioCacheUpdater, which records it in that file. This step runs only when
					// the URL, the file name and the path are all non-empty.
					if (!isCurrent) {
						// La descarga pertenece a otra caché, así que se actualiza por medio de AudioCacheUpdater
						String path = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.TO_PATH");
						if (fromUrl != null && !fromUrl.isEmpty() && fileName != null && !fileName.isEmpty() && path != null && !path.isEmpty()) {
							Intent newIntent = new Intent("net.jalrotra.nandaiuy.omno.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// Copies all extras, including the autoplay ones, then sets the
							// updater's own keys on top.
							newIntent.putExtras(intent.getExtras());
							newIntent.putExtra("net.jalrotra.nandaiuy.omno.extra.AUDIO_CACHE_FILENAME", fileName);
							newIntent.putExtra("net.jalrotra.nandaiuy.omno.extra.KEY", fromUrl);
							newIntent.putExtra("net.jalrotra.nandaiuy.omno.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
					}
				}
			} else if ("net.jalrotra.nandaiuy.omno.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUrl = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					boolean hasCache = (isCurrent || currentCache.hasItem(fromUrl));
					if (hasCache) {
						long progressBytes = intent.getLongExtra("net.jalrotra.nandaiuy.omno.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("net.jalrotra.nandaiuy.omno.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.TO_PATH");
						// Mostrar sólo el nombre del archivo, sin la ruta
						int lastSep;
						String displayName = "";
						if (path != null) {
							displayName = path;
							lastSep = path.lastIndexOf('/');
							if (lastSep < 0) {
								lastSep = path.lastIndexOf('\\');
							}
							if (lastSep >= 0) {
								displayName = path.substring(lastSep+1);
							}
						}

						// The byte counts are cast to int, so sizes above Integer.MAX_VALUE (about
						// 2 GB) wrap around. When the total is 0, the progress bar is drawn at
						// zero length.
						Notification notification =
								getNotificationBuilder()
										.setContentText(displayName)
										.setProgress((int) totalBytes, (int) progressBytes, false).build();
						// Reuses the foreground notification id, so progress updates replace the
						// notification shown by startForegroundNotification instead of adding a
						// new one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("net.jalrotra.nandaiuy.omno.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					boolean hasCache = (isCurrent || currentCache.hasItem(fromUrl));
					if (hasCache) {
						currentCache.setStatus(fromUrl, CacheItem.Status.CANCELLED);

						boolean wasPending = (isCurrent || isPending(fromUrl));
						if (wasPending) {
							if (pendingUrls != null) {
								// Quitar la URL del conjunto de pendientes
								pendingUrls.remove(fromUrl);
								if (pendingUrls.isEmpty()) {
									// Setear como null para que isPending devuelva false cuando corresponda
									pendingUrls = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("net.jalrotra.nandaiuy.omno.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					boolean hasCache = (isCurrent || currentCache.hasItem(fromUrl));
					if (hasCache) {
						currentCache.setStatus(fromUrl, CacheItem.Status.ERROR);

						// Enviar el mensaje de error si se encuentra adjunto
						String errorMsg = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.ERROR_MESSAGE");
						// When the downloader attached a message, it goes out in the FILE extra of
						// the error broadcast. Without a message, the generic error with an empty
						// FILE is sent.
						if (errorMsg != null && errorMsg.length() > 0) {
							final Intent broadcasted = new Intent();
							broadcasted.setAction("net.jalrotra.nandaiuy.omno.AudioCache.broadcast.ERROR");
							broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
							broadcasted.putExtra("net.jalrotra.nandaiuy.omno.extra.FILE", errorMsg);
							broadcastManager.sendBroadcast(broadcasted);
						} else {
							broadcastError();
						}

						boolean wasPending = (isCurrent || isPending(fromUrl));
						if (wasPending) {
							if (pendingUrls != null) {
								// Quitar la URL del conjunto de pendientes
								pendingUrls.remove(fromUrl);
								if (pendingUrls.isEmpty()) {
									// Setear como null para que isPending devuelva false cuando corresponda
									pendingUrls = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

    /**
     * Created once and shared. Each use overwrites the content text and progress, so the last
     * caller decides what the single notification shows. The "audio_cache" channel id must match
     * the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

	/**
	 * ArraySet keeps duplicate adds of the same URL to a single entry.
	 */
	private void addPendingUrl(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String fromUrl, String path, boolean result) {
			if (result) {
				broadcastDeleted(fromUrl, path);
			} else {
				broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	String currentFileName = "";
	private String pendingLoadFileName = "";
	/**
	 * The active cache and its file name. An empty currentFileName means no cache file is chosen
	 * yet, so saves and loads without an explicit file name do nothing.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
        /**
         * Static registry from cache file name to map. It is shared with AudioCacheSaver and the
         * loader through getCache and outlives any single service instance.
         */
        private static Map<String, AudioCacheMap> sCacheMaps;
        /**
         * Empty or null file names are ignored. A null cache removes the entry, so callers use
         * this both to register and to unregister a cache.
         */
        public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                sCacheMaps.put(fileName, cache);
            } else {
                sCacheMaps.remove(fileName);
            }
        }
    }

	/**
	 * Writes the boolean key "notfound_" + fileName into the "AudioCacheService" preferences, for
	 * example "notfound_main.cache". apply() writes asynchronously, without waiting.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = null;
			if (pref != null) {
				editor = pref.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns null for an empty name or an unregistered file. Callers treat null as "no cache in
	 * memory yet".
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (sCacheMaps != null) {
				return sCacheMaps.get(fileName);
			}
		}
		return null;
	}

	/**
	 * Saves only when the cache changed after the last completed save.
	 */
	private void saveCurrentCache() {
		if (isSaveDue()) {
			startSaving(currentFileName, currentCache);
		}
	}

	private void startSaving(String fileName, AudioCacheMap cache) {
		// A save already running for the same file is not restarted. The cache is registered first
		// so the saver can fetch it by file name with getCache.
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerCache(fileName, cache);
			intent.putExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME", fileName);
			savingFileName = fileName;
			savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
	}

	/**
	 * lastTouchTime is updated on every item status change, and lastSaveTime, to the time the save
	 * started, only when the saver reports success. So a failed or cancelled save, or a change made
	 * while the save ran, leaves the cache due for saving.
	 */
	private boolean isSaveDue() {
		return (lastTouchTime > lastSaveTime);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The channel uses low importance
        // and no lights, vibration or badge so download progress stays silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

		// A cache left null, or set to the shared EMPTY instance, is replaced by a fresh map
		// before the listener is attached.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
		}
		currentCache.statusListener = cacheStatusListener;

		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("net.jalrotra.nandaiuy.omno.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("net.jalrotra.nandaiuy.omno.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("net.jalrotra.nandaiuy.omno.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("net.jalrotra.nandaiuy.omno.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("net.jalrotra.nandaiuy.omno.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			// Every receiver is registered on LocalBroadcastManager, so only broadcasts from
			// inside this app reach them.
			// Realizar el registro del receiver para capturar los broadcast de los procesos
			broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("net.jalrotra.nandaiuy.omno.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("net.jalrotra.nandaiuy.omno.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("net.jalrotra.nandaiuy.omno.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			// Realizar el registro del receiver para capturar los broadcast de los procesos
			broadcastManager.registerReceiver(saverReceiver, saverFilter);
			savingFileName = "";
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("net.jalrotra.nandaiuy.omno.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("net.jalrotra.nandaiuy.omno.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("net.jalrotra.nandaiuy.omno.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("net.jalrotra.nandaiuy.omno.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			// Realizar el registro del receiver para capturar los broadcast de los procesos
			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFileName = "";
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("net.jalrotra.nandaiuy.omno.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("net.jalrotra.nandaiuy.omno.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("net.jalrotra.nandaiuy.omno.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			// Realizar el registro del receiver para capturar los broadcast de los procesos
			broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	LocalBroadcastManager broadcastManager;
	private CacheStatusListener.ItemStatusListener statusListener = null;

	@Override
	public void onDestroy() {
		// Eliminar los receptores de broadcast
		if (downloaderReceiver != null) {
			// The receivers are removed before the final save, so save results broadcast after
			// this point are never handled here.
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrentCache();

		// Eliminar los listener de eventos para evitar referencias circulares
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}

		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Assumes a non-null intent with an action. Returning START_NOT_STICKY means the system
		// does not restart the service with a null intent after killing it.
		String action = intent.getAction();
		if (action.equals("net.jalrotra.nandaiuy.omno.AudioCache.action.START")) {
			// No requiere acción adicional
		} else if (action.equals("net.jalrotra.nandaiuy.omno.AudioCache.action.SAVE_CACHE")) {	// Action:  Guardado actual de la caché
			String fileName = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME");
			// With no file name given, the active file is used. If neither is set, saveCache
			// receives an empty name and does nothing.
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("net.jalrotra.nandaiuy.omno.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged) {
				if (isSaveDue()) {
					saveCache(fileName);
				}
			} else {
				saveCache(fileName);
			}
		} else if (action.equals("net.jalrotra.nandaiuy.omno.AudioCache.action.LOAD_CACHE")) {	// Action:  Cargado de otra caché
			String fileName = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			loadCache(fileName);
		} else if (action.equals("net.jalrotra.nandaiuy.omno.AudioCache.action.SET_ITEM")) {
			// No requiere acción adicional
		} else if (action.equals("net.jalrotra.nandaiuy.omno.AudioCache.action.DOWNLOAD")) {	// Action:  Carga de un archivo a la caché usando el servicio de carga de archivos
			String fromUrl = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("net.jalrotra.nandaiuy.omno.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("net.jalrotra.nandaiuy.omno.extra.AUTOPLAY", false);
			PendingIntent autoPlayFileIntent = intent.getParcelableExtra("net.jalrotra.nandaiuy.omno.extra.AUTOPLAY_INTENT");
			download(fromUrl, overwrite, autoplay, autoPlayFileIntent);
		} else if (action.equals("net.jalrotra.nandaiuy.omno.AudioCache.action.DELETE")) {	// Action:  Borrado del archivo correspondiente a una URL, tanto en la caché como en disco
			String fromUrl = intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FROM_URI");
			deleteItem(fromUrl);
		}

		// Not restarted after being killed. Any downloads in progress must be requested again.
		return START_NOT_STICKY;
	}

	public String getCacheDirectory() {
		String path = "";
		if (currentCache != null) {
			path = currentCache.getDirectory();
		}
		return path;
	}

	private void broadcastSaved(String fileName) {
		final Intent broadcasted = new Intent();
		broadcasted.setAction("net.jalrotra.nandaiuy.omno.AudioCache.broadcast.SAVED");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcasted);
	}

	private void broadcastDownloading(final String fromUrl, final String path) {
		final Intent broadcasted = new Intent();
		broadcasted.setAction("net.jalrotra.nandaiuy.omno.AudioCache.broadcast.DOWNLOADING");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("net.jalrotra.nandaiuy.omno.extra.FROM_URI", fromUrl);
		broadcasted.putExtra("net.jalrotra.nandaiuy.omno.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcasted);
	}

	void broadcastDownloaded(final String fromUrl, final String path) {
		final Intent broadcasted = new Intent();
		broadcasted.setAction("net.jalrotra.nandaiuy.omno.AudioCache.broadcast.DOWNLOADED");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("net.jalrotra.nandaiuy.omno.extra.FROM_URI", fromUrl);
		broadcasted.putExtra("net.jalrotra.nandaiuy.omno.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcasted);
	}

	void broadcastDeleted(final String fromUrl, final String path) {
		final Intent broadcasted = new Intent();
		broadcasted.setAction("net.jalrotra.nandaiuy.omno.AudioCache.broadcast.DELETED");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("net.jalrotra.nandaiuy.omno.extra.FROM_URI", fromUrl);
		broadcasted.putExtra("net.jalrotra.nandaiuy.omno.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcasted);
	}

	void broadcastErrorMessage(String fromUrl, String message) {
		final Intent broadcasted = new Intent();
		broadcasted.setAction("net.jalrotra.nandaiuy.omno.AudioCache.broadcast.ERROR");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("net.jalrotra.nandaiuy.omno.extra.ERROR_MESSAGE", message);
		broadcasted.putExtra("net.jalrotra.nandaiuy.omno.extra.FILE", fromUrl);
		broadcastManager.sendBroadcast(broadcasted);
	}

	void broadcastLoaded(String fileName) {
		final Intent broadcasted = new Intent();
		broadcasted.setAction("net.jalrotra.nandaiuy.omno.AudioCache.broadcast.LOADED");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcasted);
	}

	void broadcastCancelled(String fileName) {
		final Intent broadcasted = new Intent();
		broadcasted.setAction("net.jalrotra.nandaiuy.omno.AudioCache.broadcast.CANCELLED");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcasted);
	}

	void broadcastError() {
		final Intent broadcasted = new Intent();
		broadcasted.setAction("net.jalrotra.nandaiuy.omno.AudioCache.broadcast.ERROR");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("net.jalrotra.nandaiuy.omno.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcasted);
	}

	private void broadcastAlreadyInCache(final String fromUrl, final String path) {
		final Intent broadcasted = new Intent();
		broadcasted.setAction("net.jalrotra.nandaiuy.omno.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra("net.jalrotra.nandaiuy.omno.extra.FROM_URI", fromUrl);
		broadcasted.putExtra("net.jalrotra.nandaiuy.omno.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcasted);
	}

	boolean isPending(String fromUrl) {
		return (pendingUrls != null && fromUrl != null && pendingUrls.contains(fromUrl));
	}

	private CacheStatusListener.ItemStatusListener cacheStatusListener = new CacheStatusListener.ItemStatusListener() {
		@Override
		public void onStatusChanged(String fromUrl, CacheItem.Status cacheStatus) {
			lastTouchTime = System.currentTimeMillis();

			// Difundir el cambio de estado para que el objeto local pueda verlo y actualizar la interfaz
			Intent intent = new Intent();
			intent.setAction("net.jalrotra.nandaiuy.omno.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.jalrotra.nandaiuy.omno.extra.STATUS", cacheStatus.name());
			intent.putExtra("net.jalrotra.nandaiuy.omno.extra.FILE", fromUrl);
			broadcastManager.sendBroadcast(intent);

			if (statusListener != null) {
				statusListener.onStatusChanged(fromUrl, cacheStatus);
			}
		}
	};

	/**
	 * With no registered map for the file, a new empty map is registered and a load is started.
	 * The LOADED result then calls back here and finds that map. The file name becomes active
	 * right away, before the load finishes.
	 */
	void switchCache(String fileName, boolean copyPrevious) {
		AudioCacheMap cache = getCache(fileName);
		if (cache == null) {
			// Crear una nueva caché y cargar su contenido desde el archivo
			currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
			currentCache.statusListener = cacheStatusListener;

			registerCache(fileName, currentCache);
			loadCache(fileName);
		} else {
			cache.deleteListener = cacheDeleteListener;
			cache.statusListener = cacheStatusListener;

			// Copiar el contenido de la caché previa a la nueva, quedando cargada esta última
			if (copyPrevious && currentCache != null && cache != currentCache) {
				cache.merge(currentCache);
			}
			currentCache = cache;
		}

		currentFileName = fileName;
	}

	void loadCache(String fileName) {
		// A file still being saved is loaded once the saver reports its result. A second request
		// for the file already loading is ignored until a result for it arrives.
		if (fileName != null && fileName.length() > 0 && fileName.equals(savingFileName)) {
			pendingLoadFileName = fileName;
		} else if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(loadIntent);

			if (fileName.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
		}
	}

	void saveCache(String fileName) {
		startSaving(fileName, currentCache);
	}

	public boolean queueDownload(String fromUrl) {
		return download(fromUrl, false, false, null);
	}

	public boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoPlayFileIntent) {
		// A URL that is already downloading is reported as accepted without starting a second
		// download.
		if (isPending(fromUrl)) {
			return true;
		}

		if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
			// Si el archivo ya está en caché y existe en disco, no hace falta descargarlo
			if (!overwrite && currentCache.isCached(fromUrl)) {
				String path = currentCache.getPath(fromUrl);
				File loadedFile = new File(path);
				if (loadedFile.exists()) {
					currentCache.setStatus(fromUrl, CacheItem.Status.READY);
					// Indicar que el archivo ya puede accederse en caché
					broadcastAlreadyInCache(fromUrl, path);
					return true;
				}
			}

			// Returns false when no network is available, so the item is not queued.
			if (NetworkChecker.isAvailable()) {
				// Difundir que el elemento está en cola para descargarse
				currentCache.setStatus(fromUrl, CacheItem.Status.QUEUED);

				// Primero, crear la carpeta donde guardar el archivo
				File audioDirectory = new File(currentCache.getDirectory());
				// Creates the cache directory before the downloader writes into it. mkdirs returns
				// false, and does nothing, when the directory already exists.
				audioDirectory.mkdirs();

				// The file name is stored in the cache before the download starts, so getPath
				// returns the target path passed in TO_PATH.
				String audioFileName = currentCache.createFileName(fromUrl);

				currentCache.setFileName(fromUrl, audioFileName);

				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra("net.jalrotra.nandaiuy.omno.extra.FROM_URI", fromUrl);
				intent.putExtra("net.jalrotra.nandaiuy.omno.extra.TO_PATH", currentCache.getPath(fromUrl));
				intent.putExtra("net.jalrotra.nandaiuy.omno.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("net.jalrotra.nandaiuy.omno.extra.AUTOPLAY", autoplay);
				// Tags the download with the active cache file. The receiver compares it with
				// currentFileName to decide whether the result belongs to this cache or goes to
				// AudioCacheUpdater.
				intent.putExtra("net.jalrotra.nandaiuy.omno.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("net.jalrotra.nandaiuy.omno.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayFileIntent != null) {
					intent.putExtra("net.jalrotra.nandaiuy.omno.extra.AUTOPLAY_INTENT", autoPlayFileIntent);
				}
				intent.putExtra("net.jalrotra.nandaiuy.omno.extra.OVERWRITE", overwrite);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// Rejects HTML responses, for example an error page returned in place of audio.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("net.jalrotra.nandaiuy.omno.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());
				startService(intent);

				// Agregar el URL al conjunto de archivos pendientes de carga
				addPendingUrl(fromUrl);
				return true;
			}
		}
		return false;
	}

	public boolean deleteItem(final String fromUrl) {
		// Works only for items already cached in the active map. Returns false otherwise, without
		// touching the file.
		if (currentCache != null && fromUrl != null && fromUrl.length() > 0 && currentCache.isCached(fromUrl)) {
			// Eliminar el archivo físico de manera asincrónica, reemplazando el contenido de su registro en la caché y notificando que se borró
			final String path = currentCache.getPath(fromUrl);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					FileOperationTask task = new FileOperationTask(new FileOperationTask.FileOperationCallback() {
						@Override
						public void handleResult(boolean deleted) {
							// Runs when the asynchronous delete finishes. The entry stays in the
							// map with its flag cleared and status READY, so it can be downloaded
							// again.
							if (deleted) {
								// Actualizar el objeto en caché y difundir el evento
								currentCache.setFlag(fromUrl, false);
								currentCache.setStatus(fromUrl, CacheItem.Status.READY);
								broadcastDeleted(fromUrl, path);
							} else {
								broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				} else {
					currentCache.setFlag(fromUrl, false);
					currentCache.setStatus(fromUrl, CacheItem.Status.READY);
				}
			}
			return true;
		} else return false;
	}

	public CacheItem getItem(String fromUrl) {
		CacheItem value;
		if (currentCache != null) {
			value = currentCache.getItem(fromUrl);
		} else {
			// Without an active cache, returns an empty item instead of null.
			value = CacheItem.empty();
		}
		return value;
	}

	public boolean isItemLoaded(String fromUrl) {
		boolean value = false;
		if (currentCache != null) {
			value = currentCache.hasItem(fromUrl);
		}
		return value;
	}

	public boolean isItemCached(String fromUrl) {
		boolean value = false;
		if (currentCache != null) {
			value = currentCache.isCached(fromUrl);
		}
		return value;
	}

	public String getItemPath(String fromUrl) {
		String value = "";
		if (currentCache != null) {
			value = currentCache.getPath(fromUrl);
		}
		return value;
	}

	public String getItemName(String fromUrl) {
		String value = "";
		if (currentCache != null) {
			value = currentCache.getName(fromUrl);
		}
		return value;
	}

	public void setItemSize(String fromUrl, int size) {
		if (currentCache != null) {
			currentCache.setSize(fromUrl, size);
		}
	}

	public void setItemFlag(String fromUrl, boolean flag) {
		if (currentCache != null) {
			currentCache.setFlag(fromUrl, flag);
		}
	}

	public void setItemStatus(String fromUrl, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setStatus(fromUrl, status);
		}
	}

	public void setItemStatusAt(String fromUrl, int groupId, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setStatusAt(fromUrl, groupId, status);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

}
