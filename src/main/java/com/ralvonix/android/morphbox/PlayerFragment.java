/*
 * Plays one saved recording streamed over the network and offers share, download, map and
 * delete-link actions on it. onCreateView reads a SaveItem from the hosting activity's intent,
 * fills in its details, shows only the buttons that the installed apps and the item's data
 * support, then calls startPlayback. startPlayback builds a MediaPlayer that prepares
 * asynchronously. onPrepared starts it and posts a Handler runnable that refreshes the seek bar
 * and time every 250 ms while mUpdateProgress is true. stopPlayback releases the player and
 * cancels the runnable; completion, onDestroy and up navigation call it. The Facebook
 * UiLifecycleHelper is forwarded each lifecycle callback and every activity result that the
 * delete-link request does not claim.
 */
package com.ralvonix.android.morphbox;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class PlayerFragment extends Fragment {

	/**
	 * Intent extra key under which the calling activity passes the Serializable SaveItem;
	 * onCreateView reads it from the activity's own intent, not from fragment arguments.
	 */
	public static final String PLAYBACK_KEY = "com.ralvonix.morphbox.playback";

	/**
	 * Stays null when the intent lacks the extra; then no details are filled, no playback starts,
	 * and onCreateOptionsMenu hides the links and map items.
	 */
	private SaveItem mPlayerData = null;

	private ImageButton mPlayButton;
	private MediaPlayer mPlayer = null;
	/**
	 * Set true at the start of startPlayback, before the stream is prepared, so the play button
	 * routes to pausePlayback from then on; only stopPlayback clears it.
	 */
	private boolean mIsPlaying = false;
	/**
	 * Toggled only by pausePlayback, where it picks between pause and resume.
	 */
	private boolean mIsPaused = false;

	private SeekBar mSeekBarPlay;
	private TextView mTextPlayerTime;
	private TextView mTextPlayerDuration;

	private Handler timeHandler = new Handler();
	/**
	 * True only from onPrepared until stopPlayback; it gates user seeks, pause toggling and the
	 * runnable's rescheduling, so none of them touch a player that is still preparing or already
	 * released.
	 */
	private boolean mUpdateProgress = false;

	private ImageButton mBtnDownload;
	private ImageButton mBtnShare;
	private ImageButton mBtnTwitter;
	private ImageButton mBtnFacebook;
	private ImageButton mBtnMap;
	private ImageButton mBtnPlayerLinks;

	/**
	 * Created in onCreateView, so the lifecycle overrides that forward to it rely on the view
	 * having been created first.
	 */
	private UiLifecycleHelper mUiHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the player menu never appears.
		setHasOptionsMenu(true);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.player_fragment, parent, false);

		// getActionBar exists from Honeycomb on; the up arrow is enabled only when the manifest
		// declares a parent activity, the same check used for up navigation in
		// onOptionsItemSelected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (NavUtils.getParentActivityName(getActivity()) != null) {
				getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		mPlayButton = (ImageButton) v.findViewById(R.id.btnPlay);
		mPlayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While mIsPlaying is false (never started, or stopped after completion), a tap
				// builds a fresh player; otherwise it toggles pause.
				if (mIsPlaying == true) {
					pausePlayback();
				} else {
					startPlayback();
				}
			}
		});

		mSeekBarPlay = (SeekBar) v.findViewById(R.id.seekBarPlay);
		mSeekBarPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags during playback seek, once the stream is prepared (onPrepared
				// seeks to a bar moved before); the runnable's own setProgress calls have fromUser
				// false and are ignored.
				if (mIsPlaying == true) {
					if ((mPlayer != null) && (fromUser) && mUpdateProgress) {
						mPlayer.seekTo(progress);
					}
				}
			}
		});
		mTextPlayerTime = (TextView) v.findViewById(R.id.textPlayerTime);
		mTextPlayerDuration = (TextView) v.findViewById(R.id.textPlayerDuration);

		// The helper gets fbStatusCallback and the saved state, so Facebook session changes are
		// reported through onSessionStateChange.
		mUiHelper = new UiLifecycleHelper(getActivity(), fbStatusCallback);
		mUiHelper.onCreate(savedInstanceState);

		Intent intent = getActivity().getIntent();
		mPlayerData = (SaveItem) intent.getSerializableExtra(PLAYBACK_KEY);

		if (mPlayerData != null) {
			TextView txtPlayer = (TextView) v.findViewById(R.id.txtPlayerTitle);
			txtPlayer.setText(mPlayerData.getTitle());

			TextView txtAuthor = (TextView) v.findViewById(R.id.txtPlayerAuthor);
			String author = mPlayerData.getAuthor();
			// An empty author is shown as the localized Anonymous string, so the line reads "by"
			// followed by that word.
			if ("".equals(author)) {
				author = getString(R.string.Anonymous);
			}
			txtAuthor.setText(getString(R.string.by) + " " + author);

			// Uses the user's locale date pattern from the system settings, so the same date can
			// show as day/month or month/day.
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
			String localString = dateFormat.format(mPlayerData.getDate());
			TextView txtPlayerDate = (TextView) v.findViewById(R.id.txtPlayerDate);
			txtPlayerDate.setText(localString);

			TextView txtPlayerComments = (TextView) v.findViewById(R.id.txtPlayerComments);
			txtPlayerComments.setText(mPlayerData.getComments());

			ImageBackView imgPlayerVoiceHolder = (ImageBackView) v.findViewById(R.id.imgPlayerVoiceHolder);
			if (mPlayerData.getShowIcon() == true) {
				imgPlayerVoiceHolder.setVisibility(View.VISIBLE);

				ImageView imgPlayerVoice = (ImageView) v.findViewById(R.id.imagePlayerVoice);
				// Only voice types 0, 1, 7, 12, 19 and 22 have a drawable; any other value leaves
				// imageRes at 0, which names no drawable, so the holder shows no picture.
				int imageRes = 0;
				switch (mPlayerData.getVoiceType()) {
				case 0:
					imageRes = R.drawable.voice_0;
					break;
				case 1:
					imageRes = R.drawable.voice_1;
					break;
				case 7:
					imageRes = R.drawable.voice_7;
					break;
				case 12:
					imageRes = R.drawable.voice_12;
					break;
				case 19:
					imageRes = R.drawable.voice_19;
					break;
				case 22:
					imageRes = R.drawable.voice_22;
					break;
				default:
					break;
				}
				imgPlayerVoice.setImageResource(imageRes);
			} else {
				imgPlayerVoiceHolder.setVisibility(View.GONE);
			}

			double lat = mPlayerData.getLatitude();
			double lon = mPlayerData.getLongitude();

			mBtnPlayerLinks = (ImageButton) v.findViewById(R.id.btnPlayerLinks);
			// The links button appears only for a non-null, non-empty delete link; otherwise it is
			// removed from the layout.
			if ((mPlayerData.getDeleteLink() != null) && (mPlayerData.getDeleteLink().length() > 0)) {
				mBtnPlayerLinks.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showLinks();
					}
				});
				mBtnPlayerLinks.setVisibility(View.VISIBLE);
			} else {
				mBtnPlayerLinks.setVisibility(View.GONE);
			}

			mBtnDownload = (ImageButton) v.findViewById(R.id.btnPlayerDownload);
			mBtnDownload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					downloadRingtone();
				}
			});

			mBtnFacebook = (ImageButton) v.findViewById(R.id.btnPlayerFacebook);
			// The Facebook and Twitter buttons are wired only when that app's package is
			// installed; otherwise they are removed from the layout rather than left inert.
			if (isAppInstalled("com.facebook.katana")) {
				mBtnFacebook.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						shareOnFacebook();
					}
				});
			} else {
				mBtnFacebook.setVisibility(View.GONE);
			}

			mBtnTwitter = (ImageButton) v.findViewById(R.id.btnPlayerTwitter);
			if (isAppInstalled("com.twitter.android")) {
				mBtnTwitter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						shareTwitter();
					}
				});
			} else {
				mBtnTwitter.setVisibility(View.GONE);
			}

			mBtnShare = (ImageButton) v.findViewById(R.id.btnPlayerShare);
			mBtnShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					shareGeneric();
				}
			});

			mBtnMap = (ImageButton) v.findViewById(R.id.btnPlayerMap);
			// Hidden by default; it appears only when Play services report SUCCESS, neither
			// coordinate is below -180, and neither is exactly 0. For example, (48.1, 0) keeps it
			// hidden.
			mBtnMap.setVisibility(View.GONE);

			// Check that Google Play services is available
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
			// If Google Play services is available
			if ((status == ConnectionResult.SUCCESS) && (lat >= -180) && (lon >= -180) && (lat != 0) && (lon != 0)) {
				mBtnMap.setVisibility(View.VISIBLE);
				mBtnMap.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showMap();
					}
				});
			}

			// Playback begins as soon as the view is built, but only when a recording was passed
			// in.
			startPlayback();

		}

		return v;
	}
	
    /**
     * Returns false when there is no active network (getActiveNetworkInfo gives null) or it is not
     * connected; startPlayback closes the activity in that case.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

	@Override
	public void onDestroy() {
		// Releases the player and removes any queued runnable, so the runnable can't call into a
		// released player after the fragment is gone.
		stopPlayback();
		mUiHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		mUiHelper.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		mUiHelper.onResume();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    
	    // Persists the PlaybackManager's state on every pause; if get returns null, the save is
	    // skipped.
	    PlaybackManager pm = PlaybackManager.get(getActivity().getApplicationContext());
	    if (pm != null) {
	    	pm.save();
	    }
	    
	    mUiHelper.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.player_menu, menu);

		// The menu item is hidden only when there is no recording or its delete link is null; the
		// links button above also hides for an empty link.
		if ((mPlayerData == null) || (mPlayerData.getDeleteLink() == null)) {
			MenuItem item = menu.findItem(R.id.menu_links_player);
			item.setVisible(false);
		}

		if (!isAppInstalled("com.facebook.katana")) {
			MenuItem item = menu.findItem(R.id.menu_facebook_player);
			item.setVisible(false);
		}

		if (!isAppInstalled("com.twitter.android")) {
			MenuItem item = menu.findItem(R.id.menu_twitter_player);
			item.setVisible(false);
		}

		// The map item is hidden when Play services are unavailable, no recording is present,
		// either coordinate is below -180, or both are exactly 0; for example, (0, 10) keeps it
		// visible.
		MenuItem itemMap = menu.findItem(R.id.menu_map_player);
		// Check that Google Play services is available
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
		// If Google Play services is available
		if (status == ConnectionResult.SUCCESS) {
			// Check if location present
			if ((mPlayerData == null) || (mPlayerData.getLatitude() < -180) || (mPlayerData.getLongitude() < -180) || ((mPlayerData.getLatitude() == 0) && (mPlayerData.getLongitude() == 0))) {
				itemMap.setVisible(false);
			}
		} else {
			itemMap.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Stops playback before navigating up; the close item instead finishes the activity
			// and relies on onDestroy to stop it.
			stopPlayback();
			if (NavUtils.getParentActivityName(getActivity()) != null) {
				NavUtils.navigateUpFromSameTask(getActivity());
			}
			retVal = true;
			break;

		case R.id.menu_close_player:
			getActivity().finish();
			retVal = true;
			break;

		case R.id.menu_share_player:
			shareGeneric();
			retVal = true;
			break;

		case R.id.menu_facebook_player:
			shareOnFacebook();
			retVal = true;
			break;

		case R.id.menu_twitter_player:
			shareTwitter();
			retVal = true;
			break;

		case R.id.menu_map_player:
			showMap();
			retVal = true;
			break;

		case R.id.menu_links_player:
			showLinks();
			retVal = true;
			break;

		default:
			// Unknown items go to the superclass, whose result is returned unchanged.
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}

	/**
	 * Dereferences mPlayerData, so it must be non-null. With no connection, it shows a toast, sets
	 * RESULT_CANCELED and finishes the activity instead of playing.
	 */
	private void startPlayback() {
	    if (isNetworkAvailable() == true) {
		
			// Set before the asynchronous prepare, so a second tap during preparation reaches
			// pausePlayback, which ignores it, rather than building a second player.
			mIsPlaying = true;
			mPlayButton.setImageResource(R.drawable.pause);
	
			if (!"".equals(mPlayerData.getLiveUrl())) {
				mPlayer = new MediaPlayer();
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						stopPlayback();
					}
				});
				// A recording that can't be opened or prepared is removed and the player closes.
				final MediaPlayer.OnErrorListener unplayable = new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Toast.makeText(getActivity(), getString(R.string.InvalidRecording),
								Toast.LENGTH_SHORT).show();
						// Releases and clears the player, then drops the item from PlaybackManager
						// and saves only if something was removed. RESULT_FIRST_USER tells the
						// caller the item is gone. Returning true marks the error handled, so
						// MediaPlayer does not also call the completion listener.
						mPlayer.release();
						mPlayer = null;

						PlaybackManager pm = PlaybackManager.get(getActivity().getApplicationContext());
						if (pm != null) {
							boolean didRemove = pm.removeItem(mPlayerData.getId());
							if (didRemove) {
								pm.save();
							}
						}
						getActivity().setResult(Activity.RESULT_FIRST_USER);
						getActivity().finish();
						return true;
					}
				};
				mPlayer.setOnErrorListener(unplayable);
				// prepareAsync() returns at once, so a slow stream does not hold up the UI thread;
				// playback starts here once the stream is ready.
				mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Later errors only stop playback, through the completion listener.
						mp.setOnErrorListener(null);

						// The bar may already hold a position; for example, a bar left at 45000
						// makes the player seek to 45000 ms, while a bar at 0 starts from the
						// beginning.
						int curPos = mSeekBarPlay.getProgress();
						int duration = mPlayer.getDuration();
						if ((curPos == 0) || (curPos == duration)) {
							mSeekBarPlay.setProgress(curPos);
						} else {
							mPlayer.seekTo(mSeekBarPlay.getProgress());
						}

						// The max is the duration in milliseconds, so progress values are
						// milliseconds, the same unit as seekTo and getCurrentPosition.
						mSeekBarPlay.setMax(duration);
						mTextPlayerTime.setText(getNiceTimeString(curPos, false));
						mTextPlayerDuration.setText(getNiceTimeString(duration, false));
						mPlayer.start();
						mUpdateProgress = true;
						// The first refresh runs at once; after that, the runnable reposts itself
						// every 250 ms.
						timeHandler.postDelayed(mUpdatePlayerRunnable, 0);
					}
				});
		
				try {
					// The stored live URL is turned into its MP3 form before use. An IOException
					// from setDataSource is passed to the same error handler, so an unopenable
					// source is treated like a failed prepare.
					String playURL = MorphboxMainFragment.getLiveURLByType(mPlayerData.getLiveUrl(), MorphFileType.MP3);
					mPlayer.setDataSource(playURL);
					mPlayer.prepareAsync();
				} catch (IOException e) {
					unplayable.onError(mPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
				}
			}
	    } else {
			Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_SHORT).show();
		    getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
	    }
	}

	/**
	 * Does nothing when no player exists or it is still preparing; otherwise it alternates between
	 * pause and start.
	 */
	private void pausePlayback() {
		if ((mPlayer != null) && mUpdateProgress) {
			if (mIsPaused == false) {
				mPlayer.pause();
				mPlayButton.setImageResource(R.drawable.play);
				mIsPaused = true;
			} else {
				mPlayer.start();
				mPlayButton.setImageResource(R.drawable.pause);
				mIsPaused = false;
			}
		}
	}

	private void stopPlayback() {
		// Cleared first, so a runnable that is already running does not repost itself;
		// removeCallbacks at the end drops one that is still queued. Both are needed because the
		// runnable dereferences mPlayer, which is nulled here.
		mUpdateProgress = false;
		mPlayButton.setImageResource(R.drawable.play);
		mSeekBarPlay.setProgress(0);
		mTextPlayerTime.setText(getNiceTimeString(0, false));

		// It can also be called with no player; the UI is reset either way.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}

		mIsPlaying = false;
		timeHandler.removeCallbacks(mUpdatePlayerRunnable);
	}

	/**
	 * Splits milliseconds into minutes, seconds and, optionally, tenths. For example, 125430 ms
	 * gives 2 min, 5430 left, then 5 s, 430 left, so "2:05", or "2:05:4" with tenths. Minutes
	 * don't roll into hours: 3725000 ms gives "62:05".
	 */
	private String getNiceTimeString(long timeInMilliseconds, boolean includeTenths) {
		long millis = timeInMilliseconds;
		int mins = (int) (millis / (1000 * 60));
		millis = millis - mins * 60 * 1000;
		int secs = (int) (millis / 1000);
		millis = millis - secs * 1000;

		String s = null;
		if (includeTenths) {
			int tenths = (int) (millis / 100);
			s = mins + ":" + String.format("%02d", secs) + ":" + tenths;
		} else {
			s = mins + ":" + String.format("%02d", secs);
		}

		return s;
	}

	private Runnable mUpdatePlayerRunnable = new Runnable() {
		public void run() {
			// Runs on the fragment's Handler; the position is clamped to the duration so the bar
			// never goes past the max set in onPrepared.
			int curPos = mPlayer.getCurrentPosition();
			int duration = mPlayer.getDuration();
			if (curPos > duration) {
				curPos = duration;
			}

			mSeekBarPlay.setProgress(curPos);
			mTextPlayerTime.setText(getNiceTimeString(curPos, false));
			if (mUpdateProgress == true) {
				timeHandler.postDelayed(mUpdatePlayerRunnable, 250);
			}
		}
	};

	/**
	 * Does nothing without a recording; the dialog reports back through onActivityResult because
	 * this fragment is set as its target.
	 */
	private void showLinks() {
		if (mPlayerData != null) {
			FragmentManager fm = getActivity().getSupportFragmentManager();

			LinksDialog dialog = LinksDialog.newInstance(mPlayerData);
			// onActivityResult treats an OK answer to this request as a confirmed deletion.
			dialog.setTargetFragment(PlayerFragment.this, MorphboxMainFragment.REQUEST_DELETE_LINK);
			dialog.show(fm, MorphboxMainFragment.DIALOG_LINKS);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Set true only after a confirmed delete-link result, so the Facebook helper doesn't also
		// receive it.
		Boolean handled = false;

		// Only RESULT_OK with REQUEST_DELETE_LINK is handled here; every other result goes to the
		// Facebook lifecycle helper.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case MorphboxMainFragment.REQUEST_DELETE_LINK:
				// After the delete, the item is dropped from PlaybackManager and saved only if it
				// was present; RESULT_FIRST_USER then tells the caller that the recording is gone.
				MorphboxMainFragment.deleteRecording(mPlayerData, true);

				if (mPlayerData != null) {
					PlaybackManager pm = PlaybackManager.get(getActivity().getApplicationContext());
					if (pm != null) {
						boolean didRemove = pm.removeItem(mPlayerData.getId());
						if (didRemove) {
							pm.save();
						}
					}

					getActivity().setResult(Activity.RESULT_FIRST_USER);
					getActivity().finish();
				}

				handled = true;
				break;
			}
		}

		if (!handled) {
			mUiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {

				@Override
				public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
					Log.e("Activity", String.format("Error: %s", error.toString()));
				}

				@Override
				public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
					Log.i("Activity", "Success!");
				}
			});
		}
	}

	/**
	 * Both branches are empty, so session changes have no effect in this fragment.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
		} else if (state.isClosed()) {
		}
	}

	private Session.StatusCallback fbStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which
	 * becomes false.
	 */
	private boolean isAppInstalled(String packageName) {
		PackageManager pm = getActivity().getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Uses the native share dialog when the installed Facebook app can present it, with the
	 * pending call tracked by mUiHelper so its result comes back through onActivityResult;
	 * otherwise it falls back to the web feed dialog.
	 */
	private void shareOnFacebook() {
		if (mPlayerData != null) {
			if (FacebookDialog.canPresentShareDialog(getActivity().getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity()).setLink(mPlayerData.getPlayLink()).setName(mPlayerData.getTitle()).setDescription(mPlayerData.getComments()).build();
				mUiHelper.trackPendingDialogCall(shareDialog.present());
			} else {
				publishFeedDialog();
			}
		}
	}

	/**
	 * Reads mPlayerData without a null check, so the caller must ensure a recording exists. The
	 * play link is sent as both the description and the link.
	 */
	private void publishFeedDialog() {
		Bundle params = new Bundle();
		params.putString("name", mPlayerData.getTitle());
		params.putString("caption", mPlayerData.getComments());
		params.putString("description", mPlayerData.getPlayLink());
		params.putString("link", mPlayerData.getPlayLink());

		// The listener tells a post apart from a cancel by whether post_id is present; both an
		// explicit cancel and the close button produce the same toast.
		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(getActivity(), Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
					// When the story is posted, echo the success and the post
					// Id.
					final String postId = values.getString("post_id");
					if (postId != null) {
						Toast.makeText(getActivity(), "Posted story, id: " + postId, Toast.LENGTH_SHORT).show();
					} else {
						// User clicked the Cancel button
						Toast.makeText(getActivity().getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
					}
				} else if (error instanceof FacebookOperationCanceledException) {
					// User clicked the "x" button
					Toast.makeText(getActivity().getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
				} else {
					// Generic, ex: network error
					Toast.makeText(getActivity().getApplicationContext(), "Error posting story", Toast.LENGTH_SHORT).show();
				}
			}

		}).build();
		feedDialog.show();
	}

	// Share to twitter
	private void shareTwitter() {
		try {
			if (mPlayerData != null) {
				// Builds a hashtag from the title with spaces removed and lowercased in Locale.US,
				// so device locale rules don't change the case mapping; for example, "My Song"
				// becomes "#mysong".
				String twitterText = "#" + mPlayerData.getTitle();
				twitterText = twitterText.replace(" ", "");
				twitterText = twitterText.toLowerCase(Locale.US);

				Intent tweetIntent = new Intent(Intent.ACTION_SEND);
				tweetIntent.putExtra(Intent.EXTRA_TEXT, twitterText + " " + mPlayerData.getPlayLink());
				tweetIntent.setType("text/plain");

				PackageManager packManager = getActivity().getPackageManager();
				// Pins the intent to the first ACTION_SEND activity whose package starts with
				// com.twitter.android, so no chooser appears; if none matches, it shows a toast
				// and sends nothing.
				List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

				boolean resolved = false;
				for (ResolveInfo resolveInfo : resolvedInfoList) {
					if (resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")) {
						tweetIntent.setClassName(
								resolveInfo.activityInfo.packageName,
								resolveInfo.activityInfo.name);
						resolved = true;
						break;
					}
				}
				
				if (resolved == true) {
					startActivity(tweetIntent);
				} else {
					Toast.makeText(getActivity(), "Twitter app isn't found", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (ActivityNotFoundException e) {
			Log.i("PlayerFragment", "no twitter native", e);
		}
	}

	// generic share dialog (email, messaging)
	private void shareGeneric() {
		// Offers every text/plain ACTION_SEND target through a chooser, with the play link as the
		// text and the title as the subject.
		if (mPlayerData != null) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, mPlayerData.getPlayLink());
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mPlayerData.getTitle());
			startActivity(Intent.createChooser(intent, "Share"));
		}
	}

	private void showMap() {
		Intent i = new Intent(getActivity(), MorphboxMapActivity.class);
		// The whole SaveItem goes to the map activity as one Serializable extra.
		i.putExtra(MorphboxMapActivity.EXTRA_RECORD_INFO, mPlayerData);
		startActivity(i);
	}

	private void downloadRingtone() {
		// When the file already exists, the user must confirm overwriting it; Cancel does nothing.
		final boolean alreadyExists = DownloadProgressDialog.doesFileAlreadyExist(mPlayerData);
		
		if (alreadyExists == true) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(String.format(getString(R.string.ringtone_overwrite_prompt), mPlayerData.getTitle()))
					.setNegativeButton(getString(android.R.string.cancel), null)
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							doDownloadRingtone();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			doDownloadRingtone();
		}
	}

	private void doDownloadRingtone() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		DownloadProgressDialog.newInstance(mPlayerData).show(fm, MorphboxMainFragment.DIALOG_PROGRESS);

		// The download count is incremented unconditionally right after the dialog is shown, not
		// when the dialog finishes.
		MorphboxMainFragment.addRingtoneDownloadCount(mPlayerData.getId());
	}
}
