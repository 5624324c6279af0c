/*
 * Performs blocking HTTP GET and form-encoded POST requests and returns the response body as a
 * string. Each public method wraps a Callable in a FutureTask, starts it on a new thread and then
 * waits on get(), so the caller stays blocked until the request ends. The callables append each
 * response line to a StringBuilder handed in by the caller and return its contents, with line
 * breaks dropped because readLine strips them. A non-200 status or an exception caught inside call
 * returns whatever was appended, while an exception surfacing from get makes the method return
 * null.
 */
package com.ixlenia;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class HttpConnectionUtil {
	/**
	 * Shared instance returned by getHttp; postRequset is an instance method and needs one, while
	 * getRequset is static.
	 */
	public static HttpConnectionUtil http=new HttpConnectionUtil();
	
	public static HttpConnectionUtil getHttp() {
		return http;
	}

	
	
	//获取get请求结果
	public static String getRequset(String path){
		// The builder is filled on the worker thread; get() below waits for that thread, so the
		// text is complete when returned.
		StringBuilder sb = new StringBuilder();
		FutureTask<String> futureTask = new FutureTask<String>(new GetCallable(
				path, sb));
		new Thread(futureTask).start();
		String s = null;
		try {
			// Blocks until call finishes; an interruption or an exception thrown out of call is
			// printed and null is returned.
			s = futureTask.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	
	
	
	//获取post请求结果
	public String postRequset(String path,Map<String, String> map ){
		StringBuilder sb = new StringBuilder();
		FutureTask<String> futureTask = new FutureTask<String>(new PostCallable(
				path, map, sb));
		new Thread(futureTask).start();
		String s = null;
		try {
			s = futureTask.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	
	
	
	}





/**
 * Static, so it needs no enclosing instance and can be built from the static getRequset.
 */
static class GetCallable implements Callable<String> {
    private final String url;
private final StringBuilder sb;

    @Override
    public String call() throws Exception {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Connect and read each time out after 8 * 1000 = 8000 ms; a timeout is caught below
            // and returns the text read so far.
            connection.setConnectTimeout(8 * 1000);
            connection.setReadTimeout(8 * 1000);
            int code = connection.getResponseCode();
            // Only a 200 reply is read; any other status skips reading and returns the still-empty
            // builder.
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                System.out.println(sb);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return sb.toString();
    }

	GetCallable(String url, StringBuilder sb) {
		this.url = url;
		this.sb = sb;
	}
}
/**
 * Not static, so it is bound to an HttpConnectionUtil instance, which postRequset supplies
 * implicitly.
 */
class PostCallable implements Callable<String> {
    private final String url;
private final Map<String, String> map;
private final StringBuilder sb;

    @Override
    public String call() throws Exception {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8 * 1000);
            connection.setReadTimeout(8 * 1000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body must be written before getResponseCode, because asking for the response
            // sends the request.
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            StringBuilder con = new StringBuilder();
            Set<String> keyset = map.keySet();
            for(String key :keyset){
                // Each pair becomes key=encodedValue& with only the value encoded, in the map's
                // iteration order, e.g. {a=1, b=x y} writes a=1&b=x+y&. A null value makes encode
                // throw, which is caught and returns an empty string.
                con.append(key+"="+ URLEncoder.encode(map.get(key),"UTF-8")+"&");
            }
            out.writeBytes(con.toString());
            out.flush();
            out.close();
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                System.out.println(sb);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return sb.toString();
    }

PostCallable(String url, Map<String, String> map, StringBuilder sb) {
	this.url = url;
	this.map = map;
	this.sb = sb;
}
}
}
