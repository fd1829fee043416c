package de.galvaza.mupdf;

import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * AsyncTask that runs in the thread pool and can be waited for: after cancel(true) a render
 * still writes into its bitmap until the renderer returns, ready() waits for that.
 */
public abstract class SafeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	// counted down when the background part has ended (or never runs)
	private final CountDownLatch mDone = new CountDownLatch(1);

	/**
	 * Starts the task in the thread pool; a full pool drops the task instead of throwing.
	 */
	public void safeExecute(Params... params) {
		try {
			executeOnExecutor(new Executor() {
				public void execute(final Runnable r) {
					THREAD_POOL_EXECUTOR.execute(new Runnable() {
						public void run() {
							try {
								r.run();
							} finally {
								mDone.countDown();
							}
						}
					});
				}
			}, params);
		} catch (RejectedExecutionException e) {
			Log.e("SafeAsyncTask", "rejected: " + e.getMessage());
			mDone.countDown();
		}
	}

	/**
	 * Waits up to 2 s until the background part has ended; returns at once if never started.
	 */
	public void ready() {
		if (getStatus() == Status.PENDING) {
			return;
		}
		try {
			mDone.await(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// ignore
		}
	}
}
