package com.tordator.android.networking;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.tordator.android.networking.object.BitmapFile;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.impl.client.DefaultHttpClient;

/*
 * This class wraps the HttpConnection class,
 * it is designed to do the HTTP Requests using the HttpConnection and returns to the UI thread
 * immediately.
 * 
 * getStream methods take a listener which will receive the information of the request directly
 * on the UI Thread
 * 
 */


public class HttpConnectionHelper {
	
	/**
	 * These type codes are numbered independently of HttpConnection's. The public methods in this
	 * class only pass FETCHSTREAM and FETCHBITMAP.
	 */
	private static int BITMAP = 0;
	private static int STREAM = 1;
	private static int FETCHBITMAP = 2;
	private static int FETCHSTREAM = 3;
	/**
	 * GET and POST reuse the values 0 and 1 but belong to the separate requestType parameter.
	 */
	private static int GET = 0;	
	private static int POST = 1;
	/**
	 * Created when the class is first loaded and bound to that thread's Looper. Every listener
	 * callback is posted here, so the class must first be used from the UI thread.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * Shared by every keepSession request and created on first need, so cookies from one POST
	 * carry into the next.
	 */
	private static DefaultHttpClient defaultClient = null;
	
	/**
	 * Opens the stream of a given URL and returns to listener if it was successful or not
	 * @param urlStr The HTTP url to be opened.
	 * @param context The context of the application running.
	 * @param listener The listener that manages the answer of the operation.
	 */
	public static void getStream(String urlStr, Context context, HttpConnectionResultHelper listener){
		getStream(urlStr, context, listener, false, null, null, null, null);
	}
	
	/**
	 * Opens the stream of a given URL and returns to listener if it was successful or not
	 * @param urlStr The HTTP url to be opened.
	 * @param context The context of the application running.
	 * @param listener The listener that manages the answer of the operation.
	 * @param showLoading Boolean storing whether to show or not the loading circle. Still not implemented
	 */
	
	@Deprecated
	public static void getStream(String urlStr, Context context, HttpConnectionResultHelper listener, boolean showLoading){
		getStream(urlStr, context, listener, showLoading, null, null, null, null);
	}
	
	/**
	 * Opens the stream of a given URL and returns to listener if it was successful or not
	 * @param urlStr The HTTP url to be opened.
	 * @param context The context of the application running.
	 * @param listener The listener that manages the answer of the operation.
	 * @param id An ID to differentiate each call. Applications with several calls can be, for example, put into one switch.
	 */
	
	public static void getStream(String urlStr, Context context, HttpConnectionResultHelper listener, Integer id){
		getStream(urlStr, context, listener, false, null, id, null, null);
	}
	
	@Deprecated
	public static void getStream(String urlStr, Context context, HttpConnectionResultHelper listener, Integer id, boolean keepSession){
		getStream(urlStr, context, listener, false, null, id, null, null);
	}
	@Deprecated
	public static void getStream(String urlStr, Context context, HttpConnectionResultHelper listener, boolean showLoading, Integer id, boolean keepSession){
		getStream(urlStr, context, listener, showLoading, null, id, null, null);
	}
	
	/**
	 * GET streams go through HttpConnection.fetchStream, i.e. java.net.URL rather than HttpClient.
	 */
	private static void getStream(String urlStr, Context context, HttpConnectionResultHelper listener, boolean showLoading, HashMap <String, String> data, Integer id, String username, String password){
		download(urlStr, context, listener, showLoading, id, username, password, data, FETCHSTREAM, GET);
	}
	
	/**
	 * Send HttpPost request to the server to get an stream as a response.
	 * @param urlStr The HTTP url to be opened.
	 * @param context The context of the application running.
	 * @param listener  The listener that manages the answer of the operation.
	 */	
	
	public static void postStream(String urlStr, Context context,  HttpConnectionResultHelper listener){
		postStream(urlStr, context, listener, false, new HashMap<String, String>(), null, null, null, false);
	}
	
	
	/**
	 * Send HttpPost request to the server to get an stream as a response.
	 * @param urlStr The HTTP url to be opened.
	 * @param context The context of the application running.
	 * @param showLoading Boolean storing whether to show or not the loading circle.
	 * @param listener  The listener that manages the answer of the operation.
	 */	
	
