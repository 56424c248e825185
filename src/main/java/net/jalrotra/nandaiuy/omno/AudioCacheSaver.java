/*
 * Saves one audio cache map to its file on a background worker and reports the outcome through
 * local broadcasts. For each start request, onStartCommand runs first on the main thread. On API
 * 26 and up it puts the service in the foreground with a quiet notification, and for the cancel
 * action it cancels the running save token and stops the service. onHandleIntent then looks up the
 * map by the file name extra and saves it under a fresh token. It sends an error, cancelled or
 * saved broadcast that carries the request's extras. The token in cacheTask is the state shared by
 * these callbacks and onDestroy.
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

import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Set in onCreate, so it is ready before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Token for the save in progress; onStartCommand and onDestroy cancel it from outside the
	 * worker thread.
	 */
	private CancellationToken cacheTask;
	/**
	 * True while startForeground is in effect, so each exit path leaves the foreground only when
	 * it is still there.
	 */
	private boolean foreground;
	private static String channelId="audio_cache";
	private static int notificationId=R.id.audio_cache_save_notification;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from API 26, the same check that guards startForeground in
		// onStartCommand; low importance with no badge, lights or vibration keeps the progress
		// notification quiet.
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

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName =intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME");
		AudioCacheMap map=AudioCacheService.getCache(fileName);
		boolean error;
		// A missing map, or a null or empty file name, skips saving and goes straight to the error
		// broadcast.
		if (map !=null && fileName !=null && fileName.length()>0) {
			cacheTask=new SimpleCancellationToken();
			error=false;
			try {
				map.save(this, fileName, cacheTask);
			} catch (IOException e) {
				error=true;
				e.printStackTrace();
			}
			if (error) {
				Intent broad=new Intent();
				broad.setAction("net.jalrotra.nandaiuy.omno.AudioCacheSaver.broadcast.ERROR");
				broad.addCategory(Intent.CATEGORY_DEFAULT);
				broad.putExtras(intent.getExtras());
				broadcastManager.sendBroadcast(broad);
			} else {
				Intent broad;
				// A save can return normally after the token was cancelled, so cancellation is
				// checked before success is reported.
				if (cacheTask.isCancelled()) {
					broad=new Intent();
					broad.setAction("net.jalrotra.nandaiuy.omno.AudioCacheSaver.broadcast.CANCELLED");
					broad.addCategory(Intent.CATEGORY_DEFAULT);
					broad.putExtras(intent.getExtras());
					broadcastManager.sendBroadcast(broad);
				} else {
					broad = new Intent();
					broad.setAction("net.jalrotra.nandaiuy.omno.AudioCacheSaver.broadcast.SAVED");
					broad.addCategory(Intent.CATEGORY_DEFAULT);
					broad.putExtras(intent.getExtras());
					broadcastManager.sendBroadcast(broad);
				}
			}
		} else {
			Intent broad=new Intent();
			broad.setAction("net.jalrotra.nandaiuy.omno.AudioCacheSaver.broadcast.ERROR");
			broad.addCategory(Intent.CATEGORY_DEFAULT);
			broad.putExtras(intent.getExtras());
			broadcastManager.sendBroadcast(broad);
		}
		// Leaves the foreground once the request is done, whatever its outcome.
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
				// Called here on the main thread before the intent is queued, so the notification
				// shows while the save waits or runs.
				startForeground(notificationId, notification);
			}
			String action =intent.getAction();
			if (action !=null && action.equals("net.jalrotra.nandaiuy.omno.AudioCacheSaver.action.CANCEL")) {
				if (cacheTask!=null)
					cacheTask.cancel();
				// A cancel stops the service at once; onDestroy then cancels any token again and
				// clears the foreground flag.
				stopForeground(true);
				foreground=false;
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
