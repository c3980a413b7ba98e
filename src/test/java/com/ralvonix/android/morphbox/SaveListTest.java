/*
 * Writes recordings straight into morphbox_recordings.json, then checks how the recordings list
 * shows, sorts, opens and removes them. item and stored build that file. titles turns the adapter
 * order into one string such as "ABC", so a single assert checks a whole ordering. onRow builds
 * the context menu choice for a row and reads the list's child views, so populateItems must run
 * before it is used.
 */
package com.ralvonix.android.morphbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SaveListTest extends AppTestSupport {

    static SaveItem item(int id, String title, String author, long date, String deleteLink) {
        SaveItem si = new SaveItem();
        si.setId(id);
        si.setTitle(title);
        si.setAuthor(author);
        si.setDate(new Date(date));
        // The play link is built from the id, so items with different ids get different links.
        si.setPlayLink("http://voice-app.example/Player.aspx?id=" + id);
        si.setDeleteLink(deleteLink);
        return si;
    }

    /** morphbox_recordings.json as the app writes it. */
    static void stored(SaveItem... items) throws Exception {
        // Writes each item through its own toJSON and replaces the whole file, so the app starts
        // with exactly these items.
        JSONArray array = new JSONArray();
        for (SaveItem si : items) {
            array.put(si.toJSON());
        }
        Files.write(new File(context().getFilesDir(), "morphbox_recordings.json").toPath(),
                array.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String titles(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Appends titles in adapter order with no separator, so single-letter titles give strings
        // such as "CAB".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(((SaveItem) list.getAdapter().getItem(i)).getTitle());
        }
        return sb.toString();
    }

    /** The context menu item the user picks on a row. */
    static RoboMenuItem onRow(int id, ListView list, int position) {
        // Overrides getMenuInfo so the fragment can tell which row the menu was opened on.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Position and id are both set to the position, and getChildAt returns null for a
                // row that was never laid out.
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position);
            }
        };
    }

    @Test
    public void rowsSortByEachKeyBothWaysAndOpenThePlayer() throws Exception {
        // Only item 3 has a delete link; the authors are Zed, empty and Amy; the dates are C 1000,
        // A 2000 and B 3000.
        stored(item(1, "B", "Zed", 3000, null), item(2, "C", "", 1000, null), item(3, "A", "Amy", 2000, "?key=x"));
        termsAccepted();
        MorphboxActivity main = startMain(null);
        shadowOf(main).clickMenuItem(R.id.menu_item_record_list);
        // The list is built from the very intent the main menu started, so that intent is what
        // gets tested.
        Intent open = shadowOf(main).getNextStartedActivity();
        SaveListActivity activity = Robolectric.buildActivity(SaveListActivity.class, open).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();

        assertEquals("ABC", titles(list));
        // Row 2 is C, whose empty author is shown as the Anonymous string.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(activity.getString(R.string.Anonymous), ((TextView) row.findViewById(R.id.save_list_item_author)).getText().toString());
        // Row 0 is A, the one item with a delete link.
        assertEquals(R.drawable.messagelist_recording, shadowOf(((android.widget.ImageView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.save_list_item_icon)).getDrawable()).getCreatedFromResId());

        // Choosing the title sort while the list is already sorted by title reverses it to CBA.
        shadowOf(activity).clickMenuItem(R.id.menu_sort_title_list);
        assertEquals("CBA", titles(list));
        // Sorting by author ascending puts the empty author first, giving C (""), A (Amy), B
        // (Zed); the second click reverses this.
        shadowOf(activity).clickMenuItem(R.id.menu_sort_author_list);
        assertEquals("CAB", titles(list));
        shadowOf(activity).clickMenuItem(R.id.menu_sort_author_list);
        assertEquals("BAC", titles(list));
        // Sorting by date ascending gives C 1000, A 2000, B 3000; the second click reverses this.
        shadowOf(activity).clickMenuItem(R.id.menu_sort_date_list);
        assertEquals("CAB", titles(list));
        shadowOf(activity).clickMenuItem(R.id.menu_sort_date_list);
        assertEquals("BAC", titles(list));

        // In the final BAC order, position 1 is A, which the player intent must carry.
        shadowOf(list).performItemClick(1);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("A", ((SaveItem) player.getSerializableExtra(PlayerFragment.PLAYBACK_KEY)).getTitle());
    }

    @Test
    public void removeTakesTheRowOffTheListAfterTheQuestion() throws Exception {
        // Sorted by title the rows are Keep then Lose, so row 1 is Lose.
        stored(item(1, "Keep", "", 1000, null), item(2, "Lose", "", 2000, null));
        SaveListActivity activity = Robolectric.setupActivity(SaveListActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

        fragment.onContextItemSelected(onRow(R.id.menu_item_remove, list, 1));
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("KeepLose", titles(list));
        fragment.onContextItemSelected(onRow(R.id.menu_item_remove, list, 1));
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // Runs the main thread's posted work so the removal reaches the adapter and the file
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Keep", titles(list));
        String json = new String(Files.readAllBytes(new File(activity.getFilesDir(), "morphbox_recordings.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("Keep") && !json.contains("Lose"));
    }
}
