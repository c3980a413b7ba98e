/*
 * Inflates the activity_fragment layout and fills its fragmentContainer with the fragment a
 * subclass builds in createFragment.
 */
package com.ralvonix.android.morphbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Hosts the one fragment that createFragment supplies in R.id.fragmentContainer, created once.
 */
public abstract class SingleFragmentActivity extends FragmentActivity {
	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		FragmentManager fm = getSupportFragmentManager();
		// Adds only when the container is empty, because after a re-creation the fragment manager
		// has already restored the fragment and adding again would stack a second one.
		if (fm.findFragmentById(R.id.fragmentContainer) == null) {
			fm.beginTransaction().add(R.id.fragmentContainer, createFragment()).commit();
		}
	}
}
