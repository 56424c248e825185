/*
 * Loads a saved audio cache file into the in-memory map registered for that file name, creating
 * and registering an empty map first when none exists, then broadcasts LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR. A CANCEL request is handled on the main thread in onStartCommand, which
 * cancels the token of the load under way and stops the service; onDestroy cancels it too. The
 * worker thread's load checks that token between entries.
 */
package net.jalrotra.nandaiuy.omno;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into the map registered for it, in the worker thread of an
 * {@link IntentService}, and broadcasts the result with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

	private LocalBroadcastManager broadcastManager;
	private CancellationToken cacheTask;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (cacheTask!=null) {
			cacheTask.cancel();
			cacheTask=null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null || "net.jalrotra.nandaiuy.omno.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
			return;
		String fileName=intent.getStringExtra("net.jalrotra.nandaiuy.omno.extra.FILENAME");
		String result="ERROR";
		if (fileName!=null && fileName.length()>0) {
			AudioCacheMap map=AudioCacheService.getCache(fileName);
			if (map==null) {
				map=new AudioCacheMap();
				AudioCacheService.registerCache(fileName, map);
			}
			cacheTask=new SimpleCancellationToken();
			try {
				map.load(this, fileName, cacheTask);
				result=cacheTask.isCancelled() ? "CANCELLED" : "LOADED";
			} catch (FileNotFoundException e) {
				result="FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broad=new Intent();
		broad.setAction("net.jalrotra.nandaiuy.omno.AudioCacheLoader.broadcast."+result);
		broad.addCategory(Intent.CATEGORY_DEFAULT);
		broad.putExtras(intent);
		broadcastManager.sendBroadcast(broad);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null && "net.jalrotra.nandaiuy.omno.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
			if (cacheTask!=null)
				cacheTask.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
