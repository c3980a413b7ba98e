package com.ralvonix.android.morphbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import hubserver.HubServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the tests share: the server replacement, the app's singletons reset, and waiting. */
public abstract class AppTestSupport {
    private static HubServer sServer;

    static synchronized HubServer server() throws Exception {
        if (sServer == null) {
            sServer = new HubServer(80);
        }
        return sServer;
    }

    @Before
    public void resetApp() throws Exception {
        server();
        setStatic(PlaybackManager.class, "sPlaybackManager", null);
        setStatic(MorphboxMainFragment.class, "mState", new MainState());
        // the device plays what its media framework is given
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void shutDownSignalR() {
        SignalRHandler.INSTANCE.ShutDown();
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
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
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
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
