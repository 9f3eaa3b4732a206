/*
 * ProgressAsyncTask runs load on a worker thread and calls cancel from the dialog's cancel
 * listener.
 */
package com.ralnono.common.utils.threading;

/**
 * A long load that can be cancelled from another thread.
 */
public interface CancelableTask {
	public void load();

	public void cancel();
}
