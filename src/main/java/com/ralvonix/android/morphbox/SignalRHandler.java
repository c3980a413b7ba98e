/*
 * Keeps one shared SignalR hub connection for the app, turns UI requests into hub method calls,
 * and passes server events back through the registered SignalREvent caller. registerParent should
 * come first so the caller and context exist. init then opens the connection and subscribes
 * handlers for the chosen mode, and every invoke method needs the proxy that init creates. A
 * recording runs StartUpload, then UploadToServer once per block, then StopUploading, and the
 * server's readyForUploadData events both start the upload and acknowledge blocks. ShutDown or a
 * hub error clears the connection and the active flag so init can run again.
 */
package com.ralvonix.android.morphbox;

import android.content.Context;
import android.content.OperationApplicationException;
import android.util.Log;

import com.bralabex.signala.hubs.HubConnection;
import com.bralabex.signala.hubs.HubInvokeCallback;
import com.bralabex.signala.hubs.HubOnDataCallback;
import com.bralabex.signala.hubs.IHubProxy;
import com.bralabex.signala.transport.StateBase;
import com.bralabex.signala.transport.longpolling.LongPollingTransport;

import java.util.ArrayList;

import org.json.JSONArray;

public class SignalRHandler {

    private static final String LOG_TAG = "SignalRHandler";
    private final static int SITE_ID = 3;
    private final static int SPEEX_QUALITY = 6;

    /**
     * Created when the class loads; the private constructor leaves this as the only instance.
     */
    public static SignalRHandler INSTANCE = new SignalRHandler();    // singleton instance

	/**
	 * Public and static, set by init and cleared by ShutDown and the hub error hook; null before
	 * init and after either of those.
	 */
	static public HubConnection mHubConnection = null;
    static public IHubProxy mHubProxy = null;

    /**
     * Guards init: while true, further init calls do nothing and return false. Only ShutDown, a
     * hub error and a failed connection construction clear it.
     */
    private boolean mIsActive = false;

    /**
     * Receives every server event and error report; set by registerParent and checked for null
     * before most calls.
     */
    private SignalREvent mCaller = null;
    private SignalRMode mMode = SignalRMode.None;

    private Context mContext = null;


    private int mConnectionID = 0; // internal unique ID
    /**
     * Opaque value handed back to the caller when the hub reports Connected.
     */
    private Object mPayload = null;
    /**
     * Sequence number for the next upload block, reset to 0 by StartUpload.
     */
    private int mSeqNum = 0;
    /**
     * Remembered from DeleteRecording and passed back when the deleteRecordingStatus event
     * arrives.
     */
    private boolean mResetUIAfterDelete = false;

    /**
     * Blocks sent by UploadToServer that are not yet acknowledged; StopUploading holds off while
     * this is above zero.
     */
    private int mUploadBlockCounter = 0;

    private boolean mReadyForUploadFlag = false;     // has receieved order to start sending data

    /**
     * Set once the StopUpload call has had a reply or error, after which StopUploading stops
     * sending it again.
     */
    private boolean mDidStopUpload = false;

    private SignalRHandler()
    {

    }

    public void registerParent (SignalREvent caller, Context ctx)
    {
        mCaller = caller;
        mContext = ctx;
    }

