package net.jalrotra.nandaiuy.omno;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and hands the result back on it.
 */
public class FileOperationTask extends AsyncTask<String, Void, Boolean> {
	public interface FileOperationCallback {
		void handleResult(boolean deleted);
	}

	private final FileOperationCallback callback;

	public FileOperationTask(FileOperationCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// true only when every delete succeeded, and true when no paths are given. &= tries every
		// file even after a failure.
		boolean deleted = true;
		for (String path : paths) {
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// onPostExecute runs on the main thread, so the callback does too.
		if (callback != null) {
			callback.handleResult(deleted);
		}
	}
}
