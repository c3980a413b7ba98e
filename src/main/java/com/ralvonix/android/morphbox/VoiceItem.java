package com.ralvonix.android.morphbox;

/**
 * A voice the user can pick: its shown name, the id the server knows it by, and its icon.
 */
public class VoiceItem {
	private String mName;
	private int mId;
	private int mResId;

	public VoiceItem(String name, int id, int resId) {
		mName = name;
		mId = id;
		mResId = resId;
	}

	public String getName() {
		return mName;
	}

	public int getId() {
		return mId;
	}

	public int getResId() {
		return mResId;
	}
}
