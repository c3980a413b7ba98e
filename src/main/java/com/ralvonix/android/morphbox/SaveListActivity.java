/*
 * Hosts a single SaveListFragment, created by the SingleFragmentActivity hook.
 */
package com.ralvonix.android.morphbox;

import android.support.v4.app.Fragment;

public class SaveListActivity extends SingleFragmentActivity {
	@Override
	protected Fragment createFragment() {
		return new SaveListFragment();
	}
}
