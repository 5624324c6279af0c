// Stand-in for xUtils 2's BitmapUtils: loads an image off the main thread and shows it on the main thread.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapUtils {
	private final Handler main = new Handler(Looper.getMainLooper());

	public BitmapUtils(Context context) {
	}

	/** uri is an http address; a null or empty one does nothing. */
	public void display(final ImageView view, final String uri) {
		if (uri == null || uri.isEmpty()) {
			return;
		}
		// No cache here, unlike xUtils's BitmapUtils, which keeps loaded bitmaps in memory and on
		// disk.
		new Thread(() -> {
			try (InputStream in = new URL(uri).openStream()) {
				final Bitmap bitmap = BitmapFactory.decodeStream(in);
				main.post(() -> view.setImageBitmap(bitmap));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
	}
}
