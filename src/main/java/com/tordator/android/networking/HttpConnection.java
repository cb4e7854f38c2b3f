package com.tordator.android.networking;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tordator.android.networking.object.BitmapFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

/**
 * This class is designed to manage all HTTP connections in the application.
 * It supports both automatic (java.net.URL) and manual (Apache's HttpClient) HTTP connections.
 * 
 * Using the class:
 * 	Do a request to the server using:
 * 		- get() for a manual GET request, with preemptive Basic authentication if credentials are given
 * 		- post() for a manual POST request with optional Basic authentication
 * 		- put() for a manual PUT request with optional Basic authentication
 * 		- delete() for a manual DELETE request with optional Basic authentication
 * 		- bitmap() for a manual bitmap download with optional Basic authentication. Retrieves a fileName, if any, from the Content-Disposition header.
 * 		- fetchStream() for an automated stream fetch
 * 		- fetchBitmap() for an automated bitmap fetch
 * 
 * The handler will be automatically notified and will dispatch a Message with one of these requests:
 * 	DID_START = 0;
 * 	DID_ERROR = 1;
 * 	DID_SUCCEED = 2;
 * 
 * The application using this class needs the internet permission in its Manifest:
 * 
 * <uses-permission android:name="android.permission.INTERNET"></uses-permission>
 */

public class HttpConnection implements Runnable {

	/**
	 * Message.what codes sent to the handler. On success, obj is an InputStream for GET, POST, PUT
	 * and DELETE, and a BitmapFile for bitmap and fetchBitmap. On error, obj is the caught
	 * Exception or OutOfMemoryError.
	 */
	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;
	
	/**
	 * Request kinds. GET to BITMAP go through HttpClient in manualConnection; FETCHSTREAM and
	 * FETCHBITMAP go through java.net.URL in automaticConnection.
	 */
	private static final int GET = 0;
	private static final int POST = 1;
	private static final int PUT = 2;
	private static final int DELETE = 3;
	private static final int BITMAP = 4;
	private static final int FETCHSTREAM = 5;
	private static final int FETCHBITMAP = 6;
	
	private Handler handler;
	private String url;
	private String USERNAME;
	private String PASSWORD;
	private int method;
	/**
	 * Replaced by create(); it is null for GET, DELETE and bitmap requests.
	 */
	List <NameValuePair> data = new ArrayList<NameValuePair>(2);
	/**
	 * When a caller passes a client, it is reused, so its cookie state carries over between
	 * requests. When none is passed, each request builds a fresh one.
	 */
	private HttpClient httpClient;
	
