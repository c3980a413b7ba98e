package com.ralvonix.android.morphbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import hubserver.HubServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the server replacement, the app's singletons reset, and waiting. */
public abstract class AppTestSupport {
    private static HubServer sServer;
    /** The last URL the device's media player was given. */
    static volatile String sPlayedUrl;

    static synchronized HubServer server() throws Exception {
        if (sServer == null) {
            sServer = new HubServer(80);
        }
        return sServer;
    }

    @Before
    public void resetApp() throws Exception {
        server();
        ReflectionHelpers.setStaticField(PlaybackManager.class, "sPlaybackManager", null);
        ReflectionHelpers.setStaticField(MorphboxMainFragment.class, "mState", new MainState());
        // the device plays what its media framework is given
        sPlayedUrl = null;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sPlayedUrl = ReflectionHelpers.getField(ds, "dataSource");
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
    }

    @After
    public void shutDownSignalR() {
        SignalRHandler.INSTANCE.ShutDown();
        ShadowAudioRecord.clearSource();
    }

    /** The microphone hears a tone, at the pace a real one delivers samples. */
    static void microphoneHears(double hertz) {
        microphoneHears(hertz, 12000);
    }

    static void microphoneHears(double hertz, double amplitude) {
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
                int rate = rec.getSampleRate();
                for (int i = 0; i < len; i++, n++) {
                    buf[off + i] = (short) (amplitude * Math.sin(2 * Math.PI * hertz * n / rate));
                }
                try {
                    Thread.sleep(1000L * len / rate);
                } catch (InterruptedException e) {
                    return 0;
                }
                return len;
            }
        });
    }

    /** The main screen, terms accepted, with a microphone that hears a tone. */
    static MorphboxActivity startRecorder(double hertz) {
        termsAccepted();
        microphoneHears(hertz);
        return startMain(null);
    }

    /** Records for a while on the main screen, stops, and waits for the morphed result to play. */
    static void recordAndMorph(MorphboxActivity activity, long millis) throws Exception {
        Button record = activity.findViewById(R.id.btnRecord);
        click(activity.findViewById(android.R.id.content), R.id.btnRecord);
        waitFor("the upload to begin", () -> activity.getString(R.string.stop).contentEquals(record.getText()));
        long end = System.currentTimeMillis() + millis;
        waitFor("the recording time", () -> System.currentTimeMillis() > end);
        click(activity.findViewById(android.R.id.content), R.id.btnRecord);
        waitFor("the morphed result", () -> activity.findViewById(R.id.panelPlayer).getVisibility() == View.VISIBLE);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Accepts the terms beforehand, so the main screen starts without them. */
    static void termsAccepted() {
        context().getSharedPreferences("morphbox_first_run", Context.MODE_PRIVATE).edit()
                .putBoolean("firstRunDone", true).commit();
    }

    static MorphboxActivity startMain(Intent intent) {
        ActivityController<MorphboxActivity> c = Robolectric.buildActivity(MorphboxActivity.class, intent);
        return c.setup().get();
    }

    /** Runs the main looper until the condition holds, the app's threads and the server working meanwhile. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            // the device's clock goes on as the real one does
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog button, as its handler runs it. */
    static void press(AlertDialog dialog, int which) {
        assertTrue(dialog.getButton(which).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View root, int id) {
        View v = root.findViewById(id);
        assertTrue("not clickable: " + v, v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
