/*
 * Records microphone audio, streams it to a server together with the chosen voice settings, and
 * then plays, saves, shares and downloads the result the server returns. A press of Record calls
 * SignalRHandler.init in Recording mode, and the SignalRCallback* methods drive everything after
 * that. A connect callback asks the server to start an upload. SignalRCallbackBeginUpload then
 * starts a recording thread that resamples each read to 32 kHz and queues it in mPreSpeexSamples,
 * plus an upload thread that drains that queue, Speex-encodes it frame by frame and sends base64
 * batches. Server job statuses arrive in handleJobStatusInfo, which moves the screen from
 * uploading to morphing, to playback, and after a save to the share panel. The static mState holds
 * the recording, uploading, playing, job and connection values that all of these steps read. The
 * Handler fields run the timers: recording clock and upload percentage, network polling, retried
 * stop requests and the player position.
 */
package com.ralvonix.android.morphbox;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog.PendingCall;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.xiph.speex.SpeexEncoder;

/**
 * Only the SignalREvent callbacks below do work; the two AdapterView selection methods are empty,
 * and voice choice goes through a dialog instead.
 */
public class MorphboxMainFragment extends Fragment implements android.widget.AdapterView.OnItemSelectedListener, SignalREvent
{
	public static final String DIALOG_SAVE = "SaveDialog";
	public static final String DIALOG_LINKS = "LinksDialog";
	public static final String DIALOG_CONNECTION = "ConnectionDialog";
	public static final String DIALOG_PROGRESS = "ProgressDialog";
	/**
	 * These request codes go to setTargetFragment and come back in onActivityResult.
	 * REQUEST_CONNECTION has no branch there, so its result falls through to the
	 * UiLifecycleHelper.
	 */
	public static final int REQUEST_SAVE = 0;
	public static final int REQUEST_DELETE_LINK = 1;
	public static final int REQUEST_CONNECTION = 2;
	private static final String STATE_INDEX = "SaveStateKey";
	/**
	 * Static, so every instance of this fragment, and the static deleteRecording and
	 * addRingtoneDownloadCount, read the same state and connection ID; it also outlives the
	 * fragment's views.
	 */
	private static MainState mState = new MainState();
	/**
	 * Tried in ascending order by initRecorderParameters, which keeps the last rate that
	 * initialises, so the highest working rate wins.
	 */
	private static int[] mSampleRates = new int[] {8000, 11025, 22050, 44100};
	private UiLifecycleHelper mUiHelper;
	private Button mRecordButton;
	private Button mSaveButton;
	private Button mRetryButton;
	private Button mResetUIButton;
	private ImageButton mCancelUploadButton;
	private SeekBar mSeekBarVoice;

	private TextView mTextViewMessage;
	/**
	 * Capture rate for findAudioRecord. It is replaced in onCreateView by the probe result and
	 * falls back to 8000 when no rate initialises.
	 */
	private int mBestSampleRate = 8000;
	private Boolean mConnectedState = false;// whether the network is currently connected
	private LinearLayout mPanelSave;
	private LinearLayout mPanelUploadProgress;
	private LinearLayout mPanelVoiceTweak;
	private LinearLayout mPanelShare;
	private LinearLayout mPanelMain;
	private PlayerBackView mPanelPlayer;
	private SpeexEncoder mSpeexEncoder;
	/**
	 * One raw microphone read lands here; sized to pcmPacketSize in SignalRCallbackBeginUpload.
	 */
	private short mData[] = null;	
	/**
	 * Receives each read after resampling to 32 kHz, at twice pcmPacketSize so a read from the
	 * lowest probed rate fits.
	 */
	private short mResampleData[] = null;
	/**
	 * Carries resampled PCM bytes from the recording thread (producer) to the upload thread
	 * (consumer); the concurrent queue lets both touch it without locking.
	 */
	private ConcurrentLinkedQueue<ByteArrayBuffer> mPreSpeexSamples = null;
	/**
	 * Eight Speex frames' worth of samples. Half of it is read from the microphone each pass, and
	 * it also sets a floor on the AudioRecord buffer size.
	 */
	private int pcmPacketSize = 0;
	/**
	 * Source position in units of 1/dstRate source samples. It is reset to zero before each read
	 * so resampleData starts at the first sample of that read.
	 */
	private int mResampleAccumulator = 0;
	private int speexPacketSize = 0;
	private int mSpeexBufferLength = 0;
	/**
	 * Samples waiting to be encoded. Each queued item is appended at mSpeexBufferLength, and whole
	 * frames are taken from the front and shifted out, so a partial frame carries over to the next
	 * item.
	 */
	private short[] mSpeexBuffer = null;
	/**
	 * Number of encoded frames already placed in the current 560-byte upload batch, 0 to 9.
	 */
	private int mUploadIndex = 0;
	
	/**
	 * Status text saved by disableUI and restored by reenableUI when the network returns.
	 */
	private String mLastMessage = "";
	private MediaPlayer mPlayer = null;
	private TextView mTextProgress;
	private TextView mSpinnerVoice;
	private ImageView mImageVoice;
	private VolumeMeterView mVuMeter;
	private AudioRecord mRecorder = null;
	private Thread mRecordingThread = null;
	private Thread mUploadThread = null;
	/**
	 * Each Handler binds to the looper of the thread that builds the fragment, so runnables posted
	 * from the upload thread run there and may touch views.
	 */
	private Handler timeHandler = new Handler();
	private Handler connHandler = new Handler();
	private Handler uploadStopHandler = new Handler();
	/**
	 * The connection dialog opened by launchSignalRDialog. DismissDialog closes it once the
	 * matching connect or result callback arrives.
	 */
	private AlertDialog mSignalRDialog = null;
	private ImageButton mPlayButton;
	private SeekBar mSeekBarPlay;
	private TextView mTextPlayerTime;
	private TextView mTextPlayerDuration;
	private ImageButton mFacebookButton;
	private ImageButton mTwitterButton;
	private ImageButton mLinkButton;
	private ImageButton mDownloadButton;
	private ImageButton mShareButton;
	/**
	 * The SaveItem returned by the save dialog. The server's Save status fills in its links and
	 * ID, and it is what the share, link and download buttons act on.
	 */
	private SaveItem mLastSave = null;
	
	/**
	 * Width and height, in pixels, given to the compound drawables on the record, save and retry
	 * buttons.
	 */
	private static final int ICON_SIZE = 110;
	
	//Speex
	protected int mode = 2;
	protected int quality = 6;
	protected int complexity = -1;
	protected int nframes = 1;
	protected int bitrate = -1;
	protected int sampleRate = 32000;
	protected int channels = 1;
	protected float vbr_quality = -1;
	protected boolean vbr = false;
	protected boolean vad = false;
	protected boolean dtx = false;
	
	//Stats for upload %
	private long mStartTime = 0;
    private long mStopTime = 0;
    private int mBytesPreUpload = 0;
    private int mBytesPostUpload = 0;
    private int mUploadProgressPercent = 0;
    private String mLaunchUrl = "";
    /**
     * Set by the cancel button on the UI thread and polled by the upload thread; the upload thread
     * clears it again in its finally block.
     */
    private boolean mAbortUpload = false;
    	
    /**
     * True while connectionTimerThread is polling. Callers check it so only one polling chain is
     * posted, and disableUI checks it so the saved message is not overwritten.
     */
    private boolean mNetworkDetectingMode = false;
    /**
     * Null until a voice is picked; callers then send voice ID 0 and the save title uses
     * "Default". mTarVoiceIndex marks the checked row in the picker, and index 0 hides the tweak
     * panel.
     */
    private VoiceItem mTarVoice = null;
    private int mTarVoiceIndex = 0;

    ArrayList<VoiceItem> mVoices = new ArrayList<VoiceItem>();
    
