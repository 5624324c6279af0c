/*
 * Plays one scripted session through MainActivityTest's helpers and prints what the screen shows
 * at each step instead of asserting, so any link can be tried by hand.
 */
package com.ixlenia;

import static com.ixlenia.MainActivityTest.tap;
import static com.ixlenia.MainActivityTest.text;

import android.view.View;
import android.widget.ImageView;

import api.ApiServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: runs MainActivity in its host (Robolectric) against the API stand-in, as a user would:
 * copies the share link given by -Dlink, opens the app, taps 解析 and then download, and prints the screen.
 * mvn -q test -Dtest=StartApp -Dlink=https://h5.pipix.com/s/demo/
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws Exception {
		// Does nothing if another test class has already started the server in this JVM.
		ApiServer.start("stubs/media");
		MainActivity activity = MainActivityTest.start(System.getProperty("link", MainActivityTest.LINK));
		System.out.println("field: " + text(activity, R.id.ppx_url));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		tap(activity, R.id.analysis);
		MainActivityTest.awaitCover(activity);
		String title = text(activity, R.id.biaoti);
		System.out.println("title: " + title);
		System.out.println("cover shown: " + (((ImageView) activity.findViewById(R.id.tupian)).getDrawable() != null));
		// The download button stays hidden when the parse gave no video, so there is nothing
		// further to show.
		if (activity.findViewById(R.id.download).getVisibility() != View.VISIBLE) {
			System.out.println("nothing to download: the link was not parsed");
			return;
		}
		System.out.println("download: " + text(activity, R.id.download));
		tap(activity, R.id.download);
		List<String> texts = MainActivityTest.awaitDownload(activity);
		for (int i = 0; i < texts.size(); i++) {
			// Prints only the first two and last two texts; with 50 collected, that is indexes 0,
			// 1, 48 and 49.
			if (i < 2 || i > texts.size() - 3) {
				System.out.println("download: " + texts.get(i));
			}
		}
		// Rebuilds the saved name from the title, with slashes and backslashes turned into
		// underscores: 皮皮虾/示例视频 gives 皮皮虾_示例视频.mp4.
		File saved = new File("/sdcard/吾爱皮皮虾", title.replace('/', '_').replace('\\', '_') + ".mp4");
		System.out.println("saved: " + saved + ", " + saved.length() + " bytes (removed after the run)");
		MainActivityTest.delete(saved);
	}
}
