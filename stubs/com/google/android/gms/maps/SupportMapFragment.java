/*
 * Stand-in for the Play services map fragment (the device's map renderer is not to be had here):
 * a support Fragment with a plain view whose getMap() gives the GoogleMap stand-in.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mMap = new GoogleMap(getActivity().getApplicationContext());
        return new FrameLayout(getActivity());
    }

    public final GoogleMap getMap() {
        return mMap;
    }
}
