/*
 * Checks the first-run terms dialog: accepting stores a flag and reports one install to the test
 * server, and declining finishes the activity. Once the terms have been accepted, they appear only
 * from the menu, with a single OK button.
 */
package com.ralvonix.android.morphbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartAndTermsTest extends AppTestSupport {

    @Test
    public void firstRunAcceptStoresItAndReportsTheInstall() throws Exception {
        // The install count is read first so the later check is relative to it.
        int installs = server().getInstallCount();
        MorphboxActivity activity = startMain(null);
        View main = activity.findViewById(R.id.panelMain);
        assertEquals(View.VISIBLE, main.getVisibility());

        AlertDialog terms = latestAlert();
        assertTrue(terms.isShowing());
        press(terms, DialogInterface.BUTTON_POSITIVE);

        // Acceptance is stored as firstRunDone in the morphbox_first_run preferences.
        assertTrue(activity.getSharedPreferences("morphbox_first_run", Context.MODE_PRIVATE).getBoolean("firstRunDone", false));
        waitFor("the install report", () -> server().getInstallCount() == installs + 1);
    }

    @Test
    public void firstRunDeclineClosesTheApp() {
        MorphboxActivity activity = startMain(null);
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterRunsSkipTheTermsAndTheMenuShowsThemWithOkOnly() {
        termsAccepted();
        MorphboxActivity activity = startMain(null);
        // With the terms already accepted, no dialog of any kind appears at start.
        assertEquals(null, ShadowDialog.getLatestDialog());

        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.menu_item_tos);
        AlertDialog terms = latestAlert();
        assertEquals(View.GONE, terms.findViewById(R.id.txtTOSConfirm).getVisibility());
        // The copy opened from the menu hides the confirm text and has no visible negative button.
        assertFalse(terms.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(android.R.string.ok), terms.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
