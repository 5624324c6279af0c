// Stand-in for xUtils 2's HttpUtils: a download with resume and rename, over HttpURLConnection.
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
	/** Call on the main thread: onStart runs at once, the transfer on a thread of its own. */
	public HttpHandler download(final String url, final String target, final boolean autoResume, final boolean autoRename, final RequestCallBack<File> callBack) {
		final HttpHandler handler = new HttpHandler();
		callBack.onStart();
		// Each download starts a new thread of its own in this stub, unlike xUtils 2, which queues
		// downloads on a small shared thread pool.
		new Thread(() -> handler.post(transfer(url, new File(target), autoResume, autoRename, callBack, handler))).start();
		return handler;
	}

	/** Writes url's body to file, reporting progress, and gives the last callback to run. */
	private static Runnable transfer(String url, File file, boolean autoResume, boolean autoRename, final RequestCallBack<File> callBack, final HttpHandler handler) {
		try {
			file.getParentFile().mkdirs();
			long current = autoResume ? file.length() : 0;
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (current > 0) {
				connection.setRequestProperty("Range", "bytes=" + current + "-");
			}
			final int code = connection.getResponseCode();
			final String message = connection.getResponseMessage();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				connection.disconnect();
				return () -> callBack.onFailure(new HttpException(code, message), message);
			}
			if (code == HttpURLConnection.HTTP_OK) {
				current = 0;
			}
			final long total = current + connection.getContentLengthLong();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, current > 0)) {
				byte[] buffer = new byte[8192];
				for (int n; !handler.isCancelled() && (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
					final long loaded = current += n;
					// Progress is posted after every read here, while xUtils 2 throttles onLoading
					// to the callback's rate, by default once a second.
					handler.post(() -> callBack.onLoading(total, loaded, false));
				}
			}
			String disposition = connection.getHeaderField("Content-Disposition");
			int name = disposition == null ? -1 : disposition.indexOf("filename=");
			if (autoRename && name >= 0 && !handler.isCancelled()) {
				File named = new File(file.getParentFile(), disposition.substring(name + 9).replace("\"", "").trim());
				if (file.renameTo(named)) {
					file = named;
				}
			}
			final ResponseInfo<File> info = new ResponseInfo<File>(file);
			return () -> callBack.onSuccess(info);
		} catch (final IOException e) {
			return () -> callBack.onFailure(new HttpException(0, e.toString()), e.toString());
		}
	}
}
