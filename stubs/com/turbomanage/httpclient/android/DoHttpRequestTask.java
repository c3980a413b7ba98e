/*
 * Stand-in for the Android part of basic-http-client, which no registry serves (only its
 * http-client-java core is): the AsyncTask that runs a request of an AsyncHttpClient in the
 * background (the client's own tryMany, with its retries) and hands the response, or the error,
 * to the AsyncCallback on the main thread.
 */
package com.turbomanage.httpclient.android;

import android.os.AsyncTask;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;

public class DoHttpRequestTask extends AsyncTask<HttpRequest, Void, HttpResponse> implements AsyncRequestExecutor {

    private final AsyncHttpClient client;
    private final AsyncCallback callback;
    private Exception savedException;

    public DoHttpRequestTask(AsyncHttpClient httpClient, AsyncCallback callback) {
        this.client = httpClient;
        this.callback = callback;
    }

    @Override
    protected HttpResponse doInBackground(HttpRequest... params) {
        try {
            return client.tryMany(params[0]);
        } catch (Exception e) {
            savedException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        if (response != null) {
            callback.onComplete(response);
        } else {
            callback.onError(savedException);
        }
    }

    public void execute(HttpRequest httpRequest) {
        super.execute(httpRequest);
    }
}
