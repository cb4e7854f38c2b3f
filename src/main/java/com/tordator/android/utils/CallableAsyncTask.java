/*
 * Only the first Callable passed to execute is called. Its result goes from doInBackground to
 * onPostExecute, which AsyncTask runs on the UI thread, and there it is wrapped in a message with
 * what set to 0. A thrown exception is printed and becomes null.
 */
package com.tordator.android.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.Callable;

/**
 * Calls a Callable in the background and sends its result to the handler as Message.obj; a call
 * that throws sends null.
 */
public class CallableAsyncTask extends AsyncTask<Callable<?>, Void, Object> {

	private Handler handler;

	public CallableAsyncTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected Object doInBackground(Callable<?>... callables) {
		try {
			return callables[0].call();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		handler.sendMessage(Message.obtain(handler, 0, result));
	}
}