	public HttpConnection(Handler h){
		this.handler = h;
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this constructor throws on a thread
	 * that has none.
	 */
	public HttpConnection() {
		this(new Handler());
	}

	/*
	 * Methods for HTTP Methods
	 */
	public void get(String url){
		create(GET, url, null, null);
	}
	

	public void get(String url, String username, String password){
		create(GET, url, null, username, password, null);
	}
	
	public void post(String url, String data, DefaultHttpClient defaultClient){
		post(url, data, null, null, defaultClient);
	}
	
	public void post(String url, HashMap<String, String> data, DefaultHttpClient defaultClient){
		post(url, data, null, null, defaultClient);
	}
	
	public void post(String url, String data, String username, String password, DefaultHttpClient defaultClient){
		post(url, getDataPairs(data), username, password, defaultClient);
	}
	
	public void post(String url, HashMap<String, String> data, String username, String password, DefaultHttpClient defaultClient){
		post(url, getDataPairs(data), username, password, defaultClient);
	}
	
	private void post(String url, ArrayList<NameValuePair> data, String username, String password, DefaultHttpClient defaultClient){
		create(POST, url, data, username, password, defaultClient);
	}
	
	public void put(String url, String data){
		put(url, data, null, null);
	}
	
	public void put(String url, HashMap<String, String> data){
		put(url, data, null, null);
	}
	
	public void put(String url, String data, String username, String password){
		put(url, getDataPairs(data), username, password);
	}
	
	public void put(String url, HashMap<String, String> data, String username, String password){
		put(url, getDataPairs(data), username, password);
	}
	
	private void put(String url, ArrayList<NameValuePair> data, String username, String password){
		create(PUT, url, data, username, password, null);
	}
	
	public void delete(String url){
		create(DELETE, url, null, null);
	}
	
	public void delete(String url, String username, String password){
		create(DELETE, url, null, username, password, null);
	}
	
	public void bitmap(String url){
		create(BITMAP, url, null, null);
	}
	
	public void bitmap(String url, String username, String password){
		create(BITMAP, url, null, username, password, null);
	}

	/*
	 * Methods for manageable connections
	 */
	
	public void fetchStream(String url){
		create(FETCHSTREAM, url, null, null);
	}
	
	public void fetchBitmap(String url){
		create(FETCHBITMAP, url, null, null);
	}
	
	/*
	 * Methods to create connections
	 */
	private void create(int method, String url, ArrayList<NameValuePair> data, DefaultHttpClient defaultClient){
		create(method, url, data, null, null, defaultClient);
	}
	
	/**
	 * Every field set here is read later by run(); one instance carries exactly one request.
	 */
	private void create(int method, String url, ArrayList<NameValuePair> data, String username, String password, DefaultHttpClient httpClient){
		this.method = method;
		this.url = url;
		this.data = data;
		this.USERNAME = username;
		this.PASSWORD = password;
		this.httpClient = httpClient;
		// Pushed last: the manager may start run() on another thread at once.
		ConnectionManager.getInstance().push(this);
	}
	
	@Override
	public void run() {
		// DID_START is always sent before any outcome message.
		this.handler.sendMessage(Message.obtain(handler, DID_START));
		switch(method){
			case GET:
				manualConnection();
				break;
			case POST:
				manualConnection();
				break;
			case PUT:
				manualConnection();
				break;
			case DELETE:
				manualConnection();
				break;
			case BITMAP:
				manualConnection();
				break;
			case FETCHSTREAM:
				automaticConnection();
				break;
			case FETCHBITMAP:
				automaticConnection();
				break;
		}
		
	}
	/*
	 * This starts a connection manually using Apache's HttpClient from Android, necessary for HTTP Methods
	 */
	private void manualConnection(){
		try {

			if(httpClient == null) httpClient = new DefaultHttpClient();
			else System.out.println("using old httpclinet ");
			
			HttpResponse response = null;
			
			switch(this.method) {
			case BITMAP:
				HttpGet getBitmap = new HttpGet(url);
	            if(USERNAME != null && PASSWORD != null) {
	            	String credentials = Utils.encodeAuthAccess(USERNAME, PASSWORD);
	            	getBitmap.addHeader("Authorization", "Basic " + credentials);
	            }
	            
	            response = httpClient.execute(getBitmap);
	            
	            String filename = null;
	            
	            try {
	            	// If the header is missing, getLastHeader returns null, the exception is
	            	// caught and filename stays null.
	            	filename = response.getLastHeader("Content-Disposition").getValue();
	            	// Keeps the filename parameter without its quotes, e.g. attachment;
	            	// filename="ab.png" gives ab.png. With no filename parameter, the whole value is
	            	// kept.
	            	filename = filename.replaceFirst("^.*filename=\"?([^\";]*)\"?.*$", "$1");
	            } catch (Exception e) {
	            	 Log.d("networking", "Error en HTTPConnection, no se encontr\u00f3 el nombre de archivo");
				}
	             
	           
	            // processBitmapEntity sends DID_SUCCEED itself, which is why the common success
	            // message below skips BITMAP.
	            processBitmapEntity(response.getEntity(), filename);
	            break;
			case DELETE:
				HttpDelete httpDelete = new HttpDelete(url);
				if(USERNAME != null && PASSWORD != null) {
	            	String credentials = Utils.encodeAuthAccess(USERNAME, PASSWORD);
	            	httpDelete.addHeader("Authorization", "Basic " + credentials);
	            }
				
				response = httpClient.execute(httpDelete);
				break;
			case GET:
                // Only GET uses preemptive auth through the client's credentials provider; the
                // other methods set the Authorization header by hand.
                if(USERNAME != null && PASSWORD != null) {
                	
                    java.net.URL uri = new java.net.URL(url);
                    
                    // Sends the Basic credentials with the first request instead of waiting for a challenge
                    HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {
                        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                            AuthState authState = (AuthState) context.getAttribute("http.auth.target-scope");                      
                            CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute("http.auth.credentials-provider");                     
                            HttpHost targetHost = (HttpHost) context.getAttribute("http.target_host");                        
                            // The interceptor acts only when no scheme has been chosen yet, and
                            // only when credentials exist for the target host and port.
                            if (authState.getAuthScheme() == null) {
                                AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
                                Credentials creds = credsProvider.getCredentials(authScope);
                                if (creds != null) {
                                    authState.setAuthScheme(new BasicScheme());
                                    authState.setCredentials(creds);
                                }
                            }
                        }
                    };
                    
                    ((DefaultHttpClient) httpClient).addRequestInterceptor(preemptiveAuth, 0);
                    
                    ((DefaultHttpClient) httpClient).getCredentialsProvider().setCredentials(
                    		new AuthScope(uri.getHost(), uri.getPort(), AuthScope.ANY_REALM),
                    		new UsernamePasswordCredentials(USERNAME, PASSWORD));
                }
				HttpGet get = new HttpGet(url);
                response = httpClient.execute(get);
				break;
			case POST:				
				HttpPost httpPost = new HttpPost(url);
	            if(USERNAME != null && PASSWORD != null) {
	            	String credentials = Utils.encodeAuthAccess(USERNAME, PASSWORD);
	            	httpPost.addHeader("Authorization", "Basic " + credentials);
	            }
	            
	            // The pairs are sent as key=value&key=value, using HttpClient's default ISO-8859-1
	            // charset.
	            httpPost.setEntity(new UrlEncodedFormEntity(data));
	            response = httpClient.execute(httpPost);
				break;
			case PUT:
				HttpPut httpPut = new HttpPut(url);
				if(USERNAME != null && PASSWORD != null) {
	            	String credentials = Utils.encodeAuthAccess(USERNAME, PASSWORD);
	            	httpPut.addHeader("Authorization", "Basic " + credentials);
	            }
                         
	            httpPut.setEntity(new UrlEncodedFormEntity(data));
	            response = httpClient.execute(httpPut);
				break;
			}
			
			// Any status code, including 4xx and 5xx, is reported as DID_SUCCEED with the unread
			// body stream; a response without a body, such as 204, gives an empty stream.
			if(method != BITMAP)
				this.handler.sendMessage(Message.obtain(handler, DID_SUCCEED, response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent()));
			
		} catch (Exception e) {
			Log.d("networking", "exception caught");
			this.handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		} catch (OutOfMemoryError o) {
			o.printStackTrace();
			this.handler.sendMessage(Message.obtain(handler, DID_ERROR, o));
		}
		
		// Reached on both success and failure.
		ConnectionManager.getInstance().didComplete(this);
	}
	/*
	 * This opens the connection directly through java.net.URL
	 */
	private void automaticConnection(){
		try {
			switch(this.method){
				case FETCHSTREAM:
					// sendMessage queues on the handler's Looper, after DID_START, as every other
					// path does.
					this.handler.sendMessage(Message.obtain(handler, DID_SUCCEED, new URL(this.url).openConnection().getInputStream()));
					break;
				case FETCHBITMAP:
					// decodeStream returns null for bytes that are not an image, and that case is
					// still reported as DID_SUCCEED. filename is always null on this path.
					InputStream in = new URL(url).openStream();
					BitmapFile bm = new BitmapFile(BitmapFactory.decodeStream(in), null);
					in.close();
					Message msg = Message.obtain(handler, DID_SUCCEED, bm);
					this.handler.sendMessage(msg);
					break;
			}
		} catch (Exception e) {
			Log.d("networking", "exception caught");
			this.handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		} catch (OutOfMemoryError o) {
			o.printStackTrace();
			this.handler.sendMessage(Message.obtain(handler, DID_ERROR, o));
		}
		ConnectionManager.getInstance().didComplete(this);
	}
	/*
	 * This method is used for downloading bitmaps using Apache's HttpClient
	 */
	private void processBitmapEntity(HttpEntity entity, String filename) throws IOException {
		
		// BufferedHttpEntity reads the whole body into memory before decoding.
		this.handler.sendMessage(Message.obtain(handler, DID_SUCCEED, new BitmapFile(BitmapFactory.decodeStream(new BufferedHttpEntity(entity).getContent()), filename)));

	}
	
	/**
	 * Example: "a=1&b=2" gives [(a,1),(b,2)]. Each pair is split at its first '=', so "a=b=c" gives
	 * the value "b=c" and "a=" an empty value. A pair without '=' throws
	 * ArrayIndexOutOfBoundsException in the caller's thread before create() runs. No URL decoding
	 * is done.
	 */
	private ArrayList <NameValuePair> getDataPairs(String data){
		ArrayList <NameValuePair> dataList = new ArrayList<NameValuePair>(2);
		String []dataPairs = data.split("&");
		for(int i = 0; i < dataPairs.length; i++){
			String []keyval = dataPairs[i].split("=", 2);
			dataList.add(new BasicNameValuePair(keyval[0], keyval[1]));
		}
		return dataList;
	}
	
	/**
	 * Pairs follow HashMap iteration order, not insertion order.
	 */
	private ArrayList <NameValuePair> getDataPairs(HashMap <String, String> data){
		ArrayList <NameValuePair> dataList = new ArrayList<NameValuePair>(2);
		for(Map.Entry<String, String> entry : data.entrySet()){
			dataList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return dataList;
	}
	
}
