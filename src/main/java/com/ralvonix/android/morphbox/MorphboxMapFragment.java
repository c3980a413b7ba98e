/*
 * Shows a recording's location on a Google Map as a titled marker and lets the user switch the map
 * type from an options menu. onCreate reads the recording from the fragment arguments.
 * onCreateView fetches the map, polling every half second until it exists, and then setUpMap
 * places the marker and animates the camera to it. The menu kept by onCreateOptionsMenu is shared
 * with checkMenuItem, which keeps one type item checked, while onOptionsItemSelected applies the
 * chosen type or handles Up and Close.
 */
package com.ralvonix.android.morphbox;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Provides a Google Map fragment for displaying recording location
 */
public class MorphboxMapFragment extends SupportMapFragment {

    /**
     * Null until getMap returns a map; setUpMap and the type change in onOptionsItemSelected both
     * rely on it.
     */
    private GoogleMap mGoogleMap;
    private SaveItem mRecording;
    /**
     * Set in onCreateOptionsMenu; checkMenuItem reads it, so type items can only be checked once
     * the menu exists.
     */
    private Menu mMapMenu;

    /**
     * The recording travels in the arguments Bundle, so it comes back when the system rebuilds
     * the fragment. setUpMap reads it, so it must be non-null.
     */
    public static MorphboxMapFragment newInstance(SaveItem recording) {
        MorphboxMapFragment mapFragment = new MorphboxMapFragment();
        Bundle args = new Bundle();
        args.putSerializable(MorphboxMapActivity.EXTRA_RECORD_INFO, recording);
        mapFragment.setArguments(args);
        return mapFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRecording((SaveItem) getArguments().getSerializable(MorphboxMapActivity.EXTRA_RECORD_INFO));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, parent, savedInstanceState);

        // The map may not be available yet, so poll until it is
        mGoogleMap = getMap();
        if (mGoogleMap == null) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Loop until map is available
                    mGoogleMap = getMap();
                    if (mGoogleMap != null) {
                        setUpMap();
                        // Clears any other pending posts on this handler, so setUpMap runs once
                        // and the poll stops.
                        handler.removeCallbacksAndMessages(null);
                    } else {
                        // Reposts the same runnable, so the map is checked again every 500 ms
                        // until it appears.
                        handler.postDelayed(this, 500);
                    }
                };
            }, 500);
        } else {
            setUpMap();
        }

        return v;
    }


    private void setUpMap() {
        // Allow current location for marker placement if necessary
        mGoogleMap.setMyLocationEnabled(true);

        double lat = mRecording.getLatitude();
        double lng = mRecording.getLongitude();
        // Both coordinates below -180 lie outside any valid range, so the pair marks a recording
        // with no stored place; for example -200, -200 is replaced here.
        if (lat < -180.0 && lng < -180.0) {
            // Quick hack, use device location
            Location deviceLoc = mGoogleMap.getMyLocation();
            if (deviceLoc != null) {
                lat = deviceLoc.getLatitude();
                lng = deviceLoc.getLongitude();
            } else {
                // With no location fix yet, the marker falls back to 0, 0.
                lat = 0.0;
                lng = 0.0;
            }
        }

        LatLng recLoc = new LatLng(lat, lng);
        mGoogleMap.addMarker(new MarkerOptions()
                .position(recLoc)
                .title(mRecording.getTitle()));

        // Zoom 15 centres a close view on the marker, and animateCamera moves there from the map's
        // current view.
        CameraPosition camera = new CameraPosition.Builder()
                .target(recLoc)
                .zoom(15)
                .build();

        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.map_menu, menu);
        // Kept so checkMenuItem can find the four map type items later.
        mMapMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Because this starts from the current type, Up and Close re-apply the same type below.
        // While the map is still loading there is no type to set.
        int mapType = (mGoogleMap != null) ? mGoogleMap.getMapType() : GoogleMap.MAP_TYPE_NORMAL;
        int menuId = item.getItemId();
        boolean retVal;

        switch (menuId) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                if (NavUtils.getParentActivityName(getActivity()) != null) {
                    NavUtils.navigateUpFromSameTask(getActivity());
                }
                retVal = true;
                break;

            // Each type case updates the check marks and then picks the new type, which is applied
            // after the switch.
            case R.id.menu_normal_map:
                checkMenuItem(menuId);
                mapType = GoogleMap.MAP_TYPE_NORMAL;
                retVal = true;
                break;

            case R.id.menu_satellite_map:
                checkMenuItem(menuId);
                mapType = GoogleMap.MAP_TYPE_SATELLITE;
                retVal = true;
                break;

            case R.id.menu_terrain_map:
                checkMenuItem(menuId);
                mapType = GoogleMap.MAP_TYPE_TERRAIN;
                retVal = true;
                break;

            case R.id.menu_hybrid_map:
                checkMenuItem(menuId);
                mapType = GoogleMap.MAP_TYPE_HYBRID;
                retVal = true;
                break;

            case R.id.menu_close_map:
                // Close the window
                getActivity().finish();
                retVal = true;
                break;

            // Items not handled here go to the superclass and return at once, so the map type is
            // not touched.
            default:
                retVal = super.onOptionsItemSelected(item);
                return retVal;
        }

        if (mGoogleMap != null) {
            mGoogleMap.setMapType(mapType);
        }
        return retVal;
    }


    /**
     * Unchecks all four map type items and then checks the given id, so only one type shows as
     * checked. It needs mMapMenu from onCreateOptionsMenu, and an id that exists in map_menu.
     */
    private void checkMenuItem(int checkedMenuId) {
        MenuItem item = mMapMenu.findItem(R.id.menu_normal_map);
        item.setChecked(false);

        item = mMapMenu.findItem(R.id.menu_satellite_map);
        item.setChecked(false);

        item = mMapMenu.findItem(R.id.menu_terrain_map);
        item.setChecked(false);

        item = mMapMenu.findItem(R.id.menu_hybrid_map);
        item.setChecked(false);

        // Now show the item as checked
        item = mMapMenu.findItem(checkedMenuId);
        item.setChecked(true);
    }

    /**
     * Called from onCreate with the recording from the arguments; setUpMap reads it, so it must be
     * set before the map is ready.
     */
    protected void setRecording(SaveItem recording) {
        mRecording = recording;
    }

}
