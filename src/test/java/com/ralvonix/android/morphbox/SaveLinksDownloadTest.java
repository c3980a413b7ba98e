/*
 * Tests what follows a finished morph: saving under a title and author, copying and deleting
 * through the links dialog, deleting from the recordings list, and writing a ringtone to external
 * storage. morphAndSave leads into these states and returns only after the share panel shows.
 * Where it applies, each test checks the effect in three places: the screen, the app's
 * morphbox_recordings.json or PlaybackManager, and the test server's recordings and counters.
 */
package com.ralvonix.android.morphbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveLinksDownloadTest extends AppTestSupport {

    /** Records, morphs and saves under a title; returns the saved item. */
    static SaveItem morphAndSave(MorphboxActivity activity, String title) throws Exception {
        recordAndMorph(activity, 1000);
        click(activity.findViewById(android.R.id.content), R.id.btnSave);
        // latestAlert is read straight after the click, so it returns the save dialog that click
        // opened.
        AlertDialog save = latestAlert();
        ((EditText) save.findViewById(R.id.txtSaveTitle)).setText(title);
        ((EditText) save.findViewById(R.id.txtSaveAuthor)).setText("Ann");
        press(save, DialogInterface.BUTTON_POSITIVE);
        // Saving finishes asynchronously, so this polls for the share panel; reading the list any
        // earlier could find no item.
        waitFor("the share panel", () -> activity.findViewById(R.id.panelShare).getVisibility() == View.VISIBLE);
        // Returns the item at index 0 of the manager's list, taken here as the one just saved.
        return PlaybackManager.get(activity).getSaveItems().get(0);
    }

    @Test
    public void saveKeepsTheItemWithItsLinksAndShowsTheSharePanel() throws Exception {
        MorphboxActivity activity = startRecorder(300);

        SaveItem item = morphAndSave(activity, "Hi@@  there!");

        // The saved title drops the '@' characters and the double space, so "Hi@@  there!" becomes
        // "Hi there!".
        assertEquals("Hi there!", item.getTitle());
        assertTrue(item.getPlayLink(), item.getPlayLink().startsWith("http://voice-app.example/Player.aspx?"));
        assertTrue(item.getDeleteLink(), item.getDeleteLink().startsWith("http://voice-app.example/DeleteRecording.aspx?"));
        // The server must hold a recording under this play link.
        assertTrue(server().hasRecording(item.getPlayLink()));
        assertEquals(View.GONE, activity.findViewById(R.id.panelMain).getVisibility());
        // Reads the app's own store file to confirm that the play link and the author typed in the
        // dialog reached disk.
        File json = new File(activity.getFilesDir(), "morphbox_recordings.json");
        JSONArray stored = new JSONArray(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
        assertEquals(item.getPlayLink(), stored.getJSONObject(0).getString("playLink"));
        assertEquals("Ann", stored.getJSONObject(0).getString("author"));
    }

    @Test
    public void saveWithAnEmptyTitleIsRefusedAndClosingLeavesNoLocationWatch() throws Exception {
        MorphboxActivity activity = startRecorder(300);
        recordAndMorph(activity, 1000);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, no location fix can arrive while the dialog is open.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(activity.findViewById(android.R.id.content), R.id.btnSave);
        AlertDialog save = latestAlert();
        ((EditText) save.findViewById(R.id.txtSaveTitle)).setText("");

        // An empty title must leave the dialog open, warn with a toast and save nothing.
        press(save, DialogInterface.BUTTON_POSITIVE);

        assertTrue(save.isShowing());
        assertEquals(activity.getString(R.string.warn_missing_title), ShadowToast.getTextOfLatestToast());
        assertTrue(PlaybackManager.get(activity).getSaveItems().isEmpty());

        // the user opens the location settings, closes the dialog, then turns location on
        click(save.getWindow().getDecorView(), R.id.btnEnableGPS);
        // Closing with the negative button after opening location settings must also drop any
        // location request the dialog made.
        press(save, DialogInterface.BUTTON_NEGATIVE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The providers come back on and 3 s pass, so a listener left registered would still show
        // in the list below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void linksCopyThePlayLinkAndDeleteRemovesTheRecordingEverywhere() throws Exception {
        MorphboxActivity activity = startRecorder(300);
        SaveItem item = morphAndSave(activity, "Gone soon");

        click(activity.findViewById(android.R.id.content), R.id.btnLinks);
        AlertDialog links = latestAlert();
        assertEquals(item.getPlayLink(), ((EditText) links.findViewById(R.id.txtLinkPlayback)).getText().toString());
        links.findViewById(R.id.btnLinkCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the play link in the first item of the primary clip.
        assertEquals(item.getPlayLink(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        links.findViewById(R.id.btnLinkDelete).performClick();
        // The delete button opens a confirmation, and its positive button carries out the delete.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);

        // Each wait polls until its condition holds, because neither the server deletion nor the
        // return to the main panel finishes within the click.
        waitFor("the server to delete it", () -> !server().hasRecording(item.getPlayLink()));
        waitFor("the start screen", () -> activity.findViewById(R.id.panelMain).getVisibility() == View.VISIBLE);
        assertTrue(PlaybackManager.get(activity).getSaveItems().isEmpty());
    }

    @Test
    public void deleteInTheRecordingsListRemovesItHereAndOnTheServer() throws Exception {
        MorphboxActivity main = startRecorder(300);
        SaveItem item = morphAndSave(main, "Listed");
        // Opens the list screen directly, without going through the main menu.
        SaveListActivity activity = Robolectric.setupActivity(SaveListActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        // populateItems lays out the row views, which onRow needs for getChildAt.
        shadowOf(list).populateItems();
        ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

        fragment.onContextItemSelected(SaveListTest.onRow(R.id.menu_item_delete, list, 0));
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);

        waitFor("the server to delete it", () -> !server().hasRecording(item.getPlayLink()));
        // The item must be gone from the adapter and from PlaybackManager as well as from the
        // server.
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(PlaybackManager.get(activity).hasItem(item.getId()));
    }

    @Test
    public void downloadWritesTheRingtoneAsksBeforeOverwritingAndIsCounted() throws Exception {
        MorphboxActivity activity = startRecorder(300);
        SaveItem item = morphAndSave(activity, "Ring #1");
        // The file name drops the '#', so "Ring #1" is written as "Ring 1.ogg" under ringtones/.
        File ringtone = new File(Environment.getExternalStorageDirectory(), "ringtones/Ring 1.ogg");
        assertFalse(ringtone.exists());

        click(activity.findViewById(android.R.id.content), R.id.btnDownload);

        // A finished download shows a toast formatted with the title, and the wait compares
        // against that text.
        waitFor("the download", () -> String.format(activity.getString(R.string.ringtone_done), item.getTitle())
                .equals(ShadowToast.getTextOfLatestToast()));
        byte[] ogg = Files.readAllBytes(ringtone.toPath());
        // Ogg data begins with the capture pattern "OggS", so this checks that a real Ogg stream
        // was written.
        assertEquals("OggS", new String(ogg, 0, 4, StandardCharsets.US_ASCII));
        waitFor("the download count", () -> server().getDownloadCount(item.getId()) == 1);

        // A second download of the same title finds the existing file and asks before writing.
        click(activity.findViewById(android.R.id.content), R.id.btnDownload);
        AlertDialog overwrite = latestAlert();
        assertEquals(String.format(activity.getString(R.string.ringtone_overwrite_prompt), item.getTitle()),
                shadowOf(overwrite).getMessage().toString());
        // Showing the prompt does not count as a download: the server total stays at 1.
        assertEquals(1, server().getDownloadCount(item.getId()));
    }
}
