/*
 * Marks one audio cache entry as downloaded in a cache file, on a background worker, and reports
 * the outcome through local broadcasts. For the set-downloaded action it reads the cache file
 * name, the entry key and the local path from extras. It loads the map from that file, sets the
 * entry's path, complete flag and downloaded status, and saves the map back. Load and save each
 * run under a fresh cancellation token held in cacheTask, which onStartCommand cancels for the
 * cancel action and onDestroy cancels on shutdown. Each request ends with a saved, cancelled or
 * error broadcast carrying the request's extras, then leaves the foreground.
 */
package net.jalrotra.nandaiuy.omno;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {

	private LocalBroadcastManager broadcastManager;
	private CancellationToken cacheTask;
	private boolean foreground;
	private static String channelId="audio_cache";
	private static int notificationId=R.id.audio_cache_save_notification;

	/**
	 * Extras are copied only when a source intent is present, so the broadcast can still be sent
	 * without one.
	 */
	private void sendCancelledBroadcast(Intent intent) {
		Intent broad=new Intent();
		broad.setAction("net.jalrotra.nandaiuy.omno.AudioCacheUpdater.broadcast.CANCELLED");
		broad.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent!=null)
			broad.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broad);
	}

	/**
	 * Same shape as the cancelled broadcast but with the error action; used for load failures and
	 * for missing extras.
	 */
	private void sendErrorBroadcast(Intent intent) {
		Intent broad=new Intent();
		broad.setAction("net.jalrotra.nandaiuy.omno.AudioCacheUpdater.broadcast.ERROR");
		broad.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent!=null)
			broad.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broad);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel, but only on API 26+
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance=NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	@Override
	public void onDestroy() {
		if (cacheTask!=null) {
			cacheTask.cancel();
			cacheTask=null;
		}
		if (foreground) {
			stopForeground(true);
			foreground=false;
		}
		super.onDestroy();
	}

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broad;
		if (intent != null) {
			String action = intent.getAction();
			if ("net.jalrotra.nandaiuy.omno.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				String cacheFileName =intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.AUDIO_CACHE_FILENAME");
				boolean error=false;
				CancellationToken updaterCacheTask;
				// Each of the three extras must be non-null and non-empty; failing any one sets
				// error, which sends a single error broadcast after the branch.
				if (cacheFileName!=null && cacheFileName.length()>0) {
					String url=intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.KEY");
					if (url!=null && url.length()>0) {
						String path=intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.PATH");
						if (path!=null && path.length()>0) {
							// The map is built from the stored file, so the update is applied on
							// top of what is saved there; a missing file leaves it empty.
							AudioCacheMap map = new AudioCacheMap();
							boolean finished=false;
							updaterCacheTask=new SimpleCancellationToken();
							cacheTask=updaterCacheTask;
							try {
								map.load(this, cacheFileName, updaterCacheTask);
								// The field is checked rather than the local token; the null check
								// covers onDestroy having cleared it during the load.
								if (cacheTask!=null && cacheTask.isCancelled()) {
									sendCancelledBroadcast(intent);
									finished=true;
								}
							} catch (FileNotFoundException e) {
								// a missing cache file is not an error; go on with the empty map
							} catch (IOException e) {
								sendErrorBroadcast(intent);
								finished=true;
								e.printStackTrace();
							}
							// Between load and save no token is held, so a cancel request arriving
							// then stops the service without cancelling anything here.
							cacheTask=null;
							if (!finished) {
								// Keyed by the url extra: key K with path P leaves entry K holding
								// path P, complete true and status DOWNLOADED before the save.
								map.setPath(url, path);
								map.setComplete(url, true);
								map.setStatus(url, CacheItem.Status.DOWNLOADED);
								cacheTask=new SimpleCancellationToken();
								try {
									map.save(this, cacheFileName, cacheTask);
									// The save can return normally after being cancelled, so the
									// token decides between the cancelled and saved broadcasts.
									if (cacheTask.isCancelled()) {
										sendCancelledBroadcast(intent);
									} else {
										// Cleared before broadcasting, so a later cancel request
										// finds no token to cancel.
										cacheTask=null;
										broad = new Intent();
										broad.setAction("net.jalrotra.nandaiuy.omno.AudioCacheUpdater.broadcast.SAVED");
										broad.addCategory(Intent.CATEGORY_DEFAULT);
										broad.putExtras(intent.getExtras());
										broadcastManager.sendBroadcast(broad);
									}
								} catch (IOException e) {
									error = true;
									e.printStackTrace();
								}
							}
						} else
							error=true;
					} else
						error=true;
				} else
					error=true;
				// Reached once per request, so a save failure or a missing extra yields one error
				// broadcast; load failures have already broadcast and set finished instead.
				if (error) {
					sendErrorBroadcast(intent);
				}
			} else if ("net.jalrotra.nandaiuy.omno.AudioCacheUpdater.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
		if (foreground) {
			stopForeground(true);
			foreground=false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				foreground = true;
				startForeground(notificationId, notification);
			}
			String action =intent.getAction();
			// A cancel stops the service at once; the cancel intent still goes to super and is
			// queued, and if it is handled, onHandleIntent only leaves the foreground for it.
			if (action !=null && action.equals("net.jalrotra.nandaiuy.omno.AudioCacheUpdater.action.CANCEL")) {
				if (cacheTask!=null)
					cacheTask.cancel();
				stopForeground(true);
				foreground=false;
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
