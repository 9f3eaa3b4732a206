/*
 * onPreExecute runs on the UI thread and, when asked, shows a dialog that can be cancelled.
 * doInBackground calls load on a worker thread, and onPostExecute dismisses the dialog. Cancelling
 * the dialog only calls task.cancel; load has to notice that and return on its own.
 * setShowProgress has an effect only when called before execute.
 */
package com.ralnono.common.utils.threading;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * Runs a task's load() off the UI thread. With setShowProgress(true), a cancelable progress dialog
 * shows the message meanwhile, and cancelling it cancels the task.
 */
public class ProgressAsyncTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private String message;
	private CancelableTask task;
	private boolean showProgress = false;
	private ProgressDialog dialog;

	public ProgressAsyncTask(Context context, String message, CancelableTask task) {
		this.context = context;
		this.message = message;
		this.task = task;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		if (showProgress) {
			// Shows no title and an indeterminate progress bar, and lets the user cancel the
			// dialog, which calls the listener below.
			dialog = ProgressDialog.show(context, null, message, true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					task.cancel();
				}
			});
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		task.load();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
