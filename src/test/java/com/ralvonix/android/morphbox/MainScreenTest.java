/*
 * Robolectric tests of the main screen, each accepting the terms first so the screen starts
 * without them. They cover voice picking (label, image and tweak panel), the About dialog's
 * version text, and the connection test dialog's result and speed label. They also cover tapping
 * record while offline, where the screen shows no-connection, keeps polling, stops once destroyed
 * and brings back the start message when the network returns.
 */
package com.ralvonix.android.morphbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

    @Test
    public void theChosenVoiceSetsLabelImageAndTweakPanel() {
        termsAccepted();
        MorphboxActivity activity = startMain(null);
        View screen = activity.findViewById(android.R.id.content);
        assertEquals(View.GONE, activity.findViewById(R.id.panelVoiceTweak).getVisibility());

        // The voice spinner opens a list dialog; the count check pins it at six voices.
        click(screen, R.id.spinnerVoice);
        AlertDialog voices = latestAlert();
        assertEquals(6, voices.getListView().getCount());
        // Position 3 is the robot voice, shown with drawable voice_7, and it reveals the tweak
        // panel; position 0 later hides it again.
        shadowOf(voices.getListView()).performItemClick(3);
        // Runs anything the item click posted before the label and image are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.voice_robot), ((TextView) activity.findViewById(R.id.spinnerVoice)).getText().toString());
        ImageView image = activity.findViewById(R.id.imageVoice);
        assertEquals(R.drawable.voice_7, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelVoiceTweak).getVisibility());

        click(screen, R.id.spinnerVoice);
        shadowOf(latestAlert().getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.panelVoiceTweak).getVisibility());
    }

    @Test
    public void aboutShowsTheVersionName() {
        termsAccepted();
        MorphboxActivity activity = startMain(null);
        shadowOf(activity).clickMenuItem(R.id.menu_item_about);
        TextView version = latestAlert().findViewById(R.id.about_version);
        // Only the " version 1.0" ending is fixed, and the assertion message shows the whole text
        // when it fails.
        assertTrue(version.getText().toString(), version.getText().toString().endsWith(" version 1.0"));
    }

    @Test
    public void theConnectionTestShowsItsResult() throws Exception {
        termsAccepted();
        MorphboxActivity activity = startMain(null);
        shadowOf(activity).clickMenuItem(R.id.menu_item_connection);
        // Lets the menu handler's dialog fragment be shown before the latest alert is taken.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog test = latestAlert();
        TextView result = test.findViewById(R.id.txtConnectionResult);

        // waitFor pumps the main looper in 20 ms steps for up to 20 s while the app's threads and
        // the hub server replacement work, until the result text is filled.
        waitFor("the result", () -> result.getText().length() > 0);

        assertEquals(activity.getString(R.string.connection_good_result), result.getText().toString());
        TextView speed = test.findViewById(R.id.lblDownloadSpeed);
        assertEquals(activity.getString(R.string.connection_good), speed.getText().toString());

        // five poor readings, then a good one: the good one is shown
        Handler readings = ReflectionHelpers.getField(activity.getSupportFragmentManager()
                .findFragmentByTag(MorphboxMainFragment.DIALOG_CONNECTION), "mHandler");
        for (int i = 0; i < 5; i++) {
            // Message what 2 carries the speed as a boxed Float in obj; calling handleMessage
            // directly bypasses the queue, so the label is updated before the next line.
            readings.handleMessage(Message.obtain(readings, 2, 0.01f));
        }
        assertEquals(activity.getString(R.string.connection_poor), speed.getText().toString());
        readings.handleMessage(Message.obtain(readings, 2, 1f));
        assertEquals(activity.getString(R.string.connection_good), speed.getText().toString());
    }

    @Test
    public void aScreenClosedWhileWaitingForTheNetworkStopsPolling() {
        termsAccepted();
        // The controller is kept so the same activity can later be taken through pause, stop and
        // destroy.
        ActivityController<MorphboxActivity> controller = Robolectric.buildActivity(MorphboxActivity.class).setup();
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app sees as being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(controller.get().findViewById(android.R.id.content), R.id.btnRecord);
        // idleFor moves the looper clock six seconds ahead without real waiting, running each
        // delayed task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // A next scheduled time of ZERO means nothing is left queued on the main looper, so no
        // check rescheduled itself after destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void offlineShowsNoConnectionAndRecoversWhenTheNetworkIsBackAfterTwoTaps() {
        termsAccepted();
        MorphboxActivity activity = startMain(null);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later in the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        TextView message = activity.findViewById(R.id.textViewMessage);

        click(activity.findViewById(android.R.id.content), R.id.btnRecord);

        assertEquals(activity.getString(R.string.status_no_connection), message.getText().toString());
        // The no-connection status appears both in the message view and as a toast.
        assertEquals(activity.getString(R.string.status_no_connection), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Still offline after six seconds, the message has not been changed back.
        assertEquals(activity.getString(R.string.status_no_connection), message.getText().toString());
        // a second tap while offline keeps the start message to restore
        click(activity.findViewById(android.R.id.content), R.id.btnRecord);

        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Once the network is back, six seconds of looper time are enough for the screen to notice
        // and restore the start message.
        assertEquals(activity.getString(R.string.status_start), message.getText().toString());
    }
}
