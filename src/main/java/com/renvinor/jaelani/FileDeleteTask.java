package com.renvinor.jaelani;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and then tells its callback, on the main
 * thread, whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onFileDeleted(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onFileDeleted(success);
	}
}