    private Toast toast = null;
    private boolean mFirstRunDone = false;
	private static final String FIRST_RUN_FILENAME = "morphbox_first_run";
	private static final String LOG_TAG = "MorphboxMainFragment";
	
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Puts the shared static state into the bundle before the Facebook helper adds its own
		// entries.
		outState.putSerializable(STATE_INDEX, mState);
		mUiHelper.onSaveInstanceState(outState);
	}
	
	public void onResume()
	{
	    super.onResume();
	    mUiHelper.onResume();
	}
	public void onPause()
	{
	    super.onPause();
	    
	    // Writes the playback list whenever the fragment pauses, so items added during this visit
	    // persist.
	    PlaybackManager pm = PlaybackManager.get(getActivity().getApplicationContext());
        if (pm != null)
        {
        	pm.save();
        }
        
	    mUiHelper.onPause();
	}
	
	 public void onDestroy()
	 {
		 // A recorder still live at destroy is stopped and released here, because stopRecording
		 // releases it only after a 750 ms delay.
		 if (mRecorder != null) 
	     {
	        mRecorder.stop();
	        mRecorder.release();
	        mRecorder = null;
	     }
		 
		 // Pending timer, polling and stop-upload runnables are removed so none of them touch
		 // views after destruction.
		 timeHandler.removeCallbacks(updateTimerThread);
		 connHandler.removeCallbacks(connectionTimerThread);
		 uploadStopHandler.removeCallbacks(stopUploadingThread);
		 
		 SignalRHandler.INSTANCE.ShutDown();
		 mUiHelper.onDestroy();
		 super.onDestroy();
	 }
	 
	 
	 public void onCreate(Bundle savedInstanceState)
	 {
	   	 super.onCreate(savedInstanceState);
	 }
	 
	 public void onActivityCreated(Bundle savedInstanceState) 
	 {
		 super.onActivityCreated(savedInstanceState);
		 setHasOptionsMenu(true);
	 }
	 
	 public void setLaunchURL(String url)
	 {
		 mLaunchUrl = url;
	 }
	 
	 public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	 {
		 View v = inflater.inflate(R.layout.main_fragment, parent, false);
		 
		 // Passes this fragment, as the SignalREvent implementation, and the application context
		 // to the shared SignalRHandler before any network action can start.
		 SignalRHandler.INSTANCE.registerParent(this, getActivity().getApplicationContext());

	     mRecordButton = (Button)v.findViewById(R.id.btnRecord);
	     mRecordButton.setOnClickListener(new OnClickListener() 
	     {
	          public void onClick(View v) 
	          {    
	              // One button toggles between the two states using the shared recording flag.
	              if (mState.isRecording())
	              {
	            	  stopRecording();
	              }
	              else
	              {
	            	  startRecording();
	              }
	          }
	     });
	     
	     mPlayButton = (ImageButton)v.findViewById(R.id.btnPlay);
	     mPlayButton.setOnClickListener(new OnClickListener() 
	     {
	          public void onClick(View v) 
	          {    
	              // While playing, the button pauses or resumes through pausePlayback; otherwise
	              // it starts a new stream.
	              if (mState.isPlaying())
	              {
	            	  pausePlayback();
	              }
	              else
	              {
	            	  startPlayback();
	              }
	          }
	     });
	     
	     
	     mPanelSave = (LinearLayout)v.findViewById(R.id.panelSave);
	     mSaveButton = (Button)v.findViewById(R.id.btnSave);
	     mSaveButton.setOnClickListener(new OnClickListener() 
	     {
	          public void onClick(View v) 
	          {    
	        	  saveRecording();
	          }
	     });
	     
	     mRetryButton = (Button)v.findViewById(R.id.btnRetry);
	     mRetryButton.setOnClickListener(new OnClickListener() 
	     {
	          public void onClick(View v) 
	          {    
	        	  resetUI();
	          }
	     });
	     
	     mResetUIButton = (Button)v.findViewById(R.id.btnResetUI);
	     mResetUIButton.setOnClickListener(new OnClickListener() 
	     {
	          public void onClick(View v) 
	          {    
	        	  resetUI();
	          }
	     });
	     
	     
	     mCancelUploadButton = (ImageButton)v.findViewById(R.id.btnCancelUpload);
	     mCancelUploadButton.setOnClickListener(new OnClickListener() 
	     {
	          public void onClick(View v) 
	          {    
	        	 // The first press only raises the abort flag, which ends the upload loop, and the
	        	 // upload thread then resets the UI. A press while the flag is still set also
	        	 // stops recording, requests the upload stop, resets the UI and shuts the
	        	 // connection down.
	        	 if (!mAbortUpload)
	        	 {
	        		 mAbortUpload = true;
	        	 }
	        	 else
	        	 {
		        	  mAbortUpload = true;
		        	  stopRecording();
		        	  stopUploading();
		        	  resetUI();
		        	  SignalRHandler.INSTANCE.ShutDown();
	        	 }
	        	 
	        	 
	          }
	     });
	     
	     mFacebookButton = (ImageButton)v.findViewById(R.id.btnFacebook);
	     
	     // The share button for each native app gets a click listener only if that package is
	     // installed; otherwise the button is removed from the layout.
	     if (isAppInstalled("com.facebook.katana"))
	     {
	    	 mFacebookButton.setOnClickListener(new OnClickListener() 
		     {
		          public void onClick(View v)  
		          {    
		        	  shareOnFacebook();
		          }
		     });
	     }
	     else
	     {
	    	 mFacebookButton.setVisibility(View.GONE);
	     }
		 
	     mTwitterButton = (ImageButton)v.findViewById(R.id.btnTwitter);
	     
	     if (isAppInstalled("com.twitter.android"))
	     {
	    	 mTwitterButton.setOnClickListener(new OnClickListener() 
		     {
		          public void onClick(View v) 
		          {    
		        	  shareTwitter();
		          }
		     });
	     }
	     else
	     {
	    	 mTwitterButton.setVisibility(View.GONE);
	     }    
	    	     
		 
		 mShareButton = (ImageButton)v.findViewById(R.id.btnShare);
		 
		 mShareButton.setOnClickListener(new OnClickListener() 
	     {
	          public void onClick(View v) 
	          {    
	        	  shareGeneric();
	          }
	     });
		
		 mLinkButton = (ImageButton)v.findViewById(R.id.btnLinks);
		 
		 mLinkButton.setOnClickListener(new OnClickListener() 
	     {
	          public void onClick(View v) 
	          {    
	        	  showLinks();
	          }
	     });
		 
		 mDownloadButton = (ImageButton)v.findViewById(R.id.btnDownload);
		 
		 mDownloadButton.setOnClickListener(new OnClickListener() 
	     {
	          public void onClick(View v) 
	          {    
	        	  
	        	 downloadRingtone();
	          }
	     });
	     
	     // The encoder is built once per view; the two checks below fill in whichever of mode and
	     // sampleRate is negative before init.
	     mSpeexEncoder = new SpeexEncoder();
			
		 // A negative rate is chosen from the mode: 0 gives 8000, 1 gives 16000, and 2 or any
		 // other value gives 32000.
		 if (sampleRate < 0)
		 {	
			switch (mode) 
			{
				case 0: //narrowband
					sampleRate = 8000;
					break;
				case 1: //wideband
					sampleRate = 16000;
					break;
				case 2: //ultra-wideband
					sampleRate = 32000;
					break;
				default:
					sampleRate = 32000;
			}
		 }
	        	  
		 // A negative mode is chosen from the rate. Rates below 100 are taken as kHz, so 16
		 // becomes 16000, which is below 24000 and so gives mode 1.
		 if (mode < 0)
		 {
			if (sampleRate < 100) 
			{
				sampleRate *= 1000;   
			}
			
			if (sampleRate < 12000) 
			{
				mode = 0;
			} 
			else if (sampleRate < 24000) 
			{
				mode = 1;
			} 
			else 
			{
				mode = 2;
			}
		}
		
        // init must come before the optional setters, which act on the encoder it creates; with
        // the defaults above none of them runs.
        mSpeexEncoder.init(mode, quality, sampleRate, channels);
        
        if (complexity > 0) 
        {
        	mSpeexEncoder.getEncoder().setComplexity(complexity);
        }
        
        if (bitrate > 0) 
        {
        	mSpeexEncoder.getEncoder().setBitRate(bitrate);
        }
        
        if (vbr) 
        {
        	mSpeexEncoder.getEncoder().setVbr(vbr);
        	if (vbr_quality > 0)
        	{
        		mSpeexEncoder.getEncoder().setVbrQuality(vbr_quality);
        	}	
        }
        
        if (vad) 
        {
        	mSpeexEncoder.getEncoder().setVad(vad);
        }
        
        if (dtx) 
        {
        	mSpeexEncoder.getEncoder().setDtx(dtx);
        }

        // Both queue and buffer are created here, before any recording can start, so the upload
        // thread never finds them null.
        mPreSpeexSamples = new ConcurrentLinkedQueue<ByteArrayBuffer>();
        
        // 88100 samples of carry-over space for the upload thread's frame assembly.
        mSpeexBuffer = new short[88100];
        
	    // Each VoiceItem has a display name, the voice ID sent to the server, and an icon. Entry 0
	    // is the unchanged voice, which checkTweakPanel treats specially.
	    mVoices.add(new VoiceItem(getString(R.string.voice_normal), 0, R.drawable.voice_0));
	    mVoices.add(new VoiceItem(getString(R.string.voice_hell_demon), 1, R.drawable.voice_1));
	    mVoices.add(new VoiceItem(getString(R.string.voice_space_squirrel), 19, R.drawable.voice_19));
	    mVoices.add(new VoiceItem(getString(R.string.voice_robot), 7, R.drawable.voice_7));
	    mVoices.add(new VoiceItem(getString(R.string.voice_man), 12, R.drawable.voice_12));
	    mVoices.add(new VoiceItem(getString(R.string.voice_woman), 22, R.drawable.voice_22));
	  
	    mPanelVoiceTweak = (LinearLayout)v.findViewById(R.id.panelVoiceTweak);
	    mPanelVoiceTweak.setVisibility(View.GONE);
	    
	    mPanelUploadProgress = (LinearLayout)v.findViewById(R.id.panelUploadProgress);
	    
	    mPanelPlayer = (PlayerBackView)v.findViewById(R.id.panelPlayer);
	    
	    mPanelShare = (LinearLayout)v.findViewById(R.id.panelShare);
	    
	    mPanelMain = (LinearLayout)v.findViewById(R.id.panelMain);
	    
	    mSpinnerVoice = (TextView)v.findViewById(R.id.spinnerVoice);
	    mSpinnerVoice.setOnClickListener(new OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
	        	ArrayList<String> voiceList = new ArrayList<String>();
	        	
	        	for (int i = 0; i < mVoices.size(); i++)
	        	{
	        		voiceList.add(mVoices.get(i).getName());
	        	}
	        	
	        	CharSequence[] items = voiceList.toArray(new CharSequence[voiceList.size()]);

	        	// The dialog opens with the current selection checked. Picking a row updates the
	        	// label, the icon and the tweak panel, then closes the dialog.
	        	adb.setSingleChoiceItems(items, mTarVoiceIndex, new DialogInterface.OnClickListener() { 

	        	   public void onClick(DialogInterface dialog, int which)
	        	   { 
	        		   mTarVoice = mVoices.get(which);
	        		   mTarVoiceIndex = which;
	        		   mSpinnerVoice.setText(mTarVoice.getName());
	        		   int voiceResId = mTarVoice.getResId();
	        		   mImageVoice.setImageResource(voiceResId);
	        		   checkTweakPanel();
	        		   dialog.dismiss();
	        	   }
	        	   });
	        	
	        	adb.setTitle("Choose A Voice");
	        	adb.show();
	        }
	    });
	    
	    

	    mImageVoice = (ImageView)v.findViewById(R.id.imageVoice);
	    mSeekBarVoice = (SeekBar)v.findViewById(R.id.seekBarVoice);
	    
	    mTextViewMessage = (TextView)v.findViewById(R.id.textViewMessage);
	    mTextProgress = (TextView)v.findViewById(R.id.textProgress);
	    mVuMeter = (VolumeMeterView)v.findViewById(R.id.vuMeter);
	    mVuMeter.setVolume(0);
	    mVuMeter.reDraw();
	    
	    mSeekBarPlay = (SeekBar)v.findViewById(R.id.seekBarPlay);
	    mSeekBarPlay.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
	    {

			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags seek, once the stream is prepared; onPrepared seeks to a bar
				// moved before. The updates this fragment makes with setProgress report fromUser
				// false.
				if (mState.isPlaying() && mPlayer != null && fromUser && mUpdateProgress)
				{
					mPlayer.seekTo(progress);
				}
			}
	    	
	    });
	    
	    // The helper is created in onCreateView, so its onResume, onPause and onSaveInstanceState
	    // calls above rely on the view having been built.
	    mUiHelper = new UiLifecycleHelper(this.getActivity(), fbStatusCallback);
		mUiHelper.onCreate(savedInstanceState);
	    
	    mTextPlayerTime = (TextView)v.findViewById(R.id.textPlayerTime);
	    mTextPlayerDuration = (TextView)v.findViewById(R.id.textPlayerDuration);
	    
	    // Opens and releases a test AudioRecord for each candidate rate, once per view creation.
	    mBestSampleRate = initRecorderParameters(mSampleRates);
	    // Seeds the saved message with the layout's initial status text, in case disableUI runs
	    // before any other text is set.
	    mLastMessage = mTextViewMessage.getText().toString();

	    // With no network at creation, polling starts at once and the status shows the
	    // no-connection text until connectionTimerThread sees a network.
	    boolean connectedState = isNetworkAvailable(); 
	    
	    if (connectedState == false)
	    {
	    	connHandler.postDelayed(connectionTimerThread, 0);
	    	disableUI();
	    }
	    
	    // Shows the terms dialog on first run; that dialog cannot be dismissed without accepting
	    // or leaving.
	    checkFirstRun();
	    
	    //Play back URL from external source, not from the SaveActivity
	    if (mLaunchUrl != "")
	    {
	    	// A URL handed in through setLaunchURL before the view was built is played once and
	    	// then cleared, so a second view creation does not replay it.
	    	launchPlayerFromExternalUrl(mLaunchUrl);
	    	mLaunchUrl = "";
	    }
	    
		return v;
	}
	
	private void checkTweakPanel()
	{
		// Voice index 0 hides the tweak controls and any other choice shows them; resetUI calls
		// this too, to restore the panel that recording made invisible.
		if (mTarVoiceIndex == 0)
		{
			 mPanelVoiceTweak.setVisibility(View.GONE);
		}
		else
		{
			mPanelVoiceTweak.setVisibility(View.VISIBLE);
		}
	}
	
	private void checkFirstRun()
	{
		 // The flag is read from a private preferences file; the terms dialog's accept button
		 // writes it.
		 SharedPreferences settings = getActivity().getSharedPreferences(FIRST_RUN_FILENAME, Context.MODE_PRIVATE);
		 mFirstRunDone = settings.getBoolean("firstRunDone", false);
		 
		 if (!mFirstRunDone)
	     {
	    	 launchTOSDialog();
	     }
		 
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main_menu, menu);
	
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each handled item returns true; any other ID goes to the superclass.
		switch (item.getItemId())
		{
			case R.id.menu_item_record_list:

				// The false extra is passed under SAVE_LIST_KEY to the list screen.
				Intent i = new Intent(getActivity(), SaveListActivity.class);
				i.putExtra(SaveListFragment.SAVE_LIST_KEY, false);
				startActivity(i);
				return true;

			case R.id.menu_item_connection:

				launchConnectionTest();
				return true;

			case R.id.menu_item_about:

				launchAboutBox();
				return true;

			case R.id.menu_item_tos:
				
				launchTOSDialog();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * MorphFileType.MP3 selects mp3, MorphFileType.OGG selects ogg, and any other value falls back
	 * to mp3. Example: "base/%%TYPE%%abc" with OGG becomes "base/oggfiles/abc.ogg".
	 */
	public static String getLiveURLByType(String liveUrl, int fileType)
	{
		String strType = "mp3";
		
		if (fileType == MorphFileType.MP3)
		{
			strType = "mp3";
		}
		else if (fileType == MorphFileType.OGG)
		{
			strType = "ogg";
		}
		
		// Every %%TYPE%% marker is replaced, and one extension is appended at the end.
		// startPlayback builds the mp3 form the same way inline.
		String strFullURL = liveUrl.replace("%%TYPE%%", strType + "files/");
		strFullURL += ("." + strType);
		return strFullURL;
	}
    
	//Check connectivity
	@SuppressWarnings("finally")
    private boolean isNetworkAvailable() 
    {
		// Starts from false, so a missing context or service, which throws inside the try, reports
		// no network. The result is also left in mConnectedState.
		mConnectedState = false;
		
        try
        {
	        ConnectivityManager connectivityManager 
	              = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	      
	        mConnectedState =  (activeNetworkInfo != null && activeNetworkInfo.isConnected());
        }
        catch (Exception ex)
        {

        }
        finally
        {
        	
        }
        
        return mConnectedState;
    }
	
	
	 private void resetUI()
	 {
		 try
		 {
			 // Clearing the abort flag first lets the cancel button start again from its
			 // first-press behaviour. The whole reset sits in a try, so a detached fragment with
			 // no activity simply skips it.
			 mAbortUpload = false;
			 mPanelMain.setVisibility(View.VISIBLE);
			 mResetUIButton.setVisibility(View.GONE);
			 
			 mRecordButton.setText(R.string.record);
			 Drawable imgRecord = getActivity().getApplicationContext().getResources().getDrawable(R.drawable.record_icon);
			 imgRecord.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
			 mRecordButton.setVisibility(View.VISIBLE);
			 mRecordButton.setEnabled(true);
			 
			 mPanelSave.setVisibility(View.GONE);
			 
			 Drawable imgSave = getActivity().getApplicationContext().getResources().getDrawable(R.drawable.save_icon);
			 imgSave.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
			 mSaveButton.setCompoundDrawables(imgSave, null, null, null);
			 
			 Drawable imgRetry = getActivity().getApplicationContext().getResources().getDrawable(R.drawable.retry_icon);
			 imgRetry.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
			 mRetryButton.setCompoundDrawables(imgRetry, null, null, null);
			 
			 checkTweakPanel();
			 mSpinnerVoice.setEnabled(true);
			 
		
			 mPanelUploadProgress.setVisibility(View.GONE);
			 mPanelPlayer.setVisibility(View.GONE);
			 mPanelShare.setVisibility(View.GONE);
			 mCancelUploadButton.setEnabled(true);
			 
			 mTextViewMessage.setVisibility(View.VISIBLE);
			
			 mTextViewMessage.setText(getString(R.string.status_start));
			 
			 // Stops any stream and cancels the recording timer, the player updater and the server
			 // connection, so nothing from the previous job updates the fresh screen.
			 stopPlayback();
			 timeHandler.removeCallbacks(updateTimerThread);
			 timeHandler.removeCallbacks(mUpdatePlayerRunnable);
			 SignalRHandler.INSTANCE.ShutDown();
			 
		 }
		 catch(Exception ex)
		 {
			 //Runtime exceptions (e.g. when the fragment is detached) are ignored
		 }
		 finally
		 {
			 
		 }
		 
	 }
	 
	 private void disableUI()
	 {
		 // Only the first call in a detection period saves the current text; later calls would
		 // otherwise save the no-connection message over it.
		 if (!mNetworkDetectingMode)
			 mLastMessage = mTextViewMessage.getText().toString();
		 mNetworkDetectingMode = true;
		 mTextViewMessage.setText(getString(R.string.status_no_connection));
	 }
	 
	 private void reenableUI()
	 {
		 // Ends the detection period so the next disableUI saves the message again.
		 mNetworkDetectingMode = false;
		 mTextViewMessage.setText(mLastMessage);
	 }
	
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
    {
    }
    
    public void onNothingSelected(AdapterView<?> parentView) 
    {
    }
    
    private void startRecording()
    {
    	// Recording itself starts only later, when the connect callback arrives. A failed init is
    	// only logged, and the UI stays idle.
    	if (isNetworkAvailable())
    	{
    		boolean succeeded = SignalRHandler.INSTANCE.init(SignalRMode.Recording, mState.getConnectionID(), null);	
    		if (!succeeded)
    			Log.e(LOG_TAG,"Error in initializing network on Record");
    	}
    	else
    	{
    		// Polling is posted only when no detection chain is already running, so repeated
    		// presses do not stack several 5-second loops.
    		if (!mNetworkDetectingMode)
    		{
    			connHandler.postDelayed(connectionTimerThread, 5000);
    		}
    		
    		disableUI();
    		Toast.makeText(getActivity(), getString(R.string.status_no_connection), Toast.LENGTH_SHORT).show();
    	}
    	
	}
    
    private void handleSignalRStartRecording()
    {
    	try
        {
    		// Sets the shared flag before the server is asked to start, so the later recording
    		// thread loop, which tests this flag, runs.
    		mState.setRecording(true);
        
    		int srcVoice = mSeekBarVoice.getProgress();
    		int tarVoice = 0;
    		
    		if (mTarVoice != null)
    		{
    			tarVoice = mTarVoice.getId();
    		}
    			
        	// Sends the 32000 Hz encoder rate, the tweak seek bar value as source voice, and the
        	// target voice ID, 0 when none was chosen.
        	SignalRHandler.INSTANCE.StartUpload(sampleRate, srcVoice, tarVoice);
        }
        catch (Exception ex)
        {
        	
        }
    	
    }
    
    private byte[] short2byte(short[] sData)
    {
    	
        // Writes each sample little-endian, low byte first: -2 (0xFFFE) becomes bytes 0xFE, 0xFF.
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];
        for (int i = 0; i < shortArrsize; i++) 
        {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            // The source array is zeroed as it is read, so mResampleData holds no samples from
            // earlier reads when a shorter resample fills it next time.
            sData[i] = 0;
        }
        return bytes;
    }

    private short[] byte2short(byte[] buffer)
    { 	
        int bytesArraySize = buffer.length;
        // Two bytes per sample, so an odd trailing byte is dropped.
        short[] shorts = new short[bytesArraySize / 2];
        for (int i = 0; i < shorts.length; i++) 
        {    
         // The low byte is masked to stay unsigned, while the high byte keeps its sign: bytes
         // 0xFE, 0xFF rebuild -2.
         shorts[i] = (short) ((buffer[i * 2] & 0xFF) | (buffer[(i * 2) + 1] << 8));
        }
        return shorts;
    }
    
    public int initRecorderParameters(int[] sampleRates) 
    {
		int bestSampleRate = 8000;
		
		// A rate whose minimum buffer size is rejected is skipped. Otherwise a test recorder
		// decides it, and each test recorder is released whether or not it initialised.
		for (int i = 0; i < sampleRates.length; i++) 
		{
			try 
            {
				int tmpBufferSize = AudioRecord.getMinBufferSize(sampleRates[i], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				
				if (tmpBufferSize != AudioRecord.ERROR_BAD_VALUE)
				{
					AudioRecord tmpRecoder = new AudioRecord(MediaRecorder.AudioSource.MIC,
							sampleRates[i],
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							tmpBufferSize);
	
					// A later success overwrites an earlier one: with 8000 and 22050 working and
					// 44100 failing, 22050 is returned.
					if (tmpRecoder.getState() == AudioRecord.STATE_INITIALIZED) 
					{
						bestSampleRate = sampleRates[i];
					}
					tmpRecoder.release();
				}
            } 
            catch (IllegalArgumentException e) 
            {
            	Log.e(LOG_TAG, "The " + sampleRates[i] + "Hz Sampling Rate is not supported on this device");
            }
		}
		
		return bestSampleRate;
	}

	private AudioRecord findAudioRecord() 
	{
		int audioSource = MediaRecorder.AudioSource.MIC;
		
		try 
		{
			// Uses the probed rate, mono and 16-bit PCM, the same format that
			// initRecorderParameters tested.
			int bufferSize = AudioRecord.getMinBufferSize(mBestSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

			if (bufferSize != AudioRecord.ERROR_BAD_VALUE) 
			{
				// The buffer is at least pcmPacketSize, so this must run after
				// SignalRCallbackBeginUpload sets that size.
				bufferSize = Math.max(bufferSize, pcmPacketSize);
				AudioRecord recorder = new AudioRecord(audioSource, mBestSampleRate, 
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

				if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
				{
					// Returns null on a rejected size, a failed initialisation or any exception;
					// the caller then shows a microphone-unavailable toast.
					return recorder;
				}
				recorder.release();
			}
		}
		catch (Exception ex)
		{
			
		}
		
		return null;
	}
    
    
    private String getNiceTimeString(long timeInMilliseconds, boolean includeTenths)
    {
    	String str = "";
    	// Splits the milliseconds into minutes, seconds and tenths with truncating division:
    	// 125430 ms gives "2:05:4", or "2:05" without tenths.
    	int mins = (int) (timeInMilliseconds / 60000);
		
		long lftover = timeInMilliseconds - (mins * 60000);
		
		int secs = (int) lftover / 1000;
		
		int tenths = 0;
		
		lftover = lftover - (secs * 1000);
		
		if (includeTenths)
		{
			tenths = (int) lftover / 100;
			str = "" + mins + ":" + String.format("%02d", secs) + ":" + tenths;
		}
		else
		{
			str = "" + mins + ":" + String.format("%02d", secs);
		}
		
		return str;
    }
    
    //Linear-interpolation resample of srcBuffer into dstBuffer, returns the number of samples written
    private int resampleData(short[] srcBuffer, int recorderReadSize, short[] dstBuffer, int srcRate, int dstRate)
    {

    	// The output length is the input scaled by dstRate/srcRate. Callers pass rates divided by
    	// 100, so 8000 Hz to 32000 Hz arrives as 80 and 320 and gives four outputs per input.
    	int srcLength = recorderReadSize;
    	int dstLength = (srcLength * dstRate) / srcRate;
    	
    	for (int i=0; i < dstLength; i++)
    	{
    		// pos is the whole source index and dif the fraction between pos and pos+1. With 80
    		// and 320, successive outputs get dif 0, 0.25, 0.5, 0.75 and then the next pos.
    		int pos = mResampleAccumulator / dstRate;
    		
    		float dif = (float)(mResampleAccumulator % dstRate) / dstRate;

    		// An exact hit on a source sample is copied with no interpolation.
    		if (0.0 == dif && pos < srcLength)
    		{
    			dstBuffer[i] = srcBuffer[pos];
    		}
    		else
    		{
    			//Interpolate... 
    			if (pos + 1 < srcLength)
    			{
    				// Blends the two neighbouring samples: with 100 and 200 and a dif of 0.25, the
    				// output is 125.
    				dstBuffer[i] = (short)(srcBuffer[pos] + (srcBuffer[pos + 1] - srcBuffer[pos]) * dif);
    			}
    			else
    			{
    				// Past the last pair there is nothing to blend, so the count is returned
    				// early. For N inputs at 80 to 320, the last output is the exact hit at N-1,
    				// giving 4N-3 samples.
    				return i;
    			}
    			
    		}
    		
    		// Each output moves the source position on by srcRate units, a quarter of a sample in
    		// the 80 to 320 case.
    		mResampleAccumulator += srcRate;
    	}
    	
    	return dstLength;
    	
    }
    
    private Runnable connectionTimerThread = new Runnable() 
    {  
        public void run() 
        {
        	// Posted with a 5-second delay. It reposts itself until a check finds a network, then
        	// restores the saved status text and ends the chain.
        	try
    		{
        		
        		// Polling stops once a check finds the network, even when another action has
        		// already seen it come back, and the saved message is restored.
        		if (isNetworkAvailable())
        		{
        			reenableUI();
        		}
        		else
        		{
        			connHandler.postDelayed(this, 5000);
        		}
    		}
    		catch(Exception ex)
    		{
    			//Runtime exceptions (e.g. when the fragment is detached) are ignored
    		}
			finally
			{
				
			}
    		
        }
    };
    
    private Runnable updateTimerThread = new Runnable() 
    {  
        public void run() 
        {
        	
        	try
    		{
	        	//Timer is for recording or upload progress
        		boolean timeToFlush = false;
        		
	        	// Upload mode applies once recording has stopped and an upload thread exists.
	        	// Otherwise the runnable acts as the recording clock and VU meter refresh.
	        	if (mUploadThread != null && !mState.isRecording())
	        	{	
	        		//Approximation of 0% to 100% of the data sent from the mobile device 
					int tempPercent = 0;
					
					if (mBytesPreUpload > 0)
					{
						// Items consumed over items queued, clamped to 0 to 100: 10 of 40 gives
						// 25.
						tempPercent = Math.max(0, Math.min(100, (mBytesPostUpload * 100) / mBytesPreUpload));
					}	
					
					//Make the bar look smoother from a client's perspective
					if (mUploadProgressPercent < tempPercent)
					{
						// Moves halfway to the real figure each tick: 0 towards 25 shows 12, then
						// 18, then 21.
						mUploadProgressPercent = (mUploadProgressPercent + tempPercent) / 2;
					}	
					
					if (mUploadProgressPercent <= 100)
					{
						mTextViewMessage.setText(getString(R.string.status_uploading) + " " +  mUploadProgressPercent + "%");
	        		}	
	        	}
	        	else
	        	{
	        		mVuMeter.reDraw();			 	
				 	// Elapsed time since mStartTime, which SignalRCallbackBeginUpload sets.
				 	long millis = SystemClock.uptimeMillis() - mStartTime;
				 	String timeString = getNiceTimeString(millis, true);
				 	mTextViewMessage.setText(timeString + "\nCLICK 'STOP' TO FINISH RECORDING");

				 	//Wait half a second after the recording stopped before resetting
				 	if (!mState.isRecording() && SystemClock.uptimeMillis() - mStopTime > 500)
				 	{
				 		timeToFlush = true;
				 		resetUI();
				 	}	
	        	}

	        	if (!timeToFlush)
	        	{
	        		// Ticks every 100 ms until a reset; the upload thread's finally block also
	        		// removes it.
	        		timeHandler.postDelayed(this, 100);
	        	}
	        	else
	        	{
	        		timeHandler.removeCallbacks(updateTimerThread);
	        	}	
    		}
    		catch(Exception ex)
    		{
    			//Runtime exceptions (e.g. when the fragment is detached) are ignored
    		}	
			 finally
			 {
	     			 
			 }
    		
        }
    };
    
    
    private void startUpload() 
    {
    	// The upload flag keeps the loop below alive even while the queue is empty; stopRecording
    	// clears it 750 ms after the stop.
    	mState.setUploading(true);

        mUploadThread = new Thread(new Runnable() 
        {
            public void run()
            {
            	// Sized from speexPacketSize, so startUpload must run after
            	// SignalRCallbackBeginUpload has set that value. The 560-byte batch holds ten
            	// 56-byte slots.
            	short[] speexData = new short[speexPacketSize];
             	byte[] temp = new byte[speexPacketSize];
             	byte[] uploadBuffer = new byte[560];
             	mUploadIndex = 0;
             	Arrays.fill(uploadBuffer, (byte)0);

                try
                {  
                	
    				// Keeps draining until aborted, or until uploading has ended and the queue is
    				// empty, so the blank flush item queued at the end of recording is still
    				// encoded.
    				while (!mAbortUpload && (mState.isUploading() || !mPreSpeexSamples.isEmpty()))
	   				{
	    					// While the connection is not ready, items wait in the queue and this
	    					// loop spins without sleeping.
	    					if (SignalRHandler.INSTANCE.isSignalRReadyForData())
	    					{ 
	    						if (!mPreSpeexSamples.isEmpty())
	    						{
		    						ByteArrayBuffer outBuff = mPreSpeexSamples.poll();
		    						byte[] outBytes = outBuff.toByteArray();
					             	
		    						short[] shortBytes = byte2short(outBytes);
					             	// Appends the item's samples after any leftover partial frame
					             	// from earlier items.
					             	System.arraycopy(shortBytes, 0, mSpeexBuffer, mSpeexBufferLength, shortBytes.length);
					             	mSpeexBufferLength += shortBytes.length;
					             	
				    				// Encodes whole frames only; fewer than speexPacketSize
				    				// samples stay for the next item or the blank flush.
				    				while (!mAbortUpload && mSpeexBufferLength >= speexPacketSize)
				    				{
						    				for (int i = 0; i < nframes; i++) 
								         	{
								         		// The frame always comes from the front of the
								         		// buffer, and with nframes at 1 the offset i *
								         		// speexPacketSize is 0.
								         		System.arraycopy(mSpeexBuffer, 0, speexData, 0, speexPacketSize);
								         		mSpeexEncoder.processData(speexData, i * speexPacketSize, speexPacketSize);
								         		int encsize = mSpeexEncoder.getProcessedData(temp, 0);
								         		
								         		if (encsize > 0) 
								         		{  
								         			//Add to upload buffer and send it when it's big enough
								         			System.arraycopy(temp, 0, uploadBuffer, mUploadIndex * 56, encsize);
								         			// Frame k of a batch starts at byte 56*k, so ten
								         			// frames fill bytes 0 to 559.
								         			mUploadIndex++;
								         			
								         			// The tenth frame fills the batch, so the batch is
								         			// sent and cleared. A partial batch left when the
								         			// loop ends is sent after it.
								         			if (mUploadIndex > 9)
								         			{
								         				mUploadIndex = 0;
								        				
								         				String b64Data = Base64.encodeToString(uploadBuffer, Base64.DEFAULT);
								        				
								        				if (b64Data.length() > 0)
					    	    						{
					    	    							SignalRHandler.INSTANCE.UploadToServer(b64Data);
					    	    	        			}
								        				
								        				Arrays.fill(uploadBuffer, (byte)0);
								         			}

									        	}
								         		
								         		// Shifts the remaining samples down by one frame, so
								         		// the next frame is again at index 0.
								         		System.arraycopy(mSpeexBuffer, speexPacketSize, mSpeexBuffer, 0, mSpeexBuffer.length - speexPacketSize);
								         		mSpeexBufferLength -= speexPacketSize;
								         		
								         		try 
								         		{
										              // A 10 ms pause after each frame spaces out the
										              // encoding and the sends.
										              Thread.sleep(10);
										        } 
								         		catch (InterruptedException e) 
								         		{
										              
										        }
								         		
								         	} 
					    				} 
				    				
				    				// One count per consumed queue item, matching the count per
				    				// queued item in the recording thread, so the timer's ratio
				    				// reaches 100 when the queue is drained.
				    				mBytesPostUpload++;
		    					}
		    					
	    					}
	    					
	    				}
    				
    				// The last frames go out in a partial batch, its empty slots left zero.
    				if (!mAbortUpload && mUploadIndex > 0)
    				{
    					SignalRHandler.INSTANCE.UploadToServer(Base64.encodeToString(uploadBuffer, Base64.DEFAULT));
    				}
                } 
                catch (Exception e)
                {
                	
                } 
                finally
                {
	                // Ends the progress timer and requests the server-side stop, whether the loop
	                // finished, aborted or threw.
	                timeHandler.removeCallbacks(updateTimerThread);
                	stopUploading();
                	
    				if (mAbortUpload)
    				{
    					mAbortUpload = false;
    					// resetUI touches views, so it runs on the UI thread.
    					timeHandler.post(new Runnable()
    					{
    						public void run()
    						{
    							resetUI();
    						}
    					});
    				}	
    					
                	// Cleared last, so updateTimerThread counts as being in upload mode until the
                	// whole cleanup above has run.
                	mUploadThread = null;
                }	
            
	        	
            }
            
        });
    	
        mUploadThread.start();
    }
    
    private void stopUploading()
    {
    	// Routes the stop request through the handler, so a call from the upload thread still runs
    	// stopUploadingThread on the handler's thread.
    	uploadStopHandler.postDelayed(stopUploadingThread, 0);
    }
    
    private Runnable stopUploadingThread= new Runnable() 
    {  
        public void run() 
        {
        	// If the handler reports it could not stop yet, the request is retried every 500 ms
        	// until it succeeds.
        	boolean didStop = SignalRHandler.INSTANCE.StopUploading();
        	
    		if (!didStop)
    		{
    			uploadStopHandler.postDelayed(this, 500);
    			
    		}	     			 
    	} 
    };
    
    
   private void stopRecording() 
   {
	    try
	    {

	    	// Stamps the stop time that updateTimerThread measures its half-second wait against.
	    	mStopTime = SystemClock.uptimeMillis();
		    
		    // Clearing the flag at once ends the recording thread's read loop, which then queues
		    // its blank flush buffer.
		    mState.setRecording(false);
		    
		    mRecordButton.setText(R.string.record);
		    Drawable img = getActivity().getApplicationContext().getResources().getDrawable( R.drawable.record_icon);
		    img.setBounds( 0, 0, ICON_SIZE, ICON_SIZE );
		    mRecordButton.setCompoundDrawables(img, null, null, null);
		    mRecordButton.setVisibility(View.GONE);
		    
		    mPanelUploadProgress.setVisibility(View.VISIBLE);
		    mTextProgress.setText(getString(R.string.progress_uploading).toUpperCase(Locale.US) + "...");
		    mTextViewMessage.setText(getString(R.string.status_uploading));
		    mVuMeter.setVolume(0);
		    mVuMeter.reDraw();
		    
		    // The recorder is released, and uploading marked finished, 750 ms later on this
		    // thread; the delay lets the recording thread leave its loop before the recorder is
		    // stopped.
		    Handler handler = new Handler(); 
		      handler.postDelayed(new Runnable()
		      { 
		           public void run()
		           { 
		        	    
		        	   mState.setRecording(false);
					    
					 if (null != mRecorder) 
				     {
				        mRecorder.stop();
				        mRecorder.release();
				        mRecorder = null;
				        mRecordingThread = null;
				     }
					 
					 // Once this is false and the queue is empty, the upload loop ends.
					 mState.setUploading(false);
		        	  
		           }
		
		      }, 750);
	    }
	    catch (Exception ex)
	    {
	    	
	    }
   }
   
  private void handleJobStatusInfo(JSONArray args)
  {
    	
    	try
        {
        	
	      	// Expects [status, jobID, message]. Status codes below 0 or above
	      	// JobStatus_UploadDone's ordinal are ignored, and the stored job status is left
	      	// unchanged.
	      	int statusInt = (Integer)args.get(0);
	      
	      	if (statusInt < 0 || statusInt > JobStatus.JobStatus_UploadDone.ordinal())
	      	{
	      		return;
	      	}	
	
	      	// The code is used directly as an index into JobStatus.values(), so the server's
	      	// numbering must follow the enum order.
	      	JobStatus jobStatus = JobStatus.values()[statusInt];
	      	
	      	int jobID = (Integer)args.get(1);
	      	// Every accepted status stores the job ID, and SignalRCallbackConnect later sends it
	      	// with SaveRecording.
	      	mState.setJobID(jobID);
	      	String message = (String)args.get(2);
	      	
	      	switch (jobStatus)
	      	{
		     	case JobStatus_Uploading:
		     		
		     		if (mState.isRecording())
		     		{
		     		}
		     		
		     		break;
		     		
		     	case JobStatus_Morphing:
	
		     		// Once the server is morphing, cancelling is disabled, and the message carries
		     		// the percentage.
		     		mCancelUploadButton.setEnabled(false);
		     		mTextViewMessage.setText(getString(R.string.status_morphing) + " " + message + "%");
		     		mTextProgress.setText(getString(R.string.status_morphing_short));
		     		
		     		break;
		     		
		     	case JobStatus_Complete:
			 		
		     		// On completion the connection closes, the message is kept as the playback URL
		     		// template, the save and player panels appear, and playback starts.
		     		SignalRHandler.INSTANCE.ShutDown();

		     		mState.setPlaybackURL(message);
		     		mRecordButton.setVisibility(View.GONE);
		     		mPanelUploadProgress.setVisibility(View.GONE);
		     		mPanelSave.setVisibility(View.VISIBLE);
		     		mTextViewMessage.setText(getString(R.string.status_morphing_done));
		     		mVuMeter.setVolume(0);
		     		mVuMeter.reDraw();
		     		mPanelPlayer.setVisibility(View.VISIBLE);
		     		mTextViewMessage.setVisibility(View.GONE);
		     		startPlayback();
		     	
		     		break;
		     	case JobStatus_Error:
		     		
		     		// Errors and limit hits reset the screen; too-big and disabled uploads only
		     		// show the message and close the connection, leaving the panels as they are.
		     		showAToast(getString(R.string.status_error) + " " + message);
		     
		     		resetUI();
		     		SignalRHandler.INSTANCE.ShutDown();
		     		break;
		     		
		     	case JobStatus_Save:
		     		
		     		//The save links get posted from the server
		     		
		     		SignalRHandler.INSTANCE.ShutDown();
		     		
		     		//links are returned as playLink, deleteLink
		     		if (message.contains("|"))
			     	{
		     			// The message is expected as "play|delete". Without a pipe, or with fewer
		     			// than two parts, nothing is saved and the screen does not change.
		     			String[] links = message.split("\\|");
		     			
		     			if (links.length >= 2)
		     			{
		     			
			     			String playLink = links[0];
			     			String deleteLink = links[1];
		     			
				     		if (mLastSave != null)
				     		{
				     			// Both links are server paths appended to fixed page addresses;
				     			// the live URL is the playback template stored at completion.
				     			mLastSave.setId(jobID);
				     			 	
				     			//Hard-coded URL's
				     			mLastSave.setPlayLink("http://voice-app.example/Player.aspx" + playLink);
				     			mLastSave.setDeleteLink("http://voice-app.example/DeleteRecording.aspx" + deleteLink);
				     			mLastSave.setLiveUrl(mState.getPlaybackURL());
				     			
				     		}
				     		
					        // The item is stored locally only if addItem accepts it, and the list
					        // is written only after an accepted add.
					        PlaybackManager pm = PlaybackManager.get(getActivity().getApplicationContext());
					        if (pm != null)
					        {
					        	boolean didAdd = pm.addItem(mLastSave);
					        	
					        	if (didAdd)
					        	{
					        		pm.save();
					        	}
					        	
					        }
				     		
				     		mPanelShare.setVisibility(View.VISIBLE);
				     		mPanelMain.setVisibility(View.GONE);
				     		mResetUIButton.setVisibility(View.VISIBLE);
				     		
				     		// Switches to the share panel, filled with the saved title and author.
				     		TextView txtShareTitle = (TextView) getView().findViewById(R.id.txtShareTitle);
				     		txtShareTitle.setText(mLastSave.getTitle());
				     		
				     		TextView txtShareAuthor = (TextView)getView().findViewById(R.id.txtShareAuthor);
				     		txtShareAuthor.setText(mLastSave.getAuthor());
		     			}
			     	}
		     		
		     		break;
		  
		     	case JobStatus_Limit:
		     		
		     		resetUI();
		     		
		    		showAToast(message);
		     		SignalRHandler.INSTANCE.ShutDown();
		     		break;
		     		
		     	case JobStatus_UploadTooBig:
		     		
		     		showAToast(message);
		     		SignalRHandler.INSTANCE.ShutDown();
		     		break;
		     		
		     	case JobStatus_Disabled:
		     		
		     		showAToast(message);
		     		SignalRHandler.INSTANCE.ShutDown();
		     		break;
		     		
		     	case JobStatus_UploadDone:
		     		
		     		mTextViewMessage.setText(message);
		     		break;
	      	}
	      	
	      	// Reached only after a valid code with no exception, so a failed cast on an element
	      	// leaves the previous status in place.
	      	mState.setJobStatus(jobStatus);
        }
    	catch (JSONException ex)
    	{
    		ex.printStackTrace();
    	}
    	catch (Exception ex)
    	{
    		
    	}
    	finally
    	{
    		
    	}
    }
  
  public void showAToast(String st)
	 {
		 try
		 {
			 // The toast is created once and reused, so a new message replaces the text of the one
			 // already showing. A null toast throws here, and the catch builds it.
			 toast.getView().isShown();
		     toast.setText(st);
		     
		 }
		 catch (Exception e)
		 {
			 //Will only get an exception if the toast is null
		     toast = Toast.makeText(getActivity().getApplicationContext(), st, Toast.LENGTH_SHORT);
		 }
		   
		  toast.show();
		}
    
    private void startPlayback() 
    {
    	if (isNetworkAvailable())
    	{
	    	// The playing flag is set even when there is no URL, so the play button then shows
	    	// pause with no stream behind it.
	    	mState.setPlaying(true);
	    	mPlayButton.setImageResource(R.drawable.pause);
	    	
	    	// An empty URL, meaning no completed job yet, starts no player.
	    	if (!"".equals(mState.getPlaybackURL()))
	    	{
		    	mPlayer = new MediaPlayer();
		    	 
	    	    mPlayer.setOnCompletionListener(new OnCompletionListener()
	    	    {
					public void onCompletion(MediaPlayer mp)
					{
						stopPlayback();
					}
	    	    });
	    	    
	    	    // A stream that can't be opened or played stops playback and says so.
	    	    final OnErrorListener unplayable = new OnErrorListener()
	    	    {
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						stopPlayback();
						showAToast(getString(R.string.InvalidRecording));
						return true;
					}
	    	    };
	    	    mPlayer.setOnErrorListener(unplayable);
	    	      
	    	    try 
	        	{
	    	    	// Always asks for the mp3 form of the template.
	    	    	String playURL = mState.getPlaybackURL().replace("%%TYPE%%", "mp3files/") + ".mp3";
	        		
	        		mPlayer.setDataSource(playURL);
	        		// prepareAsync() returns at once, so a slow stream does not hold up the UI
	        		// thread; playback starts in onPrepared once the stream is ready.
	        		mPlayer.setOnPreparedListener(new OnPreparedListener()
	        		{
	        			public void onPrepared(MediaPlayer mp)
	        			{
	        				// A bar moved while preparing, neither at 0 nor at the end, becomes
	        				// the start position; otherwise playback starts from the bar's current
	        				// value.
	        				int curPos = mSeekBarPlay.getProgress();
	        				int duration = mPlayer.getDuration();

	        				if (curPos == 0 || curPos == duration)
	        				{
	        					mSeekBarPlay.setProgress(curPos);
	        				}
	        				else
	        				{
	        					mPlayer.seekTo(mSeekBarPlay.getProgress());
	        				}
	        				
	        				// The bar's range is the stream duration in milliseconds, so progress
	        				// values are positions.
	        				mSeekBarPlay.setMax(duration);
	        				mTextPlayerTime.setText(getNiceTimeString(curPos, false));
	        				mTextPlayerDuration.setText(getNiceTimeString(duration, false));
	        				mPlayer.start();
	        				
	        				// Only now may seeking and pausing act on the player, and the 250 ms
	        				// position updates begin.
	        				mUpdateProgress = true;
	        				timeHandler.postDelayed(mUpdatePlayerRunnable, 0);
	        			}
	        		});
	        		mPlayer.prepareAsync();
	    	    } 
	    	    catch (IOException e) 
	    	    {
	    	    	// A data source that cannot be set is reported through the same path as a
	    	    	// playback error: stop and a toast.
	    	    	unplayable.onError(mPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
	    	    }
	    	}
    	}
    	else
    	{
    		if (!mNetworkDetectingMode)
    		{
    			connHandler.postDelayed(connectionTimerThread, 5000);
    		}
    		
    		disableUI();
    		Toast.makeText(getActivity(), getString(R.string.status_no_connection), Toast.LENGTH_SHORT).show();
    	}
    	
    	
	}
    
    private void pausePlayback() 
    {
    	// A player still preparing can't pause yet.
    	if (mPlayer != null && mUpdateProgress)
    	{
    		// The shared paused flag decides whether this press pauses or resumes.
    		if (!mState.isPausedPlay())
    		{
	    		mPlayer.pause();
	    		mPlayButton.setImageResource(R.drawable.play);
	    		mState.setPausedPlay(true);
    		}
    		else
    		{
    			mPlayer.start();
    			mPlayButton.setImageResource(R.drawable.pause);
    			mState.setPausedPlay(false);
    		}
    		
    	}
    }
    
    private void stopPlayback() 
    {
    	
    	// Resets the flags, the button and the bar even when no player exists, so resetUI can call
    	// it freely.
    	mState.setPlaying(false);
    	mUpdateProgress = false;
    	mPlayButton.setImageResource(R.drawable.play);
    	
    	mSeekBarPlay.setProgress(0);
    	mTextPlayerTime.setText(getNiceTimeString(0, false));
    	
	    if (null != mPlayer) 
	    {
	        mPlayer.release();
	        mPlayer = null;
	    }
	    
	    timeHandler.removeCallbacks(mUpdatePlayerRunnable);
	    
	}
    
    /**
     * True only between onPrepared and stopPlayback. It gates seeking, pausing and the updater's
     * reposting.
     */
    private boolean mUpdateProgress = false;
    
    private Runnable mUpdatePlayerRunnable = new Runnable() 
    {  
        public void run() 
        {
    		try
    		{
    			// Any exception, such as calling a released player, ends the update chain without
    			// being reported.
    			int curPos = mPlayer.getCurrentPosition();
    			int duration = mPlayer.getDuration();
    			
    			// Clamped so the bar never goes past its maximum, which is the duration.
    			if (curPos > duration)
    			{
    				curPos = duration;
    			}
    			
    			mSeekBarPlay.setProgress(curPos);
    			mTextPlayerTime.setText(getNiceTimeString(curPos, false));
 		 
    			if (mUpdateProgress)
    			{
    				timeHandler.postDelayed(this, 250);
    			}
    		}
    		catch(Exception ex)
    		{
    			//Runtime exceptions (e.g. when the player is released) are ignored
    		}
			 finally
			 {
	     			 
			 }
    		
        }
    };
    
    private void saveRecording()
    {
    	if (isNetworkAvailable())
    	{
	    	FragmentManager fm = getActivity().getSupportFragmentManager();
	       
	    	SaveItem save = new SaveItem();
	    	// Suggests a title from the chosen voice, for example "My Robot Voice"; the dialog
	    	// result comes back as REQUEST_SAVE.
	    	String name = "Default";
	    	
	    	if (mTarVoice != null)
	    	{
	    		name = mTarVoice.getName();
	    	}

	    	save.setTitle("My " + name + " Voice");
	    	
	    	SaveDialog dialog = SaveDialog.newInstance(save);
	    	dialog.setTargetFragment(this, REQUEST_SAVE);
	    	dialog.show(fm, DIALOG_SAVE);
    	}
    	else
    	{
    		if (!mNetworkDetectingMode)
    		{
    			connHandler.postDelayed(connectionTimerThread, 5000);
    		}
    		
    		disableUI();
    		Toast.makeText(getActivity(), getString(R.string.status_no_connection), Toast.LENGTH_SHORT).show();
    	}
    	
	}
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {  
    	super.onActivityResult(requestCode, resultCode, data);   
    	 
    	// Only OK results for the save and delete-link codes are handled here; everything else
    	// goes to the Facebook helper.
    	Boolean handled = false;
    	    
        if (resultCode == Activity.RESULT_OK) 
        {
        	 if (requestCode == REQUEST_SAVE)
             {
	        	 // Stores the dialog's SaveItem and voice, then connects in SaveRecording mode.
	        	 // The connect callback sends the details, and the server's Save status later
	        	 // fills in the links.
	        	 mState.setJobStatus(JobStatus.JobStatus_Save);
	        	 mLastSave = (SaveItem)data.getSerializableExtra(SaveDialog.EXTRA_SAVE_TAG);
	        	 
	        	 int tarVoice = 0;
	     		
	     		 if (mTarVoice != null)
	     		 {
	     			 tarVoice = mTarVoice.getId();
	     		 }	
	        	 
	        	 mLastSave.setVoiceType(tarVoice);
	        	 
	        	 SignalRHandler.INSTANCE.init(SignalRMode.SaveRecording, mState.getConnectionID(), mLastSave);
	        	 handled = true;
        	 }
        	 else if (requestCode == REQUEST_DELETE_LINK)
        	 {
        		// Deletes on the server with a UI reset after deletion, then removes the local
        		// entry by ID and forgets the last save.
        		deleteRecording(mLastSave, true);
        		
        		if (mLastSave != null)
        		{
        			PlaybackManager pm = PlaybackManager.get(getActivity().getApplicationContext());
        	        if (pm != null)
        	        {
        	        	boolean didRemove = pm.removeItem(mLastSave.getId());
        	        	
        	        	if (didRemove)
        	        	{
        	        		pm.save();
        	        	}
        	        	
        	        }
        	        mLastSave = null;
        		}
        		
        		handled = true;
        	 }
        }
        
        if (!handled)
        {
        	 // Lets the Facebook helper finish share dialogs that were started by shareOnFacebook.
        	 mUiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() 
        	 {
	    		@Override
	    		public void onError(PendingCall pendingCall, Exception error, Bundle data) 
	    		{
	    		    Log.e("Activity", String.format("Error: %s", error.toString()));
	    		}
	
	    		@Override
	    		public void onComplete(PendingCall pendingCall, Bundle data) 
	    		{
	    		    Log.i("Activity", "Success!");
	    		}

	    	 });
        }
        
    } 

	
	public static void deleteRecording(SaveItem saveInfo, boolean resetUserInterface)
	{
		// The item and reset choice travel as the connection payload and come back in
		// SignalRCallbackConnect's DeleteRecording case.
		DeleteInfoHolder info = new DeleteInfoHolder();
    	info.SaveItemInfo = saveInfo;
    	info.ResetUIAfterDelete = resetUserInterface;
    	SignalRHandler.INSTANCE.init(SignalRMode.DeleteRecording, mState.getConnectionID(), info);
	}
	
	public static void addRingtoneDownloadCount(int jobID)
	{
		// The job ID is the payload; the connect callback's IncrementDownloadCount case sends it.
		SignalRHandler.INSTANCE.init(SignalRMode.IncrementDownloadCount, mState.getConnectionID(), jobID);
	}

	
	//Check for other apps installed that can be a share option
	private boolean isAppInstalled(String packageName) 
	{
 	  boolean installed = false;
 	  PackageManager pm = getActivity().getPackageManager();
 	  
 	  try 
 	  {
	 	    // A missing package throws NameNotFoundException, which leaves installed false.
	 	    pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	 	    installed = true;
 	  } 
 	  catch (PackageManager.NameNotFoundException e) 
 	  {
	 	    
 	  }
 	  
 	  return installed;
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) 
	{
	}
	
    private Session.StatusCallback fbStatusCallback = new Session.StatusCallback() 
    {
	  @Override
	  public void call(Session session, SessionState state, Exception exception) 
	  {
	      onSessionStateChange(session, state, exception);
	  }
	  
    };

	
	private void shareOnFacebook()
	{
    	
    	// Does nothing until a save has produced mLastSave.
    	if (mLastSave != null)
    	{
    		// The native share dialog is used when the app supports it, and the web feed dialog
    		// otherwise.
    		if (FacebookDialog.canPresentShareDialog(getActivity().getApplicationContext(), 
    	        FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) 
    		{
    			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity())
    		    .setLink(mLastSave.getPlayLink())
    		    .setName(mLastSave.getTitle())
    		    .setDescription(mLastSave.getComments())
    		    .build();
    			
    			mUiHelper.trackPendingDialogCall(shareDialog.present());
    	    } 
    		else 
    	    {
    	        publishFeedDialog();
    	    }
    		
    	}
    	
    	
	}
	
	private void publishFeedDialog() 
	{
	    Bundle params = new Bundle();
	    // The play link appears as both description and link in the feed post.
	    params.putString("name", mLastSave.getTitle());
	    params.putString("caption", mLastSave.getComments());
	    params.putString("description", mLastSave.getPlayLink());
	    params.putString("link", mLastSave.getPlayLink());

	    WebDialog feedDialog = (
	        new WebDialog.FeedDialogBuilder(getActivity(),
	            Session.getActiveSession(),
	            params))
	        .setOnCompleteListener(new OnCompleteListener() 
	        {

	            @Override
	            public void onComplete(Bundle values,
	                FacebookException error) 
	            {
	                if (error == null) 
	                {
	                    // When the story is posted, echo the success
	                    // and the post Id.
	                    final String postId = values.getString("post_id");
	                    if (postId != null) 
	                    {
	                        Toast.makeText(getActivity(),
	                            "Posted story, id: "+postId,
	                            Toast.LENGTH_SHORT).show();
	                    } 
	                    else 
	                    {
	                        // User clicked the Cancel button
	                        Toast.makeText(getActivity().getApplicationContext(), 
	                            "Publish cancelled", 
	                            Toast.LENGTH_SHORT).show();
	                    }
	                } 
	                else if (error instanceof FacebookOperationCanceledException) 
	                {
	                	// User clicked the "x" button
	                    Toast.makeText(getActivity().getApplicationContext(), 
	                        "Publish cancelled", 
	                        Toast.LENGTH_SHORT).show();
	                } 
	                else 
	                {
	                    // Generic, ex: network error
	                    Toast.makeText(getActivity().getApplicationContext(), 
	                        "Error posting story", 
	                        Toast.LENGTH_SHORT).show();
	                }
	            }

	        })
	        .build();
	    
	    feedDialog.show();
	}

	private void shareGeneric()
	{
		if (mLastSave != null)
		{
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			// Any app that accepts plain text can receive the play link, with the title as
			// subject.
			intent.putExtra(Intent.EXTRA_TEXT, mLastSave.getPlayLink());
			intent.putExtra(Intent.EXTRA_SUBJECT, mLastSave.getTitle());
			startActivity(Intent.createChooser(intent, "Share"));
		}
	}
	
	private void shareTwitter()
	{
	
    	try 
    	{
	    	if (mLastSave != null)
			{
	    		// Turns the title into a hashtag: "My Robot Voice" becomes "#myrobotvoice".
	    		String twitterText = "#" + mLastSave.getTitle();
	    		twitterText = twitterText.replace(" ", "");
	    		twitterText = twitterText.toLowerCase(Locale.US);
	    		
	    		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	            intent.putExtra(Intent.EXTRA_TEXT, twitterText + " " +  mLastSave.getPlayLink());
	    	    intent.setType("text/plain");
	    	    
	            // Searches the apps that accept the send for one activity class by name. If none
	            // matches, the loop ends and nothing is launched.
	            List<ResolveInfo> activityList = getActivity().getPackageManager().queryIntentActivities(intent, 0);
	            int len = activityList.size();
	            
	            for (int i= 0; i < len; i++)
	            {
	                ResolveInfo app = activityList.get(i);

	                if ("com.twitter.android.PostActivity".equals(app.activityInfo.name))
	                {
	                    ActivityInfo activity = app.activityInfo;
	                    ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
	                    
	                    Intent tweetIntent = new Intent(android.content.Intent.ACTION_SEND);
	                    tweetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	                    tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	                    tweetIntent.setComponent(name);
	                    tweetIntent.putExtra(Intent.EXTRA_TEXT, twitterText + " " +  mLastSave.getPlayLink());
	                    startActivity(tweetIntent);
	                    break;
	                }
	            }
			}
		} 
    	catch (ActivityNotFoundException e) 
    	{
		    Log.i("TwitterShare", "no twitter native", e);
	    }
	}

	private void showLinks()
	{
    	if (mLastSave != null)
    	{
    		FragmentManager fm = getActivity().getSupportFragmentManager();
	       
	    	LinksDialog dialog = LinksDialog.newInstance(mLastSave);
	    	dialog.setTargetFragment(this, REQUEST_DELETE_LINK);
	    	dialog.show(fm, DIALOG_LINKS);
	  
    	}
    	
	}
	
	
	 public void launchPlayerFromExternalUrl(String url)
	 {
		 PlaybackManager pm = PlaybackManager.get(getActivity().getApplicationContext());
	     
		 if (pm != null)
	     {
		     // A URL already in the local list opens the player directly. A new one is looked up
		     // on the server, and SignalRCallbackPostPlaybackInfo launches the player from the
		     // reply.
		     SaveItem item = pm.hasUrl(url);
		     
		     if (item == null)
		     {
		    	 //Brand new URL
                 SignalRHandler.INSTANCE.init(SignalRMode.PlayAudioInfo, mState.getConnectionID(), url);
		     }
		     else
		     {
		    	 launchPlayer(item);
		     }
		     
	     }
		 
	}
	
	//Play back a recording
    private void launchPlayer(SaveItem playInfo)
    {
    	//Add any saved info from server-side into local storage
    	Activity activity = getActivity();
    
    	if (activity != null)
    	{
    		Context appContext = getActivity().getApplicationContext();
    	
	    	if (appContext != null)
	    	{
	    		PlaybackManager pm = PlaybackManager.get(appContext);
	    	
	    		// Adds the item only if no entry with its ID exists, and saves the list only after
	    		// an accepted add.
	    		if (pm != null && !pm.hasItem(playInfo.getId()))
	    		{
	    			boolean didAdd = PlaybackManager.get(getActivity()).addItem(playInfo);
    	
	    			if (didAdd)
	    			{
	    				PlaybackManager.get(getActivity()).save();
	    			}
	    		}
	    	}
    	}
		
        //Launch the Player
        Intent i = new Intent(getActivity(), PlayerActivity.class);
        // The SaveItem goes to the player screen as an extra.
        i.putExtra(PlayerFragment.PLAYBACK_KEY, playInfo);
        startActivity(i);	
    }
	
	private void launchConnectionTest()
	{
		// The connection dialog opens only with a network; otherwise this follows the same polling
		// and no-connection path as recording.
		if (isNetworkAvailable())
    	{
			FragmentManager fm = getActivity().getSupportFragmentManager();
		       
			ConnectionDialog dialog = ConnectionDialog.newInstance();
			dialog.setTargetFragment(this, REQUEST_CONNECTION);
			dialog.show(fm, DIALOG_CONNECTION);
    	}
		else
		{
			if (!mNetworkDetectingMode)
    		{
    			connHandler.postDelayed(connectionTimerThread, 5000);
    		}
    		
			disableUI();
			Toast.makeText(getActivity(), getString(R.string.status_no_connection), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void launchAboutBox()
	{
		View messageView = getActivity().getLayoutInflater().inflate(R.layout.dialog_about, null);
		
		// Used only if the package lookup fails.
		String versionName = "Voice Spice Version 1.0";
		
		try
		{
			versionName = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0).versionName;
		} 
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		TextView versionView = (TextView)messageView.findViewById(R.id.about_version);
		versionView.setText("Voice Spice version " + versionName);
		
		TextView textView = (TextView) messageView.findViewById(R.id.about_home);
		int defaultColor = textView.getTextColors().getDefaultColor();
		textView.setTextColor(defaultColor);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.morphbox_icon);
		builder.setTitle(R.string.app_name);
		builder.setView(messageView);
		builder.create();
		builder.show();
		
	}
	
	private void launchTOSDialog()
	{
		View messageView = getActivity().getLayoutInflater().inflate(R.layout.dialog_terms, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.morphbox_icon);
		builder.setTitle(R.string.tos_title);
		builder.setView(messageView);
		
		// On first run the dialog cannot be cancelled: accepting records the flag and reports one
		// install, and declining finishes the activity.
		if (!mFirstRunDone)
		{
			builder.setCancelable(false);
			builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
                    //Tell the server about one more install
			        SignalRHandler.INSTANCE.init(SignalRMode.IncrementInstallCount, mState.getConnectionID(), null);
				    // Commits synchronously, so the flag is stored before the next checkFirstRun
				    // reads it.
				    SharedPreferences settings = getActivity().getSharedPreferences(FIRST_RUN_FILENAME, Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = settings.edit();
				    editor.putBoolean("firstRunDone", true);
				    editor.commit();
				    mFirstRunDone = true;
				}
				
			});
			
			builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1)
				{
					getActivity().finish();
				}
				
			});
		}
		else
		{
			builder.setPositiveButton(getString(android.R.string.ok), null);
			// After first run the dialog is read-only, with an OK button and the confirmation text
			// hidden.
			TextView txtConfirm = (TextView)messageView.findViewById(R.id.txtTOSConfirm);
			txtConfirm.setVisibility(View.GONE);
		}
		
		
		builder.create();
		builder.show();
		
	}

	private void launchSignalRDialog(final SignalRMode mode)
	{
	  	View messageView = getActivity().getLayoutInflater().inflate(R.layout.dialog_signalr, null);
	  	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	  	builder.setIcon(R.drawable.morphbox_icon);
		builder.setTitle(R.string.signalr_title);
		builder.setView(messageView);
		
		// Not cancellable, so the Cancel button is the only way out; its action depends on the
		// mode the dialog was opened for.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
				switch (mode)
				{
					case Recording:
						
						// Cancelling a recording also stops the recorder and resets the screen;
						// playback modes stop the stream as well.
						stopRecording();
						SignalRHandler.INSTANCE.ShutDown();
						resetUI();
						break;
						
					case SaveRecording:
						
						SignalRHandler.INSTANCE.ShutDown();
						break;
						
					case DeleteRecording:
						
						SignalRHandler.INSTANCE.ShutDown();
						break;
						
					case PlayAudioInfo:
						
						stopPlayback();
						SignalRHandler.INSTANCE.ShutDown();
						break;
						
					case LaunchFromExternalURL:
						
						stopPlayback();
						SignalRHandler.INSTANCE.ShutDown();
						break;
						
					default:
						
						break;
				}
			}
			
		});
			
		// Kept so DismissDialog can close it when the operation's callback arrives.
		mSignalRDialog = builder.create();
		mSignalRDialog.show();
	}
	
	private void downloadRingtone()
	{
		
		// If the file exists already, the user must confirm overwriting it before the download
		// starts.
		boolean alreadyExists = DownloadProgressDialog.doesFileAlreadyExist(mLastSave);
		
		if (alreadyExists)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder.setMessage(String.format(getString(R.string.ringtone_overwrite_prompt), mLastSave.getTitle()))
			       .setNegativeButton(getString(android.R.string.cancel), null)
			       .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() 
			       {
			           public void onClick(DialogInterface dialog, int id) 
			           {	
			        	   doDownloadRingtone();
			           }
			       });
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			doDownloadRingtone();
		}
		
	}
	
	private void doDownloadRingtone()
	{
		FragmentManager fm = getActivity().getSupportFragmentManager();

		DownloadProgressDialog.newInstance(mLastSave).show(fm, DIALOG_PROGRESS);
		// Each download started also sends a count increment for the job.
		addRingtoneDownloadCount(mLastSave.getId());		
	}
	
	/************************
	SignalR Callbacks
	************************/

	public void SignalRCallbackConnect(SignalRMode mode, Object payload)
	{
		
		// Recording, delete and playback-info connects keep the dialog open; their later callbacks
		// (begin upload, post delete, post playback info) dismiss it.
		boolean dismissDialog = true;
		
		switch (mode)
		{
			case Recording:
				
				dismissDialog = false;
				handleSignalRStartRecording();
				break;
			case SaveRecording:
				
				if (payload!= null)
				{
					SaveItem lastSave = (SaveItem)payload;
					// Sends the stored job ID with the dialog's details. A null payload sends
					// nothing, but the dialog is still dismissed.
					SignalRHandler.INSTANCE.SaveRecording(mState.getJobID(), lastSave.getTitle(), lastSave.getAuthor(), lastSave.getComments(), lastSave.getIsPublic(),
			        		lastSave.getLatitude(), lastSave.getLongitude(), lastSave.getShowIcon());
				}	
			        
				break;
			case DeleteRecording:
				
				dismissDialog = false;
				
				if (payload!= null)
				{
			    	
					DeleteInfoHolder info = (DeleteInfoHolder)payload;
			    	// Passes the reset choice on so SignalRCallbackPostDelete can decide whether
			    	// to reset the screen.
			    	SignalRHandler.INSTANCE.DeleteRecording(info.SaveItemInfo.getDeleteLink(), info.ResetUIAfterDelete);	
				}
				
				break;
			case PlayAudioInfo:
				
				dismissDialog = false;
				
				if (payload!= null)
				{
					String url = (String)payload;
					SignalRHandler.INSTANCE.GetPlaybackInfoFromURL(url);
				}	
				
				break;
			case IncrementDownloadCount:
				
				if (payload!= null)
				{
					Integer jobID = (Integer)payload;
					SignalRHandler.INSTANCE.AddRingtoneDownloadCount(jobID);
				}	
				break;
				
			case IncrementInstallCount:
				
				SignalRHandler.INSTANCE.AddDownloadAppCount();
				break;
				
			default:
				
				break;
		}
		
		if (dismissDialog)
		{
			DismissDialog();
		}
	}
	
    private void DismissDialog()
    {
    	// Safe to call repeatedly; the field is cleared after the first dismissal.
    	if (mSignalRDialog != null)
    	{
    	  	mSignalRDialog.dismiss();
    	  	mSignalRDialog = null;
    	}
    }

	public void SignalRCallbackDisconnect(SignalRMode mode)
	{
		Log.i(LOG_TAG,"Disconnected Network Message");
    	// Only a disconnect during recording or uploading acts. It stops everything, schedules a
    	// fresh start of the main activity 100 ms later through AlarmManager, then ends the
    	// process.
    	if (mState.isRecording() || mState.isUploading())
    	{
    		Toast.makeText(getActivity(), getString(R.string.connection_abort_recording), Toast.LENGTH_LONG).show();
    		
    		SignalRHandler.INSTANCE.ShutDown();
    		stopRecording();
    		stopUploading();
    		resetUI();

            //Restart the application.
			//Get the base context for the application

			Context context = getActivity().getApplicationContext();

			Intent restartIntent = new Intent(context, MorphboxActivity.class);

			//Identifier for the pending intent

            int pendingIntentId = 123456;

			//Create the pending intent and wrap our intent

            PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingIntentId, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			//Get the alarm manager

            AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

			//Set the exit intent to occur in 100 milliseconds

            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
			//End execution

            System.exit(0);
    	}
    	
	}
	
	public void SignalRCallbackStatus(JSONArray args)
	{	
		handleJobStatusInfo(args);
	}
	
	public void SignalRCallbackPostDelete(boolean resetUIAfterDelete)
	{
		// The delete finished, so the dialog and connection close; the screen is reset only when
		// the requester asked for it.
		DismissDialog();
		SignalRHandler.INSTANCE.ShutDown();
		
		if (resetUIAfterDelete)
		{
			resetUI();
		}	
	}
	
	public void SignalRCallbackPostPlaybackInfo(JSONArray args)
	{
		DismissDialog();
		SignalRHandler.INSTANCE.ShutDown();	
        
        // Indexes 0 to 11 are read, so a reply needs at least 12 elements; shorter ones show the
        // invalid-recording toast.
        if (args.length() > 11)
        {
	        try 
	        {
	        	SaveItem retItem = new SaveItem();
	        	
				// Order: play link, ID, title, author, comments, date, voice, show-icon flag,
				// latitude, longitude, hit count, live URL.
				retItem.setPlayLink((String)args.get(0));
				retItem.setId((Integer)args.get(1));
				retItem.setTitle((String)args.get(2));
				retItem.setAuthor((String)args.get(3));
				retItem.setComments((String)args.get(4));
				
				//The default format is easy to parse into a Java Date object
				String dateStr = (String) args.get(5);
				Date date = new Date();
				// Parses month/day/year with a 12-hour clock and AM/PM marker, for example
				// "03/04/2015 01:02:03 PM".
				SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
				
				try 
				{
					// An unparseable date keeps the current time set above.
					date = format.parse(dateStr);
				} 
				catch (ParseException e) 
				{
					
				}
				
				retItem.setDate(date);
				
				retItem.setVoiceType((Integer)args.get(6));
				retItem.setShowIcon((Boolean)args.get(7));
				retItem.setLatitude((Double)args.get(8));
				retItem.setLongitude((Double)args.get(9));
				retItem.setHitCount((Integer)args.get(10));
				
				String liveUrl = (String)args.get(11);
				retItem.setLiveUrl(liveUrl);
				launchPlayer(retItem);
	        }
			catch (JSONException e) 
			{
				Toast.makeText(getActivity(), getString(R.string.InvalidRecording), Toast.LENGTH_LONG).show();
			}
			
        }	
        else
        {
        	Toast.makeText(getActivity(), getString(R.string.InvalidRecording), Toast.LENGTH_LONG).show();
        }	
		
	}
	
	public void SignalRCallbackBeginUpload()
	{
			DismissDialog();
			
			try
	        {
	    		// Progress counters restart for each upload.
	    		mBytesPreUpload = 0;
	    		mBytesPostUpload = 0;
	    		mUploadProgressPercent = 0;
	    		
		        mRecordButton.setText(R.string.stop);
		        Drawable img = getActivity().getApplicationContext().getResources().getDrawable( R.drawable.stop_icon);
		        img.setBounds( 0, 0, ICON_SIZE, ICON_SIZE );
		        mRecordButton.setCompoundDrawables( img, null, null, null);
		        
		        // Starts the clock and the 100 ms timer that shows elapsed recording time and
		        // later the upload percentage.
		        mStartTime = SystemClock.uptimeMillis();
		        timeHandler.postDelayed(updateTimerThread, 0);
		        	
		    
		        // The tweak panel and voice picker are locked while recording; resetUI restores
		        // them.
		        mPanelVoiceTweak.setVisibility(View.INVISIBLE);
		        mSpinnerVoice.setEnabled(false);
		        
		       
				// pcmPacketSize is eight frames; both sizes must be set before findAudioRecord and
				// startUpload use them.
				speexPacketSize = channels * mSpeexEncoder.getFrameSize();
		        pcmPacketSize = speexPacketSize * 8;  
		        
		        mData = new short[pcmPacketSize];
		        // A read is half a packet; resampled from 8000 Hz, the lowest rate tried, to 32000
		        // Hz it becomes four times as long, so two packets.
		        mResampleData = new short[pcmPacketSize * 2];
		        		
		        // If no recorder can be opened, a toast says so and no recording thread runs.
		        mRecorder = findAudioRecord();
		        
		     	if (mRecorder != null)
		        {
		         	mRecordingThread = new Thread(new Runnable() 
		        	{
				
				         public void run()
				         {
				        	 
				        	 // Recording starts on the worker thread, which then loops while the
				        	 // shared recording flag stays true.
				        	 mRecorder.startRecording();
				        	 
					         while (mState.isRecording())
					         {
				
					        	 // Each pass reads half a packet, four frames' worth of samples.
					        	 int recorderReadSize = pcmPacketSize / 2;
						        	try
						        	{
						            	mRecorder.read(mData, 0, recorderReadSize);
						 
						            	// This local shadows the sampleRate field. Both rates are
						            	// divided by 100, so 8000 Hz becomes 80 against a target
						            	// of 320, which is 32000 Hz.
						            	int sampleRate = mRecorder.getSampleRate() / 100;
						            	
					            		// Each read is resampled on its own, starting at its first
					            		// sample.
					            		mResampleAccumulator = 0;
					            		
					       	    	 	int resampleSize = resampleData(mData, recorderReadSize, mResampleData, sampleRate, 320);
					       	    	 	
					       	             // Converts the whole resample buffer, but only the
					       	             // resampleSize samples actually written, times two bytes,
					       	             // are queued.
					       	             byte[] preSpeexData = short2byte(mResampleData);
					        		    mBytesPreUpload++;
					        		    
					        		    ByteArrayBuffer preSpeexBuffer = new ByteArrayBuffer(0);
					        		    preSpeexBuffer.append(preSpeexData, 0, resampleSize * 2);
					        		  
					        		    mPreSpeexSamples.add(preSpeexBuffer);   
					        		    
					        		    // A cheap level estimate from the first and middle samples
					        		    // only, cast back to a short.
					        		    short shortMax = (short)(mData[0] + mData[recorderReadSize / 2]);
					        		    
					        		    // Scaled so 16000 reads as 100 and capped there: samples
					        		    // 6000 and 2000 sum to 8000 and give 50.
					        		    float volume = Math.min(100, ((Math.abs(shortMax) * 100) / 16000f));
					        		    
					        		    mVuMeter.setVolume(volume);
						        	
						        	} 
						        	catch (Exception e) 
					                {
					            		 // Any failure, such as reading from a released recorder,
					            		 // leaves the loop and goes straight to the flush.
					            		 break;
					            	}
					         }
					         
					         //Queue a blank buffer at the end to flush the remaining data
					         byte[] blankBuffer = new byte[5600];
			        		    
			        	     // 5600 zero bytes, 2800 silent samples, push the last partial frame
			        	     // through the encoder so it gets sent.
			        	     ByteArrayBuffer blankBufferHolder = new ByteArrayBuffer(0);
			        		 blankBufferHolder.append(blankBuffer, 0, blankBuffer.length);
			        		 mPreSpeexSamples.add(blankBufferHolder);
					         
				         }
				         
				    });
				         
				    mRecordingThread.start();
		        }
		        else
		        {
		        	Toast.makeText(getActivity(), getString(R.string.microphone_not_available), Toast.LENGTH_SHORT).show();
		        }	
    		}
	    	catch (Exception ex)
	    	{
	    		
	    	}	
	        finally
	        {
	        	
	        }
	        
	        
	        //Once recording thread is started, we can start uploading
	        startUpload();
	}
	
	public void SignalRCallbackError(String message)
	{
		Log.e(LOG_TAG,message);
		
		// Stops recording and uploading, closes the connection, resets the screen, and shows the
		// server's message.
		stopRecording();
		stopUploading();
		SignalRHandler.INSTANCE.ShutDown();
		resetUI();
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		
	}
	
	public void SignalRCallbackShowDialog(SignalRMode mode)
	{
		//No dialog is shown for these sorts of noncritical network connections
		if (mode != SignalRMode.IncrementDownloadCount && mode != SignalRMode.IncrementInstallCount)
		{
			launchSignalRDialog(mode);
		}	
	}
	
	//Upload acknowledgements are ignored
	public void SignalRCallbackPostUploadAck()
	{
		
	}
	
}
