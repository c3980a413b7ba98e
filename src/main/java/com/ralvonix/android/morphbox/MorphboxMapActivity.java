/*
 * Opens the map screen for one recording, which arrives in the intent extras under
 * EXTRA_RECORD_INFO.
 */
package com.ralvonix.android.morphbox;

import android.support.v4.app.Fragment;

public class MorphboxMapActivity extends SingleFragmentActivity {
	public static final String EXTRA_RECORD_INFO = "com.ralvonix.android.morphbox.record_info";

	@Override
	protected Fragment createFragment() {
		// The SaveItem is passed on as read from the extras, even if it is null.
		SaveItem recording = (SaveItem) getIntent().getSerializableExtra(EXTRA_RECORD_INFO);
		return MorphboxMapFragment.newInstance(recording);
	}

}
