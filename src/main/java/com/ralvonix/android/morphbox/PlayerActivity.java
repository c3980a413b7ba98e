/*
 * Hosts a new PlayerFragment as this activity's single fragment.
 */
package com.ralvonix.android.morphbox;

import android.support.v4.app.Fragment;

/**
 * Activity hosting player view.
 */
public class PlayerActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new PlayerFragment();
    }

}