	@Deprecated
	public static void postStream(String urlStr, Context context, HttpConnectionResultHelper listener, boolean showLoading){
		postStream(urlStr, context, listener, showLoading, new HashMap<String, String>(), null, null, null, false);
	}
	
	/**
	 * Send HttpPost request to the server to get an stream as a response.
	 * @param urlStr The HTTP url to be opened.
	 * @param context The context of the application running.
	 * @param listener  The listener that manages the answer of the operation.
	 * @param data Data to be attached to the POST request.
	 */	
	
	public static void postStream(String urlStr, Context context, HttpConnectionResultHelper listener, HashMap <String, String> data){
		postStream(urlStr, context, listener, false, data, null, null, null, false);
	}
	
	
	/**
	 *
	 * Send HttpPost request to the server to get an stream as a response.
	 * @param urlStr The HTTP url to be opened.
	 * @param context The context of the application running.
	 * @param showLoading Boolean storing whether to show or not the loading circle.
	 * @param listener  The listener that manages the answer of the operation.
	 * @param data Data to be attached to the POST request.
	 */	
	
	
	@Deprecated
	public static void postStream(String urlStr, Context context, HttpConnectionResultHelper listener, boolean showLoading, HashMap <String, String> data){
		postStream(urlStr, context, listener, showLoading, data, null, null, null, false);
	}
	
	/**
	 *	Send HttpPost request to the server to get an stream as a response.
	 * @param urlStr The HTTP url to be opened.
	 * @param context The context of the application running.
	 * @param listener  The listener that manages the answer of the operation.
	 * @param data Data to be attached to the POST request.
	 * @param id An ID to differentiate each call. Applications with several calls can be, for example, put into one switch.
	 */
	
	public static void postStream(String urlStr, Context context, HttpConnectionResultHelper listener, HashMap <String, String> data, Integer id, boolean keepSession){
		postStream(urlStr, context, listener, false, data, id, null, null, keepSession);
	}
	
	/**
	 *
	 * Send HttpPost request to the server to get an stream as a response.
	 * @param urlStr The HTTP url to be opened.
	 * @param context The context of the application running.
	 * @param showLoading Boolean storing whether to show or not the loading circle.
	 * @param listener  The listener that manages the answer of the operation.
	 * @param data Data to be attached to the POST request.
	 * @param id An ID to differentiate each call. Applications with several calls can be, for example, put into one switch.
	 * 
	 */	
	
	@Deprecated
	public static void postStream(String urlStr, Context context, HttpConnectionResultHelper listener, boolean showLoading, HashMap <String, String> data, Integer id, boolean keepSession){
		postStream(urlStr, context, listener, showLoading, data, id, null, null, keepSession);
	}
	
	/**
	 * Only this path can pass keepSession = true, which makes the request use the shared static
	 * client.
	 */
	private static void postStream(String urlStr, Context context, HttpConnectionResultHelper listener, boolean showLoading, HashMap <String, String> data, Integer id, String username, String password, boolean keepSession){
		download(urlStr, context, listener, showLoading, id, username, password, data, FETCHSTREAM, POST, keepSession);
	}
	
	/**
	 * 
	 * Opens the bitmap of a given URL and returns it to listener if it was successful or not.
	 * @param urlStr The HTTP url to be opened
	 * @param context The context of the application running.
	 * @param listener The listener that manages the answer of the operation.
	 * 
	 */	
	
	public static void getBitmap(String urlStr, Context context, HttpConnectionResultHelper listener){
		getBitmap(urlStr, context, listener, false, null);
	}
	
	/**
	 * Opens the bitmap of a given URL and returns it to listener if it was successful or not
	 * @param urlStr The HTTP url to be opened.
	 * @param context The context of the application running.
	 * @param showLoading Boolean storing whether to show or not the loading circle.
	 * @param listener The listener that manages the answer of the operation.
	 * 
	 */
	
	@Deprecated
	public static void getBitmap(String urlStr, Context context, HttpConnectionResultHelper listener, boolean showLoading){
		getBitmap(urlStr, context, listener, showLoading, null);
	}
	
