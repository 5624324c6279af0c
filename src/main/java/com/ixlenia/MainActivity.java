/*
 * Screen that takes a share link, asks a remote service for the video's title, cover and address,
 * and lets the user view or download the video. onResume fills the input from the clipboard and
 * onCreate binds the views. OnClick routes by view id through steps that depend on each other:
 * analysis sets video_url, video_name and png_url; tapping the image or download reads them; stop
 * cancels the handler that download stored. ProgressCallBack updates the buttons while a download
 * runs, disabling analysis and download until it ends.
 */
package com.ixlenia;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity{
	EditText ppx_url;
	ImageView tupian;
	TextView biaoti;
	Button analysis;
	Button download;
	Button stop_download;
	/**
	 * Set from the analysis reply and read by the image tap and the download; they stay null until
	 * a reply parses.
	 */
	String video_url;
	String video_name;
	String png_url;
	BitmapUtils bitmapUtils;
	/**
	 * Holds the latest download so the stop button can cancel it.
	 */
	HttpHandler handler;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen returns to the foreground, so a link copied in another app is
		// picked up without pasting.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		ClipData primaryClip = clipboard.getPrimaryClip();
        if (primaryClip != null && primaryClip.getItemCount() > 0) {
            CharSequence addedText = primaryClip.getItemAt(0).getText();
            // non-text clips have no text; valueOf keeps them from crashing
            String addedTextString = String.valueOf(addedText);
            // Only text containing the share-link prefix is filled in; other clipboard content
            // leaves the field unchanged.
            if (addedTextString.contains("https://h5.pipix.com/")) {
                ppx_url.setText(addedTextString);
                Toast.makeText(MainActivity.this, "你的链接为皮皮虾分享链接，已帮你填好了了哦！直接解析即可。", Toast.LENGTH_LONG).show();
            }
        }
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both items open a web page; the superclass is still called and its result returned for
		// every item.
		switch (item.getItemId()) {
		case R.id.homepage:
			openWeb("http://www.52pojie.cn");
			break;
		case R.id.follow:
            openWeb("https://www.52pojie.cn/thread-1047721-1-1.html");
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this,"com.aide.red");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Created once and reused to load each cover image.
		bitmapUtils = new BitmapUtils(this);
		ppx_url=findViewById(R.id.ppx_url);
		
tupian=findViewById(R.id.tupian);
		
		biaoti=findViewById(R.id.biaoti);
		
		analysis=findViewById(R.id.analysis);
	
		
		download=findViewById(R.id.download);
		
		stop_download=findViewById(R.id.stop_download);
	
		
	}

	public void OnClick(View view) {
		switch(view.getId()){
			case R.id.analysis:{
				// The field text is URL-encoded as the url parameter.
				String url ="http://api.example/pipixia.php?url=" + Uri.encode(ppx_url.getText().toString());         
                // The request runs off the UI thread; its reply is shown on it. A failure gives an
                // empty string, which makes the JSON parse throw.
                new Thread(() -> {
                String json =HttpConnectionUtil.getRequset(url);
                runOnUiThread(() -> {
                try {
                    // A parse error is swallowed and the fields keep their previous values. Every
                    // key is read before anything is set, so a missing key changes nothing.
                    JSONObject jsonObject = new JSONObject(json);
                    String cover = jsonObject.getString("cover"), videourl = jsonObject.getString("videourl");

                    biaoti.setText(video_name = jsonObject.getString("name"));
					download.setText("下载无水印原视频");
					tupian.setVisibility(View.VISIBLE);
					download.setVisibility(View.VISIBLE);
					png_url = cover;
					video_url = videourl;


                } catch (JSONException e) {
                }

                // Runs even when parsing failed, so it shows the previous cover, or is given null
                // if no reply has parsed yet.
                bitmapUtils.display( tupian, png_url);
                });
                }).start();
				break;
	
	}
			case R.id.tupian:{
				Intent open = new Intent(Intent.ACTION_VIEW);
				open.setDataAndType(Uri.parse(video_url), "video/*");
				startActivity(open);
				
				break;
			}
			case R.id.download:{
				HttpUtils http = new HttpUtils();
				// Two-decimal format passed to the callback for the MB progress text.
				DecimalFormat df=new DecimalFormat("0.00");
				// The file goes to a fixed folder named after the title; fileNameOf turns slashes
				// into underscores so the title cannot add path segments.
				handler = http.download(
				video_url,
				"/sdcard/吾爱皮皮虾/" + fileNameOf(video_name) + ".mp4",
				true,//支持断点续传
				true,//如果从请求返回信息中获取到文件名，下载完成后自动重命名。
				new ProgressCallBack(df)
				);

				break;
			}
			case R.id.stop_download:{
				// ProgressCallBack has no cancel handler, so this block restores the buttons
				// itself; the download text offers resuming, which the resume flag on download
				// supports.
				handler.cancel();
				download.setClickable(true);
				analysis.setClickable(true);
				analysis.setText("解析无水印原视频");
				download.setText("已停止下载，点击我可以继续下载哦！");
				view.setVisibility(View.GONE);
				
				
	
				break;
			}
	}
	}
	/**
	 * String.valueOf turns a null name into "null", so a download before any parse still gets a
	 * file name; a/b\c becomes a_b_c.
	 */
	private static String fileNameOf(String name) {
		return String.valueOf(name).replace('/', '_').replace('\\', '_');
	}
	private void openWeb(String url) {
		Uri uri = Uri.parse(url);   
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
	/**
	 * Inner class so it can change the activity's views; a new one is created for each download.
	 */
	class ProgressCallBack extends RequestCallBack<File>{
			final private DecimalFormat df;
		@Override
		public void onStart() {
			
			download.setClickable(false);
			analysis.setClickable(false);
			analysis.setText("下载时无法使用解析");
			stop_download.setVisibility(View.VISIBLE);
			download.setText("准备下载...");
			
		}
		@Override
		public void onLoading(long total, long current,
                          boolean isUploading) {
			// Bytes are shown in megabytes with two decimals: current 5,242,880 of total
			// 10,485,760 gives 5.00MB/10.00MB; the float cast keeps the fraction.
			download.setText(df.format((float)current/1024/1024) + "MB/" + df.format((float)total/1024/1024) + "MB");
			
		}
		@Override
		public void onSuccess(ResponseInfo<File> responseInfo){
			// The message uses video_name rather than the path in responseInfo.
			download.setText("《" + video_name + ".MP4》已保存到手机根目录\"吾爱皮皮虾\"目录！");
			
			
			download.setClickable(true);
			analysis.setClickable(true);
			analysis.setText("解析无水印原视频");
			stop_download.setVisibility(View.GONE);
			
			
					
		}
		@Override
		public void onFailure(HttpException error, String msg){
			// 416 answers a resume of a file that is already complete.
			download.setText(error.getExceptionCode() == 416 ? "视频已下载完成，无需重复下载！" : "下载失败：" + msg);
			// Same reset as onSuccess and the stop button, so a new analysis or a retry is
			// possible.
			download.setClickable(true);
			analysis.setClickable(true);
			analysis.setText("解析无水印原视频");
			stop_download.setVisibility(View.GONE);
		}
		ProgressCallBack(DecimalFormat dF){
			df = dF;
		}
	}
}