    /**
     * Connects to the SignalR server and subscribes to the hub events for the given mode.
     */
    public boolean init (SignalRMode mode, int connectionID, Object payload)
    {
        // Stays false when init is already active, and becomes true only once the hub proxy
        // exists.
        boolean res = false;

        // A second init while active is ignored, so the mode, connection ID and payload from the
        // first call stay in effect.
        if (!mIsActive) {
            mIsActive = true;
            mMode = mode;
            mConnectionID = connectionID;
            mPayload = payload;

            if (mCaller != null){
                mCaller.SignalRCallbackShowDialog(mMode);
            }

            try {
                // The connection is keyed by the internal connection ID as a string, and it
                // overrides the state and error hooks so they report to the caller.
                mHubConnection = new HubConnection("http://signalr-host.example/", mContext, new LongPollingTransport(), String.valueOf(mConnectionID)) {
                    @Override
                    public void OnStateChanged(StateBase oldState, StateBase newState) {
                        switch (newState.getState()) {
                            case Disconnected:
                                mReadyForUploadFlag = false;
                                Log.i(LOG_TAG, "Hub Discnnected!");
                                if (mCaller != null) {
                                    mCaller.SignalRCallbackDisconnect(mMode);
                                }
                                break;
                            case Connected:
                                Log.i(LOG_TAG, "Hub Connected!");
                                // Both transitions clear the ready flag, so after any reconnect
                                // uploads wait for a fresh readyForUploadData event.
                                mReadyForUploadFlag = false;
                                if (mCaller != null) {
                                    mCaller.SignalRCallbackConnect(mMode, mPayload);
                                }
                                break;
                        }
                    }

                    @Override
                    public void OnError(Exception exception) {
                        Log.e(LOG_TAG, "Major connection issue: " + exception.getMessage());

                        // Tears down the shared statics and clears mIsActive below, so a later
                        // init starts from scratch.
                        if (mHubConnection != null) {
                            mHubConnection.Stop();
                            mHubConnection = null;
                            mHubProxy = null;
                        }

                        mReadyForUploadFlag = false;
                        mIsActive = false;
                        if (mCaller != null) {
                            mCaller.SignalRCallbackError(exception.getLocalizedMessage());
                        }

                    }
                };
            } catch (Exception e) {
                // Construction failed, so the active flag is rolled back and init can be tried
                // again.
                mIsActive = false;
                mReadyForUploadFlag = false;
                Log.e(LOG_TAG, "Hub Error = " + e.getMessage());
                return res;
            }

            try {
                mHubProxy = mHubConnection.CreateHubProxy("notificationMsgHub");
                Log.i(LOG_TAG, "Hub Success ");
                res = true;
            } catch (OperationApplicationException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Hub Error = " + e.getMessage());
                // ShutDown stops the connection built above and clears the active flag.
                ShutDown();
                return res;
            }

            // subscribe to generic status events
            mHubProxy.On("updateJobStatus", new HubOnDataCallback() {
                @Override
                public void OnReceived(JSONArray args) {
                    Log.i(LOG_TAG, "Received message from updateJobStatus: " + args.toString());
                    if (mCaller != null) {
                        mCaller.SignalRCallbackStatus(args);
                    }
                }
            });

            // subscribe to start of data upload - depends on mode
            if (SignalRMode.Recording == mMode)
            {
                mHubProxy.On("readyForUploadData", new HubOnDataCallback() {
                    @Override
                    public void OnReceived(JSONArray jsonArray) {

                        // The first event after StartUpload or a reconnect starts the upload.
                        // Every event, the first included, then acknowledges one outstanding block
                        // if there is one. Example: after two UploadToServer calls the counter is
                        // 2, two more events bring it to 0, and StopUploading can then proceed.
                        if (!mReadyForUploadFlag) {
                            mReadyForUploadFlag = true;
                            mCaller.SignalRCallbackBeginUpload();
                        }

                        if (mUploadBlockCounter > 0)
                        {
                            mUploadBlockCounter--;
                            if (mCaller != null)
                            {
                                mCaller.SignalRCallbackPostUploadAck();
                            }
                        }

                    }
                });
            }
            else
                if (SignalRMode.DeleteRecording == mMode)
                {
                    // Only subscribed in DeleteRecording mode, so delete results are not reported
                    // in any other mode.
                    mHubProxy.On("deleteRecordingStatus", new HubOnDataCallback() {
                        @Override
                        public void OnReceived(JSONArray jsonArray) {
                            if (mCaller != null) {
                                mCaller.SignalRCallbackPostDelete(mResetUIAfterDelete);
                            }
                        }
                    });
                }

            // subscribe to playback info responses
            mHubProxy.On("playbackInfoStatus", new HubOnDataCallback() {
                @Override
                public void OnReceived(JSONArray jsonArray) {
                    if (mCaller != null) {
                        mCaller.SignalRCallbackPostPlaybackInfo(jsonArray);
                    }
                }
            });

            // now connect
            mHubConnection.Start();

        }
        return res;
    }

	public void ShutDown ()
	{
        // Works whether or not a connection exists, and it resets the upload counter as well as
        // the flags.
        Log.i(LOG_TAG, "Shutdown SignalR");
		if (mHubConnection != null)
		{
			mHubConnection.Stop();
            mHubConnection = null;
            mHubProxy = null;
		};
        mReadyForUploadFlag = false;
        mIsActive = false;
        // No ack comes for a block once the connection is gone.
        mUploadBlockCounter = 0;
	}

