package com.ralvonix.android.morphbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * 	Class:	SaveDialog
 *
 *	Description: An input form to provide additional data to a 
 *	morphbox voice save. The edited save item is sent back to the
 *	target fragment.
 */




public class SaveDialog extends DialogFragment {
	/**
	 * Bundle key for the SaveItem, used both for the fragment argument and for the result Intent
	 * extra, so the caller reads the edited item back under the same key.
	 */
	public static final String EXTRA_SAVE_TAG = "com.ralvonix.android.morphbox.save";
	
	private AlertDialog mDialog = null;	//Declared dialog class attribute for use in onStart to override validation
	private SaveItem mSave = null;		// this is the Save Item to return to the user
	
	// widgets
	private EditText mTitleText;
	private EditText mAuthorText;
	private EditText mCommentText;
	private CheckBox mPublicCheck;
	private CheckBox mIconCheck;
	private ProgressBar mProgLocation;
	private TextView mTextLocation;
	private CheckBox mShowLocation;
	private Button mButtonShowMap;
	private LinearLayout mLocationPanel;
	private Button mBtnLocationServices;
	
	// location manager / listeners
	private LocationManager mLocationManager = null;
	private LocationListener mLocationListener = null;
	private boolean mNetworkEnabled = false;
	private boolean mGPSEnabled = false;
	/**
	 * -99999 matches SaveItem's default and the value sendResult writes when location is not kept.
	 */
	private double mLatitude = -99999;
	private double mLongitude = -99999;
	
	
	// Gps Settings / timer
	private Handler timeHandler = new Handler();
    /**
     * Polls both providers once a second after the location settings screen is opened, and stops
     * only once both report enabled.
     */
    private Runnable gpsTimerThread = new Runnable() {
    	@Override
        public void run() {
    		// if done - stop timer
    		if(mGPSEnabled && mNetworkEnabled){
    			// Both are enabled, so stop without reposting. The tick that first saw them
    			// enabled has already run updateGPSUI.
    			timeHandler.removeCallbacks(gpsTimerThread);
    		}
    		else{
    			// can throw exceptions on some older devices 
    			try{
    				// If the check throws, the flag keeps its previous value, so an exception
    				// never turns a provider on.
    				mGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    			} catch (Exception e){
    				// ignore
    			}
    			// can throw exceptions on some older devices 
    			try{
    				mNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);	
    			} catch (Exception e){
    				// ignore
    			}
    			// update UI
    			updateGPSUI();
    			// wait 1 sec before next call
    			timeHandler.postDelayed(this, 1000);
    		}	
        }
    };

	
	// constructor
	public static SaveDialog newInstance(SaveItem item) {
		Bundle args = new Bundle();
		// The item travels as a serializable argument, so it is available again when the fragment
		// is recreated.
		args.putSerializable(EXTRA_SAVE_TAG, item);
		SaveDialog f = new SaveDialog();
		f.setArguments(args);
		return f;
	}
	


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// get serialized passed object
		mSave = (SaveItem) getArguments().getSerializable(EXTRA_SAVE_TAG);
		
		// inflate layout
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_save, null);
		
		// get title text
		mTitleText = (EditText) v.findViewById(R.id.txtSaveTitle);
		mTitleText.setText(mSave.getTitle());
		mTitleText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus){
				// Runs on both gaining and losing focus and rewrites the field with the filtered
				// text, e.g. "Hi@@  there!" becomes "Hi there!".
				String titleText = validateText(mTitleText.getText().toString());
				mTitleText.setText(titleText);
			}
		});
		
		// get author text
		mAuthorText = (EditText) v.findViewById(R.id.txtSaveAuthor);
		mAuthorText.setText(mSave.getAuthor());
		mAuthorText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus){
				String authorText = validateText(mAuthorText.getText().toString());
				mAuthorText.setText(authorText);
			}
		});
		
		// get comments text
		mCommentText = (EditText) v.findViewById(R.id.txtSaveComment);
		mCommentText.setText(mSave.getComments());
		mCommentText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus){
				String commentText = validateText(mCommentText.getText().toString());
				mCommentText.setText(commentText);
			}
		});
		
		// get public and icon checkboxes
		mPublicCheck = (CheckBox) v.findViewById(R.id.checkPublic);
		// Set before the listener below is attached, so the initial state does not change panel
		// visibility.
		mPublicCheck.setChecked(mSave.getIsPublic());
		mIconCheck = (CheckBox) v.findViewById(R.id.checkIcon);
		mIconCheck.setChecked(mSave.getShowIcon());
		
		// get location panel info
		mProgLocation = (ProgressBar)v.findViewById(R.id.progSaveLocation);
		mProgLocation.setVisibility(View.GONE);
		mTextLocation = (TextView) v.findViewById(R.id.txtSaveLocation);
		mTextLocation.setVisibility(View.GONE);
		mLocationPanel = (LinearLayout) v.findViewById(R.id.savePanelLocation);
		mLocationPanel.setVisibility(View.GONE);
		mShowLocation = (CheckBox)v.findViewById(R.id.checkLocation);
		mButtonShowMap = (Button)v.findViewById(R.id.btnShowMapFromSave);
		mButtonShowMap.setVisibility(View.GONE);
		mButtonShowMap.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	            Intent i = new Intent(getActivity(), MorphboxMapActivity.class);
				// pass new item in Intent Bundle
				i.putExtra(MorphboxMapActivity.EXTRA_RECORD_INFO, mSave);
				// start activity
				startActivity(i);
	        }
	    });
		
		// get location manager and check which providers are enabled
		mLocationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		
		try{
			// On failure the flag stays false, so the location controls stay hidden and the
			// settings button is offered instead.
			mGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);	
		} catch (Exception e){
			// do nothing
		}
		try{
			mNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e){
			// do nothing
		}
		// The location checkbox and map button appear only after MyLocationListener receives a
		// fix.
		mShowLocation.setVisibility(View.GONE);
		mButtonShowMap.setVisibility(View.GONE);
		mBtnLocationServices = (Button)v.findViewById(R.id.btnEnableGPS);
		mBtnLocationServices.setVisibility(View.GONE);
		
		
		// on check/uncheck for show location
		mShowLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Showing the location forces the voice public, because sendResult keeps
				// coordinates only when both boxes are checked.
				if(isChecked)
					mPublicCheck.setChecked(true);
			}
		});
		
		// Must come after the findViewById calls above, since it changes the visibility of
		// mLocationPanel and mBtnLocationServices.
		updateGPSUI();
		
		// on check/uncheck of public voice show the GPS controls
		mPublicCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// With both providers on, the panel follows the public box. Otherwise the
				// enable-settings button follows it.
				if(mGPSEnabled && mNetworkEnabled){
					// show gps controls
					mLocationPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
				else{
					// hide gps controls and show option to enable them
					mLocationPanel.setVisibility(View.GONE);
					mBtnLocationServices.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			}
		});
		
		// create listener for btn for enable location services for this app
		mBtnLocationServices.setOnClickListener(new View.OnClickListener(){
			@Override
	        public void onClick(View v) {
				Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				getActivity().startActivity(i);
				// start a timer to enable the controls if gps is enabled
				timeHandler.postDelayed(gpsTimerThread, 1000);	// wait 1 sec before next call
			}
		});
		
		// pop-up modal dialog
		mDialog = new AlertDialog.Builder(getActivity())
		.setView(v)
		.setTitle(R.string.save_dialog_title)
		.setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener(){
					// When clicked its a no-Op. This allows for an override to prevent dismissal.
					public void onClick(DialogInterface dialog, int which){
					}
				})
		.setNegativeButton(android.R.string.cancel, null)
		.create();
		
		return mDialog;
	}
	
	/**
	 * 	Method:	updateGPSUI
	 *		update the display for GPS/Location settings & options
	 */
	private void updateGPSUI(){
		// handle gps controls depending on availability
		if(mGPSEnabled && mNetworkEnabled){
			// create listener for when location changes (has a fix)
			mLocationListener = new MyLocationListener();
			// Requests GPS fixes at most every 5000 ms or 10 m of movement, though both GPS and
			// network must be enabled to get here.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, mLocationListener);
			// show the GPS controls
			mLocationPanel.setVisibility(View.VISIBLE);
			mProgLocation.setVisibility(View.VISIBLE);
			mTextLocation.setVisibility(View.VISIBLE);
			mBtnLocationServices.setVisibility(View.GONE);
		}
		else{
			// just hide the controls and show option to enable them for this app.
			mLocationPanel.setVisibility(View.GONE);
			mBtnLocationServices.setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override 
	public void onStart(){
		super.onStart();
		AlertDialog d =  (AlertDialog) getDialog();
		if(d != null){
			// The dialog's buttons exist only once it is shown, so the listener is replaced here
			// and not in onCreateDialog. This keeps the dialog open when the title is empty.
			Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener(){
				@Override
		        public void onClick(View v) {
					// A title that validateText, as sendResult applies it, leaves empty is
					// refused.
					Boolean wantToCloseDialog = !(validateText(mTitleText.getText().toString()).matches(""));
					if(wantToCloseDialog){
						// The result is sent before dismiss so the widget values are read while
						// the dialog is still up.
						sendResult(Activity.RESULT_OK);
						dismiss();
					} else{
						Toast toast = Toast.makeText(getActivity(), R.string.warn_missing_title, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			});
		}
	}
	
	@Override
    public void onPause(){
    	super.onPause();
    }
	
	
	@Override
    public void onDestroy(){
        // stop the provider polling started for the location settings
        timeHandler.removeCallbacks(gpsTimerThread);
        // release location listener
        if(mLocationManager !=null && mLocationListener != null){
            // Stops the location updates registered in updateGPSUI.
            mLocationManager.removeUpdates(mLocationListener);
        }
        super.onDestroy();
    }
	
	// create a different listener for gps signal
	// this collects latitude and longitude
	private class MyLocationListener implements LocationListener{
		/**
		 * Coordinates go into mSave at once. sendResult then keeps or resets them depending on the
		 * two checkboxes.
		 */
		public void onLocationChanged(Location loc){
			// got gps coordinates use them for Voice
			mLatitude = loc.getLatitude();
			mLongitude = loc.getLongitude();
			// update UI to show Location is available
			mProgLocation.setVisibility(View.GONE);
			mTextLocation.setVisibility(View.GONE);
			mShowLocation.setVisibility(View.VISIBLE);
			// Checking this box also checks the public box through its change listener.
			mShowLocation.setChecked(true);
			mLocationPanel.setVisibility(View.VISIBLE);
			
			// add location info to save
			mSave.setLatitude(mLatitude);
			mSave.setLongitude(mLongitude);
			
			// if google map services available, then show open map button
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
			// The map button is shown only when Google Play services reports SUCCESS.
			if(status == ConnectionResult.SUCCESS){
				if(mButtonShowMap != null){
					mButtonShowMap.setVisibility(View.VISIBLE);
				}
			}
		}
		// ignore these
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	}

	
	// validate user entered text string
	private String validateText(String text){
		// Keeps letters, digits, whitespace and : ' ! ? , . only. Runs of two or more whitespace
		// characters become one space, then the ends are trimmed, e.g. "  Hi,  you# " becomes "Hi,
		// you".
		String re = "[^a-zA-Z0-9\\s:\'!?,.]";
		return text.replaceAll(re, "").replaceAll("\\s{2,}", " ").trim();
	}
	
	// send data back to calling fragment
	private void sendResult(int resultCode) {
		// With no target fragment, nothing is sent and mSave is left unchanged.
		if (getTargetFragment() == null)
			return;
		
		// set latest values in save item
		mSave.setTitle(validateText(mTitleText.getText().toString()));
		mSave.setAuthor(validateText(mAuthorText.getText().toString()));
		mSave.setComments(validateText(mCommentText.getText().toString()));
		mSave.setIsPublic(mPublicCheck.isChecked());
		mSave.setShowIcon(mIconCheck.isChecked());
		
		// keep location info only if user wants to show it on a public voice,
		// otherwise clear it
		if(mShowLocation.isChecked() && mPublicCheck.isChecked()){
			mSave.setLatitude(mLatitude);
			mSave.setLongitude(mLongitude);
		}
		else{
			mSave.setLatitude(-99999);
			mSave.setLongitude(-99999);
		}

		Intent i = new Intent();
		i.putExtra(EXTRA_SAVE_TAG, mSave);
		
		// pass results to callers activity context
		getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
	}
}
