package com.bralabex.parallelhttpclient;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.android.DoHttpRequestTask;

/**
 * As an AsyncTask, each instance can be started only once, so create a new task per request.
 */
public class DoParallelHttpRequestTask extends DoHttpRequestTask {
	
	public DoParallelHttpRequestTask(AsyncHttpClient httpClient, AsyncCallback callback) {
		super(httpClient, callback);
	}

	/*
	 * Assume you want to execute several call in the same time.
	 * If you use the basic AsyncTask "execute" method to run each task you are actually
	 * using one thread!
	 * Hence all task you will try to execute will be queued on the first executing thread one
	 * after the other.
	 * For Honeycomb+ there is a "thread pool" made for these tasks.
	 * Hence if you use the "executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest)" method
	 * instead, all your call will run on different threads.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void execute(HttpRequest httpRequest) {
		// executeOnExecutor exists only from API 11 (Honeycomb). @TargetApi just silences lint, so
		// this runtime check is what keeps API 10 and older on the inherited execute path.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			super.execute(httpRequest);
		else
			super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
	}

}