    /**
     * Resets all upload bookkeeping and then asks the server to begin. The go-ahead arrives later
     * as a readyForUploadData event, not through this call's result.
     */
    public void StartUpload (int sampleRate, int sourceVoice, int targetVoice)
    {
        mSeqNum = 0;
        mUploadBlockCounter = 0;
        mDidStopUpload = false;
        mReadyForUploadFlag = false;

        // Upload
        ArrayList<String> args = new ArrayList<String>(3);
        // Argument order: connection ID, site ID, sample rate, Speex quality, source voice, target
        // voice, then two fixed values.
        args.add(String.valueOf(mConnectionID));
        args.add(String.valueOf(SITE_ID));
        args.add(String.valueOf(sampleRate));
        args.add(String.valueOf(SPEEX_QUALITY));
        args.add(String.valueOf(sourceVoice));
        args.add(String.valueOf(targetVoice));
        args.add(String.valueOf(false));
        args.add(String.valueOf(8));

        HubInvokeCallback callback = new HubInvokeCallback() {
            @Override
            public void OnResult(boolean succeeded, String response) {
            }

            @Override
            public void OnError(Exception ex) {
                Log.e(LOG_TAG,"StartUploadWithSite FAILURE");

                // After a failed start, uploads stay blocked until another readyForUploadData
                // event arrives.
                mReadyForUploadFlag = false;
                if (mCaller != null){
                    mCaller.SignalRCallbackError(ex.getLocalizedMessage());
                }
            }
        };

        // Needs a successful init first, because mHubProxy is null otherwise; the same holds for
        // every invoke below.
        mHubProxy.Invoke("StartUploadWithFileReq", args, callback);

    }

    public void UploadToServer (String b64Data)
    {
        // Counted before the invoke, so StopUploading treats the block as pending from the moment
        // it is sent.
        mUploadBlockCounter++;

        // do the uploading of data here
        ArrayList<String> argsUpload = new ArrayList<String>(3);
        argsUpload.add(String.valueOf(mConnectionID));
        argsUpload.add(String.valueOf(mSeqNum));
        argsUpload.add(b64Data);

        HubInvokeCallback callback = new HubInvokeCallback()
        {
            @Override
            public void OnResult(boolean succeeded, String response)
            {
            }
            @Override
            public void OnError(Exception ex)
            {
                // A failed block gets no ack, so it no longer holds up StopUploading.
                mUploadBlockCounter--;
                TransportErrorHandler(ex.getLocalizedMessage());
            }
        };

        mHubProxy.Invoke("UploadData", argsUpload, callback);

        // Advanced after every send, so blocks go out numbered 0, 1, 2 and so on.
        mSeqNum ++;
    }

