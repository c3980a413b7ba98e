/*
 * Tests opening a recording's player link through an ACTION_VIEW intent, built by view. A link
 * already stored in PlaybackManager starts the player at once with that item. A link only the hub
 * server knows is fetched, stored and played. A link the server does not know gives an
 * InvalidRecording toast, no player and no stored item.
 */
package com.ralvonix.android.morphbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenLinkTest extends AppTestSupport {

    static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void aKnownLinkOpensThePlayerAtOnce() {
        termsAccepted();
        SaveItem known = new SaveItem();
        known.setId(77);
        known.setPlayLink("http://voice-app.example/Player.aspx?id=77");
        // Stored beforehand with exactly the link the intent will carry, so the match needs no
        // server.
        PlaybackManager.get(context()).addItem(known);

        MorphboxActivity activity = startMain(view(known.getPlayLink()));

        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player receives the stored item, id 77, under PLAYBACK_KEY.
        assertEquals(77, ((SaveItem) player.getSerializableExtra(PlayerFragment.PLAYBACK_KEY)).getId());
    }

    @Test
    public void anUnknownLinkIsFetchedFromTheServerStoredAndPlayed() throws Exception {
        termsAccepted();
        microphoneHears(300);
        ActivityController<MorphboxActivity> controller = Robolectric.buildActivity(MorphboxActivity.class).setup();
        MorphboxActivity activity = controller.get();
        SaveItem saved = SaveLinksDownloadTest.morphAndSave(activity, "From the web");
        // Removing the saved copy right away leaves its id known only to the server.
        PlaybackManager.get(activity).removeItem(saved.getId());
        // Clears the activity starts made while saving, so the next one seen is the player.
        shadowOf(activity).clearNextStartedActivities();

        // Delivers the link to the activity that is already running, through onNewIntent.
        controller.newIntent(view(saved.getPlayLink()));

        waitFor("the player", () -> shadowOf(activity).peekNextStartedActivity() != null);
        SaveItem fetched = (SaveItem) shadowOf(activity).getNextStartedActivity().getSerializableExtra(PlayerFragment.PLAYBACK_KEY);
        assertEquals("From the web", fetched.getTitle());
        assertEquals(saved.getId(), fetched.getId());
        assertEquals(saved.getLiveUrl(), fetched.getLiveUrl());
        assertEquals(-99999, fetched.getLatitude(), 0);
        // The fetched item has also been added to local storage under the same id.
        assertNotNull(PlaybackManager.get(activity).getSaveItem(saved.getId()));
    }

    @Test
    public void aLinkTheServerDoesNotKnowIsAnInvalidRecording() throws Exception {
        termsAccepted();
        // The id in this link is one the server has no recording for.
        MorphboxActivity activity = startMain(view("http://voice-app.example/Player.aspx?id=nothing"));

        String invalid = activity.getString(R.string.InvalidRecording);
        waitFor("the toast", () -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Nothing was stored for the failed link.
        assertTrue(PlaybackManager.get(activity).getSaveItems().isEmpty());
    }
}
