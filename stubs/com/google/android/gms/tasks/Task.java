/*
 * Stand-in for Play services' Task (not served): a task of the Play Games stand-in, which has
 * completed with a result or an exception. Its listeners run on the main thread, posted as the
 * service's are.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
	private final TResult result;
	private final Exception exception;

	private Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public static <TResult> Task<TResult> forResult(TResult result) {
		return new Task<>(result, null);
	}

	public static <TResult> Task<TResult> forException(Exception exception) {
		return new Task<>(null, exception);
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	public TResult getResult() {
		if (exception != null) throw new IllegalStateException(exception);
		return result;
	}

	public Exception getException() {
		return exception;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
		return this;
	}
}
