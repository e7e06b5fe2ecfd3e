/*
 * Stand-in for Google Play games services (sign-in service and game server), not served by any
 * registry here: the old GoogleApiClient API, with only what this game calls.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A call's result, handed to a callback on the main thread later, as the service does, or awaited. */
public class PendingResult<R extends Result> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}

	/**
	 * The real await throws on the main thread.
	 */
	public R await() {
		return result;
	}
}
