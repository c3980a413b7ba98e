/*
 * Measures download speed by timing the fetch of one fixed image on a worker thread, and shows the
 * verdict in an alert dialog. onCreateDialog builds the views, resets the counters and starts the
 * first check. testConnection posts its figure to mHandler, which runs on the thread whose looper
 * was current when the fragment was built, and that is where the views are updated. A reading
 * below 0.15 starts another check, one at a time, up to the limit in the handler. A reading at or
 * above 0.15 ends testing with the good result.
 */
package com.ralvonix.android.morphbox;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ConnectionDialog extends DialogFragment {

    private AlertDialog mDialog;
    private TextView mDownloadText;    
    private float mLastBandwidth;
    private ProgressBar mProgressBar;
    private TextView mResultText;
    private Thread mThread;
    private int mCheckCount;
    
    /**
     * This is the only message type the handler acts on; any other goes to the base Handler.
     */
    private final int MSG_COMPLETE_STATUS = 2;
    
    private final Runnable mWorker = new Runnable() {
         
        public void run() {
            testConnection();
        }    
    };
    
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {  

        @Override  
        public void handleMessage(Message msg) {
        	
            switch (msg.what) 
            { 
                case MSG_COMPLETE_STATUS:
                	// obj is the boxed Float that testConnection attached, so the cast matches
                	// what the worker sends.
                	mLastBandwidth = (Float) msg.obj;
                	
                	// mCheckCount counts only the extra checks. The first check starts in
                	// onCreateDialog, so there are at most six fetches before the bad result is
                	// shown; a good reading shows the good result whenever it comes.
                	if ((mCheckCount < 5) || !(mLastBandwidth < 0.15)) {
	                	if (mLastBandwidth < 0.15) {
	                		mDownloadText.setText(R.string.connection_poor);
	                		mDownloadText.setTextColor(Color.RED);
	                		
	                	    // The worker that sent this message has already posted it, so join
	                	    // only waits for it to return. Dropping the old thread before starting
	                	    // a new one keeps at most one check running.
	                	    if (mThread != null) {
		                	    try {
		                	        mThread.join();
		                	    } catch (InterruptedException e) {
		                	        e.printStackTrace();
		                	    }
		                	    
		                	    mThread = null;
	                	    }
	                	    
	                	    mCheckCount++;
	                	    
	                	    mThread = new Thread(mWorker);
	                	    mThread.start();            	    
	                	} else {
	                		mDownloadText.setText(R.string.connection_good);
	                		
	                		// The progress bar is hidden only when a final verdict is shown, so it
	                		// keeps spinning through the retries.
	                		mProgressBar.setVisibility(View.GONE);
	                		
	                		mResultText.setText(R.string.connection_good_result);
	                		mResultText.setTextColor(Color.GREEN);
	                		mDownloadText.setTextColor(Color.GREEN);	                		
	                	}
                	} else {
                		// The extra checks are used up and this reading is below the threshold too.
                		if (mLastBandwidth < 0.15) {
                			mProgressBar.setVisibility(View.GONE);
	                		
	                		mResultText.setText(R.string.connection_bad_result);
	                		mResultText.setTextColor(Color.RED);                			
                		}
                	}
                	
                	break; 
                default: 
                	super.handleMessage(msg); 
            } 
        } 
    }; 	
	
    public static ConnectionDialog newInstance() {
    	ConnectionDialog fragment = new ConnectionDialog();
        return fragment;
    }

	public ConnectionDialog() {
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_connection, null);
		
		mDownloadText = (TextView) v.findViewById(R.id.lblDownloadSpeed);
		mDownloadText.setText("N/A");
		mDownloadText.setTextColor(Color.GRAY);
		
		mResultText = (TextView) v.findViewById(R.id.txtConnectionResult);
		mResultText.setText("");
		mResultText.setTextColor(Color.GRAY);
		
		mProgressBar = (ProgressBar) v.findViewById(R.id.progress_connection);		
		mProgressBar.setVisibility(View.VISIBLE);
		
		mDialog = new AlertDialog.Builder(getActivity())
			.setView(v)
			.setTitle(R.string.connection_test)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//Nothing for now					
				}
				}).create();		
		
		// These are reset here so a newly created dialog gets the full number of retries and a
		// fresh reading.
		mCheckCount = 0;
		mLastBandwidth = 0;
	    mThread = new Thread(mWorker);
	    mThread.start();
	    
		return mDialog;
	}    
    
    private void testConnection()
    {    	
        // The start time is taken before the request is built, so connection setup counts in the
        // measured time.
        long startTime = System.currentTimeMillis();        
        // A failed check reads as no bandwidth at all, so it counts as a poor reading.
        float bandwidth = 0;
        
        try {
	        HttpGet httpRequest = new HttpGet((new URL("http://demo-host.example/images/sample-240.jpg")).toURI());
	        HttpClient httpClient = new DefaultHttpClient();        
	        HttpResponse response = httpClient.execute(httpRequest);
	        
	        // Timed until BufferedHttpEntity has read the whole body.
	        HttpEntity entity = response.getEntity();        
	        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
	        long endTime = System.currentTimeMillis();        
	        long contentLength = bufHttpEntity.getContentLength();
	        httpClient.getConnectionManager().shutdown();
	        
	        // Example: 30,000 bytes in 200 ms gives 30000 / (200 * 1000) = 0.15, exactly the
	        // threshold, which counts as good. If both times are equal, the float division yields
	        // infinity, which also counts as good.
	        bandwidth = (float) contentLength / ((endTime - startTime) * 1000);
        } catch (MalformedURLException e) {
	        e.printStackTrace();
	    } catch (URISyntaxException e) {
	        e.printStackTrace();
	    } catch (ClientProtocolException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
        
        // This runs after success and after every caught failure, so each check posts exactly one
        // result, and the handler can always start the next one.
        Message msgUpdateConnection = Message.obtain(mHandler, MSG_COMPLETE_STATUS);
		msgUpdateConnection.obj = bandwidth;        	

    	mHandler.sendMessage(msgUpdateConnection);
    }
}
