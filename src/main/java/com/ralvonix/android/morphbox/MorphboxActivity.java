/*
 * Hosts the main fragment and passes it the URL from the launching intent's data. Activity results
 * and later intents are forwarded to that fragment, so it must have been created before either
 * arrives.
 */
package com.ralvonix.android.morphbox;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class MorphboxActivity extends SingleFragmentActivity {

	private MorphboxMainFragment mMainFragment;

	@Override
	public Fragment createFragment() {
		// The empty string stands for no URL when the intent carries no data.
		String launchUrl = "";

		// Launch URL from the intent's data, if any
		final Intent intent = getIntent();
		
		if ((intent != null) && (intent.getDataString() != null)) {
			launchUrl = intent.getDataString();
		}

		mMainFragment = new MorphboxMainFragment();
		mMainFragment.setLaunchURL(launchUrl);
		
		return mMainFragment;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the main fragment, whatever the request code.
		mMainFragment.onActivityResult(requestCode, resultCode, data);		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String launchUrl = "";

		// Launch URL from the intent's data, if any
		if ((intent != null) && (intent.getDataString() != null)) {
			launchUrl = intent.getDataString();
		}		

		// When the intent has no data, launchUrl still refers to the interned literal. This
		// reference comparison therefore skips the call in that case.
		if (mMainFragment != null && launchUrl != "") {
			mMainFragment.launchPlayerFromExternalUrl(launchUrl);
		}
	}
}
