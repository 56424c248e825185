/*
 * Handles one download request at a time on the IntentService worker thread. It checks the extras,
 * skips the network when the target exists and OVERWRITE is not set, then streams the HTTP body
 * into a .part file, broadcasting DOWNLOADING, throttled PROGRESS and finally DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL request is handled on the main thread in onStartCommand, which
 * cancels the token stored in downloadTask, and the copy loop checks it before each read.
 */
package net.jalrotra.nandaiuy.omno;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, in the worker thread of an {@link IntentService}.
 * The bytes go to a temporary file that is renamed once complete. Every broadcast carries the
 * request's extras.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA="net.jalrotra.nandaiuy.omno.extra.";
	private static final String CANCEL_ACTION="net.jalrotra.nandaiuy.omno.FileDownloader.action.CANCEL";
	private static final long PROGRESS_INTERVAL_MILLIS=250;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Token of the download under way, or null; it is written by the worker thread and read by
	 * onStartCommand and onDestroy on the main thread.
	 */
	private CancellationToken downloadTask;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (downloadTask!=null) {
			downloadTask.cancel();
			downloadTask=null;
		}
		super.onDestroy();
	}

	private Intent result(String status, Intent request) {
		Intent broad=new Intent();
		broad.setAction("net.jalrotra.nandaiuy.omno.FileDownloader.broadcast."+status);
		broad.addCategory(Intent.CATEGORY_DEFAULT);
		broad.putExtras(request);
		return broad;
	}

	private void sendError(Intent request, String message) {
		broadcastManager.sendBroadcast(result("ERROR", request).putExtra(EXTRA+"ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null || CANCEL_ACTION.equals(intent.getAction()))
			return;
		String fromUri=intent.getStringExtra(EXTRA+"FROM_URI");
		String toPath=intent.getStringExtra(EXTRA+"TO_PATH");
		if (fromUri==null || fromUri.length()==0 || toPath==null || toPath.length()==0) {
			sendError(intent, "No file to download");
			return;
		}
		File target=new File(toPath);
		// An existing target counts as complete, since this service writes it only by renaming a
		// finished .part file.
		if (target.exists() && !intent.getBooleanExtra(EXTRA+"OVERWRITE", false)) {
			// Un archivo completo ya está en su lugar
			broadcastManager.sendBroadcast(result("DOWNLOADED", intent));
			return;
		}
		CancellationToken task=new SimpleCancellationToken();
		downloadTask=task;
		broadcastManager.sendBroadcast(result("DOWNLOADING", intent));
		File temp=new File(toPath+".part");
		HttpURLConnection connection=null;
		try {
			connection=(HttpURLConnection) new URL(fromUri).openConnection();
			String accept=intent.getStringExtra(EXTRA+"ACCEPT_HEADER");
			if (accept!=null)
				connection.setRequestProperty("Accept", accept);
			int code=connection.getResponseCode();
			// Any status outside 200 to 299 fails, e.g. 404 / 100 = 4; the finally block still
			// disconnects and clears downloadTask after this early return.
			if (code/100!=2) {
				sendError(intent, "HTTP "+code+" "+connection.getResponseMessage()+": "+fromUri);
				return;
			}
			String contentType=connection.getContentType();
			ArrayList<String> unacceptable=intent.getStringArrayListExtra(EXTRA+"UNACCEPTABLE_MIME_TYPES");
			if (contentType!=null && unacceptable!=null) {
				// Example: text/HTML; charset=utf-8 becomes text/html, so the caller's list must
				// hold lower-case types without parameters.
				String mimeType=contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptable.contains(mimeType)) {
					sendError(intent, "Unacceptable content type "+mimeType+": "+fromUri);
					return;
				}
			}
			// The value is -1 when the server sends no length, and PROGRESS then carries -1 as
			// TOTAL_BYTES.
			long total=connection.getContentLengthLong();
			long progress=0;
			// Starting at 0 makes the first chunk always broadcast; after that at most one
			// PROGRESS goes out per 250 ms, so the last bytes may never be reported before
			// DOWNLOADED.
			long lastProgressTime=0;
			File parent=temp.getParentFile();
			if (parent!=null)
				parent.mkdirs();
			try (InputStream in=connection.getInputStream(); OutputStream out=new FileOutputStream(temp)) {
				byte[] buffer=new byte[8192];
				int read;
				// read returns -1 at the end of the stream, which ends the loop as a cancel does.
				while (!task.isCancelled() && (read=in.read(buffer))>=0) {
					out.write(buffer, 0, read);
					progress+=read;
					long now=System.currentTimeMillis();
					if (now-lastProgressTime>=PROGRESS_INTERVAL_MILLIS) {
						lastProgressTime=now;
						broadcastManager.sendBroadcast(result("PROGRESS", intent)
								.putExtra(EXTRA+"PROGRESS_BYTES", progress)
								.putExtra(EXTRA+"TOTAL_BYTES", total));
					}
				}
			}
			// The streams are closed by now, so the .part file holds every byte written before it
			// is renamed or deleted.
			if (task.isCancelled()) {
				temp.delete();
				broadcastManager.sendBroadcast(result("CANCELLED", intent));
			} else if (temp.renameTo(target)) {
				broadcastManager.sendBroadcast(result("DOWNLOADED", intent));
			} else {
				// Thrown into the catch below, which deletes the .part file and sends ERROR with
				// this message.
				throw new IOException("Unable to write "+toPath);
			}
		} catch (IOException e) {
			temp.delete();
			sendError(intent, e.toString());
		} finally {
			if (connection!=null)
				connection.disconnect();
			downloadTask=null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as the request arrives, not in queue order, so it can reach
		// the running download; the CANCEL intent itself still queues, and onHandleIntent ignores
		// it.
		if (intent!=null && CANCEL_ACTION.equals(intent.getAction())) {
			if (downloadTask!=null)
				downloadTask.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
