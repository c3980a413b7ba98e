/*
 * Tests of the map screen, reaching its GoogleMap through mapOf, which takes the
 * SupportMapFragment in fragmentContainer. Opened from the player with a recording, the screen
 * shows one marker titled and placed at the recording's coordinates, with the camera centred there
 * at zoom 15. Its menu switches between satellite and hybrid, keeping one checked, and closes the
 * screen. A recording with no location, on a device with no fix, is shown at 0,0 and still has one
 * marker after re-creation.
 */
package com.ralvonix.android.morphbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestSupport {

    static GoogleMap mapOf(MorphboxMapActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).getMap();
    }

    @Test
    public void thePlayerOpensTheMapWithTheMarkerAndTheMenuSwitchesTypes() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Registers the Play services package before the player is built; with it present the test
        // expects the player's map button to be visible.
        shadowOf(context().getPackageManager()).installPackage(playServices);
        PlayerActivity player = PlayerTest.play(PlayerTest.recording());
        assertEquals(View.VISIBLE, player.findViewById(R.id.btnPlayerMap).getVisibility());
        player.findViewById(R.id.btnPlayerMap).performClick();
        // The click only records the intent; the map activity is then built from that intent by
        // hand.
        Intent open = shadowOf(player).getNextStartedActivity();

        MorphboxMapActivity activity = Robolectric.buildActivity(MorphboxMapActivity.class, open).setup().get();

        GoogleMap map = mapOf(activity);
        Marker marker = map.getMarkers().get(0);
        assertEquals("Space Talk", marker.getTitle());
        assertEquals(51.5, marker.getPosition().latitude, 0);
        // Coordinates come from PlayerTest.recording, 51.5 and -0.12, compared with zero
        // tolerance.
        assertEquals(-0.12, marker.getPosition().longitude, 0);
        assertEquals(15, map.getCameraPosition().zoom, 0);
        assertEquals(51.5, map.getCameraPosition().target.latitude, 0);

        shadowOf(activity).clickMenuItem(R.id.menu_satellite_map);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        shadowOf(activity).clickMenuItem(R.id.menu_hybrid_map);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Only the type picked last is checked: choosing hybrid leaves satellite unchecked.
        assertTrue(menu.findItem(R.id.menu_hybrid_map).isChecked());
        assertFalse(menu.findItem(R.id.menu_satellite_map).isChecked());
        shadowOf(activity).clickMenuItem(R.id.menu_close_map);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecordingWithoutALocationIsShownAtZeroWhenTheDeviceHasNoFix() {
        // A fresh SaveItem has no coordinates set by the test.
        Intent open = new Intent(context(), MorphboxMapActivity.class)
                .putExtra(MorphboxMapActivity.EXTRA_RECORD_INFO, new SaveItem());
        ActivityController<MorphboxMapActivity> controller = Robolectric.buildActivity(MorphboxMapActivity.class, open).setup();
        // Runs any work posted during setup before the marker is read.
        shadowOf(Looper.getMainLooper()).idle();

        Marker marker = mapOf(controller.get()).getMarkers().get(0);
        assertEquals(0, marker.getPosition().latitude, 0);
        assertEquals(0, marker.getPosition().longitude, 0);

        // the device turns: the system rebuilds the map screen and its fragment
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // A count of 1, not 2, shows the rebuilt screen places the marker once even though its map
        // fragment is restored.
        assertEquals(1, mapOf(controller.get()).getMarkers().size());
    }
}