	/**
	 * Opens the bitmap of a given URL and returns it to listener if it was successful or not
	 * @param urlStr The HTTP url to be opened.
	 * @param context The context of the application running.
	 * @param listener The listener that manages the answer of the operation.
	 * @param id An ID to differentiate each call. Applications with several calls can be, for example, put into one switch.
	 * 
	 */
	
	public static void getBitmap(String urlStr, Context context, HttpConnectionResultHelper listener, Integer id){
		// Bitmaps are fetched through java.net.URL, so the filename given to the listener is
		// always null.
		download(urlStr, context, listener, false, id, null, null, null, FETCHBITMAP, GET);
	}
	
	/**
	 * Opens the bitmap of a given URL and returns it to listener if it was successful or not
	 * @param urlStr The HTTP url to be opened.
	 * @param context The context of the application running.
	 * @param listener The listener that manages the answer of the operation.
	 * @param id An ID to differentiate each call. Applications with several calls can be, for example, put into one switch.
	 * @param showLoading Boolean storing whether to show or not the loading circle.
	 * 
	 */
	
	@Deprecated
	public static void getBitmap(String urlStr, Context context, HttpConnectionResultHelper listener, boolean showLoading, Integer id){
		download(urlStr, context, listener, showLoading, id, null, null, null, FETCHBITMAP, GET);
	}
	
	/* Defines whether Stream or Bitmap is going to be downloaded and gets the information from given listener */
	private static void download(String urlStr, Context context, HttpConnectionResultHelper listener, boolean showLoading, Integer id, String username, String password, HashMap <String, String> data, int type, int requestType){
		download(urlStr, context, listener, showLoading, id, username, password, data, type, requestType, false);
	}
	
