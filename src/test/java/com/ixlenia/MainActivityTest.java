/*
 * Robolectric tests drive MainActivity as a user would: put text on the clipboard, start the
 * activity, tap buttons, then pump the main looper while background threads fetch the reply, cover
 * or video. ApiServer is started once per JVM and answers every parse and download from
 * stubs/media. The saved video is deleted after each test, so no download sees a file left by
 * another. StartApp reuses the static helpers.
 */
package com.ixlenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import api.ApiServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * ApiServer takes the code after the share-link prefix, here demo, and answers from demo.txt,
	 * demo.png and demo.mp4.
	 */
	static final String LINK = "https://h5.pipix.com/s/demo/";
	static final File SAMPLE = new File("stubs/media/demo.mp4");
	/**
	 * The file name is the title 皮皮虾/示例视频 with its slash turned into an underscore, the same name
	 * StartApp rebuilds.
	 */
	static final File SAVED = new File("/sdcard/吾爱皮皮虾/皮皮虾_示例视频.mp4");

	@BeforeClass
	public static void startApi() throws Exception {
		// Only the first call in a JVM binds the http.proxyPort port, so this class and StartApp
		// share one server.
		ApiServer.start("stubs/media");
	}

	@After
	public void deleteSaved() {
		delete(SAVED);
	}

	/** Deletes the file, then each folder above it that this leaves empty. */
	static void delete(File file) {
		// File.delete gives false for a missing file or a folder that still holds something, and
		// that ends the walk: the video goes first, then 吾爱皮皮虾 if it is now empty, and so on
		// upward.
		for (File f = file; f.delete(); f = f.getParentFile()) {
		}
	}

	/** Puts text on the clipboard as a user copying it would, then starts the app. */
	static MainActivity start(String clip) {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// Set before setup(), which runs create, start and resume, since the clipboard is read on
		// resume.
		clipboard.setPrimaryClip(ClipData.newPlainText("link", clip));
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void tap(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the main looper a task at a time until the download ends (the stop button hides again) or 20 s
	 * pass, and gives the download button's texts in turn.
	 */
	static List<String> awaitDownload(MainActivity activity) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Starts with the text shown right after the tap; later texts are added only when they
		// change, so repeated progress appears once.
		List<String> texts = new ArrayList<>(Arrays.asList(text(activity, R.id.download)));
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
				&& activity.findViewById(R.id.stop_download).getVisibility() == View.VISIBLE;) {
			// Sleep only while nothing is queued, so the loop neither spins nor delays posted
			// callbacks.
			if (looper.isIdle()) {
				Thread.sleep(10);
			}
			// One task at a time, unlike idle(), so each onLoading text is seen before the next
			// one replaces it.
			looper.runOneTask();
			if (!texts.get(texts.size() - 1).equals(text(activity, R.id.download))) {
				texts.add(text(activity, R.id.download));
			}
		}
		return texts;
	}

	/** Runs the main looper until the cover shows a picture or 10 s pass. */
	static void awaitCover(MainActivity activity) throws InterruptedException {
		ImageView cover = activity.findViewById(R.id.tupian);
		// 200 rounds of 50 ms give the 10 s; the drawable appears once BitmapUtils's thread posts
		// setImageBitmap and idle() runs it.
		for (int i = 0; i < 200 && cover.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until a background thread posts to the main looper or 10 s pass, then runs what is posted. */
	static void awaitPost() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// isIdle holds until the background thread queues something, so this waits only for the
		// first post; idle() then runs it and whatever it posts in turn.
		for (int i = 0; i < 200 && looper.isIdle(); i++) {
			Thread.sleep(50);
		}
		looper.idle();
	}

	/**
	 * Parses LINK and waits for its cover, which is the state the play and download tests start
	 * from.
	 */
	static MainActivity parsed() throws InterruptedException {
		MainActivity activity = start(LINK);
		tap(activity, R.id.analysis);
		awaitCover(activity);
		return activity;
	}

	@Test
	public void startShowsTheFormAndHidesTheRest() {
		MainActivity activity = start("");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ppx_url).getVisibility());
		assertEquals("解析无水印原视频", text(activity, R.id.analysis));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.biaoti).getVisibility());
		for (int id : new int[] {R.id.tupian, R.id.download, R.id.stop_download}) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
	}

	@Test
	public void shareLinkOnTheClipboardFillsTheFieldOnResume() {
		assertEquals(LINK, text(start(LINK), R.id.ppx_url));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("皮皮虾分享链接"));
		// ShadowToast keeps earlier toasts, so without the reset the first start's toast would
		// still be the latest and would fail the null check below.
		ShadowToast.reset();
		assertEquals("", text(start("https://example.com/s/demo/"), R.id.ppx_url));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuItemsOpenTheirPages() {
		MainActivity activity = start("");
		// onCreateOptionsMenu fills a detached RoboMenu so that its items can be passed to
		// onOptionsItemSelected.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("主页", menu.findItem(R.id.homepage).getTitle());
		assertEquals("关注", menu.findItem(R.id.follow).getTitle());
		activity.onOptionsItemSelected(menu.findItem(R.id.homepage));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, home.getAction());
		assertEquals("http://www.52pojie.cn", home.getDataString());
		activity.onOptionsItemSelected(menu.findItem(R.id.follow));
		assertEquals("https://www.52pojie.cn/thread-1047721-1-1.html", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void parseShowsTitleCoverAndDownload() throws Exception {
		// ApiServer's parse finds the prefix anywhere in the query and cuts the code at the first
		// character outside letters, digits, _ and -, so demo/ 复制 still gives demo.
		MainActivity activity = start("看看 " + LINK + " 复制");
		tap(activity, R.id.analysis);
		assertEquals("", text(activity, R.id.biaoti));
		awaitCover(activity);
		assertEquals("皮皮虾/示例视频", text(activity, R.id.biaoti));
		assertEquals("下载无水印原视频", text(activity, R.id.download));
		ImageView cover = activity.findViewById(R.id.tupian);
		assertEquals(View.VISIBLE, cover.getVisibility());
		assertEquals(160, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void parseOfAnEmptyFieldOrAReplyWithoutVideoLeavesTheScreen() throws Exception {
		MainActivity activity = start("");
		tap(activity, R.id.analysis);
		awaitPost();
		assertEquals("", text(activity, R.id.biaoti));
		assertEquals(View.GONE, activity.findViewById(R.id.download).getVisibility());
		// A title file with no photo.mp4 beside it makes ApiServer reply without videourl; the
		// finally block removes it so no other test sees it.
		File photo = new File("stubs/media/photo.txt");
		Files.writeString(photo.toPath(), "图片");
		try {
			// Parsing demo first shows that a reply without a video leaves the earlier title in
			// place.
			activity = parsed();
			((TextView) activity.findViewById(R.id.ppx_url)).setText("https://h5.pipix.com/s/photo/");
			tap(activity, R.id.analysis);
			awaitPost();
			assertEquals("皮皮虾/示例视频", text(activity, R.id.biaoti));
		} finally {
			photo.delete();
		}
	}

	@Test
	public void tappingTheCoverPlaysTheVideo() throws Exception {
		MainActivity activity = parsed();
		tap(activity, R.id.tupian);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://api.example/demo.mp4", play.getDataString());
		assertEquals("video/*", play.getType());
	}

	@Test
	public void downloadSavesTheServedBytesAndRefusesARepeat() throws Exception {
		MainActivity activity = parsed();
		tap(activity, R.id.download);
		// While the download runs, the stop button shows and both other buttons ignore taps, so no
		// second parse or download can start.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.stop_download).getVisibility());
		assertTrue(!activity.findViewById(R.id.download).isClickable() && !activity.findViewById(R.id.analysis).isClickable());
		assertTrue(awaitDownload(activity).contains("1.00MB/1.00MB"));
		assertEquals("《皮皮虾/示例视频.MP4》已保存到手机根目录\"吾爱皮皮虾\"目录！", text(activity, R.id.download));
		assertTrue(activity.findViewById(R.id.download).isClickable());
		assertArrayEquals(Files.readAllBytes(SAMPLE.toPath()), Files.readAllBytes(SAVED.toPath()));
		// With the whole file on disk, the resumed request asks for bytes from the file's full
		// size, which ApiServer answers with 416.
		tap(activity, R.id.download);
		awaitDownload(activity);
		assertEquals("视频已下载完成，无需重复下载！", text(activity, R.id.download));
		// stubs/media has no none.mp4, so ApiServer answers 404 and its reason phrase Not Found
		// becomes the message.
		activity.video_url = "http://api.example/none.mp4";
		tap(activity, R.id.download);
		awaitDownload(activity);
		assertEquals("下载失败：Not Found", text(activity, R.id.download));
	}

	@Test
	public void stopCancelsAndDownloadResumes() throws Exception {
		MainActivity activity = parsed();
		tap(activity, R.id.download);
		tap(activity, R.id.stop_download);
		assertEquals("已停止下载，点击我可以继续下载哦！", text(activity, R.id.download));
		assertEquals("解析无水印原视频", text(activity, R.id.analysis));
		assertEquals(View.GONE, activity.findViewById(R.id.stop_download).getVisibility());
		// Gives the transfer thread time to post; HttpHandler drops callbacks after cancel, so
		// running them keeps the stopped text.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已停止下载，点击我可以继续下载哦！", text(activity, R.id.download));
		tap(activity, R.id.download);
		awaitDownload(activity);
		assertArrayEquals(Files.readAllBytes(SAMPLE.toPath()), Files.readAllBytes(SAVED.toPath()));
	}

	@Test
	public void downloadResumesFromAPartialFile() throws Exception {
		byte[] sample = Files.readAllBytes(SAMPLE.toPath());
		SAVED.getParentFile().mkdirs();
		Files.write(SAVED.toPath(), Arrays.copyOf(sample, 300000));
		MainActivity activity = parsed();
		tap(activity, R.id.download);
		// Progress already counts the 300000 bytes on disk, about 0.29 of a 1048576-byte megabyte,
		// because a Range request starts the count at the file's length.
		assertEquals("0.29MB/1.00MB", awaitDownload(activity).get(1));
		assertArrayEquals(sample, Files.readAllBytes(SAVED.toPath()));
	}

	@Test
	public void postSendsTheFormAndReturnsTheReply() throws Exception {
		// Port 0 takes a free port; the server echoes the posted body, with 200 only for a form
		// post to /ok and 500 otherwise.
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			boolean form = exchange.getRequestHeaders().getFirst("Content-Type").equals("application/x-www-form-urlencoded");
			exchange.sendResponseHeaders(form && exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		echo.start();
		try {
			String base = "http://127.0.0.1:" + echo.getAddress().getPort();
			Map<String, String> map = Map.of("a", "1 2皮");
			// Each pair is form-encoded and followed by &: the space becomes + and 皮 becomes its
			// UTF-8 bytes E7 9A AE.
			assertEquals("a=1+2%E7%9A%AE&", HttpConnectionUtil.getHttp().postRequset(base + "/ok", map));
			assertEquals("", HttpConnectionUtil.getHttp().postRequset(base + "/fail", map));
		} finally {
			echo.stop(0);
		}
	}
}
