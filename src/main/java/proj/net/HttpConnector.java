/*
 * Performs one HTTP GET on its own thread, passes the response body to a StreamProcessor and
 * reports the outcome through a Callback. connect calls doSetup on the caller's thread and then
 * starts the worker. run maps a true process result to doCompleted and false to doFailed. A
 * non-200 status, a protocol error, an I/O error or an invalid URL all lead to doTimeout.
 * setLogger must be called before any connection runs, because run logs through the static logger
 * without a null check.
 */
package proj.net;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import proj.debug.Logger;
import proj.util.Util;

/**
 * 连接http服务器
 *
 */
public class HttpConnector implements Runnable {
	
	private String url;
	
	private StreamProcessor processor;
	private Callback callback;
	
	private static Logger logger = null;
	public static void setLogger(Logger logger) {
		HttpConnector.logger = logger;
	}

	public HttpConnector(String url, StreamProcessor processor, Callback callback) {
		this.url = url;
		this.processor = processor;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			// an error page is not the answer: it fails as an unreachable server does
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " for " + url);
			HttpEntity entity = response.getEntity();
			
			long length = entity.getContentLength();
			logger.debug("length:" + length);
			
			InputStream is = entity.getContent();
			
			// No file and an offset of 0 are passed; length is the Content-Length, which is
			// negative when the server sends none.
			boolean result = processor.process(is, null, 0L, length, callback);
			
			is.close();
			
			logger.debug("HttpConnector result:" + result);
			if (callback != null) {
				if (result) callback.doCompleted();
				else callback.doFailed();
			}
		} catch (IllegalArgumentException e) {
			logger.error(Util.expandException(e));
			if (callback != null) callback.doTimeout();
		} catch (ClientProtocolException e) {
			logger.error(Util.expandException(e));
			if (callback != null) callback.doTimeout();
		} catch(IOException e) {
			logger.error(Util.expandException(e));
			if (callback != null) callback.doTimeout();
		} finally {
			// Running in finally, this releases the client's connections whether the request
			// succeeded or threw.
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * 连接http服务器
	 * @param url
	 * @param processor
	 * @param callback
	 */
	public static void connect(String url, StreamProcessor processor, Callback callback) {
		if (callback != null) callback.doSetup();
		
		
		Log.i("cocos2d-x debug info", "http connect:"+url);
		new Thread(new HttpConnector(url, processor, callback)).start();
	}
}