	private static void download(String urlStr, Context context, HttpConnectionResultHelper listener, boolean showLoading, Integer id, String username, String password, HashMap <String, String> data, int type, int requestType, boolean keepSession){
		final int type2 = type;
		final HttpConnectionResultHelper helper = listener;
		final Integer idF = id;
		
		DefaultHttpClient client = null;
		// Without keepSession, client stays null and HttpConnection builds a fresh
		// DefaultHttpClient for the request.
		if(keepSession){
			if(defaultClient == null) defaultClient = new DefaultHttpClient();
			client = defaultClient;
		}
		
		final DefaultHttpClient defaultF = client;
		// This handler is bound to the caller's Looper, and every message reaches it there. The
		// listener is reached through mHandler.post, so setResult runs on mHandler's thread.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message message) {
				switch(message.what){
					
					case HttpConnection.DID_START:
						//DO nothing.
						break;
					case HttpConnection.DID_ERROR:
						// obj is the Exception or OutOfMemoryError caught in HttpConnection.
						if(message.obj instanceof Exception){
							Exception e = (Exception) message.obj;
							e.printStackTrace();
						}
						else if(message.obj instanceof Error){
							Error e = (Error) message.obj;
							e.printStackTrace();
						}
						// Failures still call back, with a null result, so the listener gets one
						// setResult per request.
						if(type2 == BITMAP ) mHandler.post(new BitmapToUI(helper, null, idF));
						else if(type2 == STREAM) mHandler.post(new StreamToUI(helper, null, idF));
						else if(type2 == FETCHBITMAP) mHandler.post(new BitmapToUI(helper, null, idF));
						else if(type2 == FETCHSTREAM) mHandler.post(new StreamToUI(helper, null, idF));

						break;
					case HttpConnection.DID_SUCCEED:
						// The casts match what HttpConnection sends: BitmapFile for bitmap kinds
						// and InputStream for stream kinds.
						if(type2 == BITMAP ) mHandler.post(new BitmapToUI(helper,(BitmapFile) message.obj, idF));
						else if (type2 == STREAM) mHandler.post(new StreamToUI(helper, (InputStream) message.obj, idF));
						else if(type2 == FETCHBITMAP) mHandler.post(new BitmapToUI(helper,(BitmapFile) message.obj, idF));
						else if(type2 == FETCHSTREAM) mHandler.post(new StreamToUI(helper, (InputStream) message.obj, idF));
						break;
					// Any other what code is reported as a failure with a null result.
					default:
						if(type2 == BITMAP ) mHandler.post(new BitmapToUI(helper, null, idF));
						else if(type2 == STREAM) mHandler.post(new StreamToUI(helper, null, idF));
						else if(type2 == FETCHBITMAP) mHandler.post(new BitmapToUI(helper, null, idF));
						else if(type2 == FETCHSTREAM) mHandler.post(new StreamToUI(helper, null, idF));
						break;
						
				}
			}
		};
		
		if(type == BITMAP){
            if(username != null && password != null){
            	try {
            		new HttpConnection(handler).bitmap(urlStr, username, password);
				} catch (Exception e) { mHandler.post(new BitmapToUI(listener, null, idF));//error connecting;
				}
            }else{
            	try {
            		new HttpConnection(handler).bitmap(urlStr);
				} catch (Exception e) { mHandler.post(new BitmapToUI(listener, null, idF));//error connecting;
				}
            }
		}
		else if(type == STREAM) {
			if(requestType == POST){
				if(username != null && password != null){
					try {
						new HttpConnection(handler).get(urlStr,username,password);
					}catch (Exception e) {mHandler.post(new StreamToUI(listener, null, idF));//error connecting;
					}
				}else{
					try {
						new HttpConnection(handler).post(urlStr,data, defaultF);
					}catch (Exception e) {mHandler.post(new StreamToUI(listener, null, idF));//error connecting;
					}
				}
			}else{
				if(username != null && password != null){
					try {
						new HttpConnection(handler).get(urlStr,username,password);
					}catch (Exception e) {mHandler.post(new StreamToUI(listener, null, idF));//error connecting;
					}
				}else{
					try {
						new HttpConnection(handler).get(urlStr);
					}catch (Exception e) {mHandler.post(new StreamToUI(listener, null, idF));//error connecting;
					}
				}
			}
		}
		else if(type == FETCHSTREAM) {
			if(requestType == POST){
				// These catches fire only for errors thrown while the request is being queued; the
				// listener then gets a null stream.
				try {
					new HttpConnection(handler).post(urlStr,data,defaultF);
				}catch (Exception e) { 
					mHandler.post(new StreamToUI(listener, null, idF));//error connecting;
				}
			}else{
				try {
					new HttpConnection(handler).fetchStream(urlStr);
				}catch (Exception e) { 
					mHandler.post(new StreamToUI(listener, null, idF));//error connecting;
				}
			}
		}
		else if(type == FETCHBITMAP){
            try {
				new HttpConnection(handler).fetchBitmap(urlStr);
			} catch (Exception e) {
				mHandler.post(new BitmapToUI(listener, null, idF));//error connecting;
			}
		}
	}
	
	/**
	 * {@hide} This will stop all HTTP connections being managed.
	 */
	
	public static void stopConnections(){
		// This delegates to ConnectionManager, the same singleton each HttpConnection registers
		// with in create().
		ConnectionManager.getInstance().clear();
	}
	
	/* This class handles the entry from the handler, sending it to UI Thread */
	
	private static class BitmapToUI implements Runnable{
		
		/**
		 * image and filename stay null when bf is null, i.e. on failure.
		 */
		private Bitmap image = null;
		private String filename = null;
		private Integer id;
		private HttpConnectionResultHelper helper;
		
		public BitmapToUI(HttpConnectionResultHelper helper, BitmapFile bf, Integer id){
			if(bf != null){
				this.image = bf.bitmap;
				this.filename = bf.filename;
			}
			this.id = id;
			this.helper = helper;
		}
		
		@Override
		public void run(){
			helper.setResult(image, filename, id);
		}
	}
	
	private static class StreamToUI implements Runnable{	
		private InputStream in;
		private Integer id;
		private HttpConnectionResultHelper helper;
		
		public StreamToUI(HttpConnectionResultHelper helper, InputStream in, Integer id){
			this.in = in;
			this.id = id;
			this.helper = helper;
		}
		@Override
		public void run() {
			// Nothing here closes the stream, so closing it falls to the listener.
			helper.setResult(in, id);
		}		
	}
}