    public boolean StopUploading ()
    {
        // Returns false while any block is unacknowledged and true once none is pending.
        // mDidStopUpload is set only when the StopUpload reply or error comes back, so calls made
        // before that send StopUpload again.
        boolean res = false;
        // send msg to stop uploading once all sent blocks are acknowledged

        if (mUploadBlockCounter <= 0)
        {
            // the rest can be ignored as we are not going to upload anything else
            res = true;
            mReadyForUploadFlag = false;

            if (!mDidStopUpload)
            {
                try {
                    ArrayList<String> args = new ArrayList<String>(3);
                    args.add(String.valueOf(mConnectionID));

                    HubInvokeCallback call = new HubInvokeCallback()
                    {
                        @Override
                        public void OnResult(boolean succeeded, String response)
                        {
                            // finish afterwards
                            mDidStopUpload = true;
                        }

                        @Override
                        public void OnError(Exception ex)
                        {
                            // finish afterwards even if error
                            mDidStopUpload = true;
                        }
                    };
                    mHubProxy.Invoke("StopUpload", args, call);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else
            {
                res = true;
            }

        }
        return res;
    }

	public void SaveRecording(int jobID, String title, String artist, String notes, boolean isPublic, double latitude, double longitude, boolean showIcon)
	{
		// send the recording details; the server expects the private flag
		ArrayList<String> argsUpload = new ArrayList<String>(9);
		argsUpload.add (String.valueOf(mConnectionID));
		argsUpload.add (String.valueOf(jobID));
		argsUpload.add (title);
		argsUpload.add (artist);
		argsUpload.add (notes);
		// For example, isPublic true goes out as "false".
		argsUpload.add (String.valueOf(!isPublic));
		argsUpload.add (String.valueOf(latitude));
		argsUpload.add (String.valueOf(longitude));
		argsUpload.add (String.valueOf(showIcon));
	
		
		HubInvokeCallback callback = new HubInvokeCallback()
		{
			@Override
			public void OnResult(boolean succeeded, String response)
			{
			}

			@Override
			public void OnError(Exception ex) 
			{
				TransportErrorHandler(ex.getLocalizedMessage());
			}
		};
		
		mHubProxy.Invoke("SaveRecording", argsUpload, callback);
	}
	
	public void DeleteRecording(String deleteUrl, boolean resetUserInterface)
	{
        // Stored before the call because the result comes back as a deleteRecordingStatus event,
        // which init subscribes to only in DeleteRecording mode.
        mResetUIAfterDelete = resetUserInterface;

		ArrayList<String> argsUpload = new ArrayList<String>(2);
		argsUpload.add (String.valueOf(mConnectionID));
		argsUpload.add (deleteUrl);
	
		
		HubInvokeCallback callback = new HubInvokeCallback()
		{
			@Override
			public void OnResult(boolean succeeded, String response)
			{
			}

			@Override
			public void OnError(Exception ex) 
			{
				TransportErrorHandler(ex.getLocalizedMessage());
			}
		};
		
		mHubProxy.Invoke("DeleteRecording", argsUpload, callback);
	}
	
	public void AddRingtoneDownloadCount (int recordID)
	{
		// One-shot request: the connection is shut down when the call returns, whether it
		// succeeded or failed.
		ArrayList<String> argsUpload = new ArrayList<String>(2);
		argsUpload.add (String.valueOf(mConnectionID));
		argsUpload.add (String.valueOf(recordID));
	
		
		HubInvokeCallback callback = new HubInvokeCallback()
		{
			@Override
			public void OnResult(boolean succeeded, String response)
			{
                ShutDown();
			}

			@Override
			public void OnError(Exception ex) 
			{
                ShutDown();
			}
		};
		
		mHubProxy.Invoke("IncrementRingtoneDownloadCount", argsUpload, callback);
		
	}
	
	public void GetPlaybackInfoFromURL (String playbackURL)
	{
		// The invoke result is ignored; playback data reaches the caller only through the
		// playbackInfoStatus handler set up in init.
		ArrayList<String> argsUpload = new ArrayList<String>(2);
		argsUpload.add (String.valueOf(mConnectionID));
		argsUpload.add (playbackURL);
	
		
		HubInvokeCallback callback = new HubInvokeCallback()
		{
			@Override
			public void OnResult(boolean succeeded, String response)
			{
			}

			@Override
			public void OnError(Exception ex) 
			{
				TransportErrorHandler(ex.getLocalizedMessage());
			}
		};
		
		mHubProxy.Invoke("GetRecording", argsUpload, callback);
	}
	
	public void AddDownloadAppCount()
	{
		// One-shot like the ringtone count: ShutDown runs on both success and error.
		ArrayList<String> argsUpload = new ArrayList<String>(2);
		argsUpload.add (String.valueOf(mConnectionID));
		argsUpload.add(String.valueOf(SITE_ID));
	
		
		HubInvokeCallback callback = new HubInvokeCallback()
		{
			@Override
			public void OnResult(boolean succeeded, String response)
			{
                ShutDown();
			}

			@Override
			public void OnError(Exception ex) 
			{
                ShutDown();
			}
		};

		mHubProxy.Invoke("IncrementAppInstallCount", argsUpload, callback);
	}

    public boolean isSignalRReadyForData()
    {
        // True from the first readyForUploadData event until a disconnect, reconnect, StartUpload
        // error, StopUploading, hub error or ShutDown clears it.
        return mReadyForUploadFlag;
    }

    public void TransportErrorHandler (String msg)
    {
        // Passes hub call failures to the caller and does nothing if no caller is registered.
        if (mCaller != null) {
            mCaller.SignalRCallbackError(msg);
        }
    }


}
