/*
 * Serializable state of the main screen: the job's status and ID, the playback URL, and flags for
 * recording, playing, paused playback and uploading. The connection ID starts as the hash of a
 * random UUID string, and scrambleID replaces it the same way.
 */
package com.ralvonix.android.morphbox;

import java.io.Serializable;
import java.util.UUID;

public class MainState implements Serializable
{
	/**
	 * A fixed serial version keeps saved instances readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 5353535353L;
    
    private JobStatus mJobStatus = JobStatus.JobStatus_NotActive;
    /**
     * The hash of a random UUID string fits in an int and can be negative. It varies between
     * instances, but distinct values are not guaranteed.
     */
    private int mConnectionID = UUID.randomUUID().toString().hashCode();
    private boolean mRecording = false;
    private boolean mPlaying = false;
    private boolean mPausedPlay = false;
    private boolean mUploading = false;
    private String mPlaybackURL = "";
    private int mJobID = 0;    

    public MainState()
    {

    }
    
	public JobStatus getJobStatus() {
		return mJobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.mJobStatus = jobStatus;
	}

	public int getConnectionID() {
		return mConnectionID;
	}

	public void setConnectionID(int connectionID) {
		this.mConnectionID = connectionID;
	}

	public boolean isRecording() {
		return mRecording;
	}

	public void setRecording(boolean recording) {
		this.mRecording = recording;
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public void setPlaying(boolean playing) {
		this.mPlaying = playing;
	}
	
	public boolean isPausedPlay() {
		return mPausedPlay;
	}
	
	public void setPausedPlay(boolean pausedPlay) {
		this.mPausedPlay = pausedPlay;
	}

	public boolean isUploading() {
		return mUploading;
	}

	public void setUploading(boolean uploading) {
		this.mUploading = uploading;
	}

	public String getPlaybackURL() {
		return mPlaybackURL;
	}

	public void setPlaybackURL(String playbackURL) {
		this.mPlaybackURL = playbackURL;
	}

	public int getJobID() {
		return mJobID;
	}

	public void setJobID(int jobID) {
		this.mJobID = jobID;
	}
	
	public void scrambleID()
	{
		mConnectionID = UUID.randomUUID().toString().hashCode();
	}
}
