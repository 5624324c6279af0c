// Stand-in for xUtils 2's HttpHandler: a running download, which hands its callbacks to the main thread until it is cancelled.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

public class HttpHandler {
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;

	/** Stops the transfer; the partial file stays for a later resume, and no callback runs after this. */
	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Runs the callback on the main thread, unless cancel() comes first. */
	public void post(final Runnable callback) {
		main.post(() -> {
			if (!cancelled) {
				callback.run();
			}
		});
	}
}
