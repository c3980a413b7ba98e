/*
 * Runs the app as an interactive session inside a single test method. Each input line is echoed,
 * split into a command, applied to the latest showing dialog or the current activity, and followed
 * by a main-looper idle. An activity the command started within this package is built with its
 * intent and becomes the current screen. show and print then flatten the window's view tree, and
 * any showing dialog and the latest toast, into text lines, while id turns R.id names into their
 * int values by reflection.
 */
package com.ralvonix.android.morphbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start under Robolectric, its host here (see README): starts the hub server
 * replacement and MorphboxActivity, prints the screen, then takes commands from standard input,
 * one a line, printing the screen after each:
 *   click ID | menu ID | type ID TEXT | button positive|negative | item N | wait SECONDS | quit
 * where ID is a name of R.id (btnRecord, menu_item_about, ...). An activity the app starts is
 * started in turn and shown. The device's microphone hears a 440 Hz tone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost extends AppTestSupport {

    @Test
    public void run() throws Exception {
        // Every recording made during the session hears a 440 Hz sine at the default amplitude of
        // 12000.
        microphoneHears(440);
        // setup takes the activity through create, start, resume and visible, so its views exist
        // before the first print.
        Activity screen = Robolectric.buildActivity(MorphboxActivity.class, null).setup().get();
        show(screen);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            System.out.println("> " + line);
            // A limit of three parts keeps spaces in typed text: "type ID hello there" splits into
            // "type", "ID" and "hello there".
            String[] cmd = line.trim().split(" ", 3);
            // Dialog commands use the most recently created dialog; click falls back to the
            // activity window when that dialog is not showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            switch (cmd[0]) {
                case "click":
                    View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
                    root.findViewById(id(cmd[1])).performClick();
                    break;
                case "menu":
                    shadowOf(screen).clickMenuItem(id(cmd[1]));
                    break;
                case "type":
                    ((EditText) dialog.findViewById(id(cmd[1]))).setText(cmd.length > 2 ? cmd[2] : "");
                    break;
                case "button":
                    ((AlertDialog) dialog).getButton(cmd[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                    break;
                case "item":
                    shadowOf(((AlertDialog) dialog).getListView()).performItemClick(Integer.parseInt(cmd[1]));
                    break;
                case "wait":
                    // Fractions are allowed, so "wait 1.5" gives 1500 ms; real time and the looper
                    // clock advance together in 20 ms steps, so both background threads and
                    // delayed main-thread work make progress.
                    long end = System.currentTimeMillis() + (long) (Double.parseDouble(cmd[1]) * 1000);
                    while (System.currentTimeMillis() < end) {
                        Thread.sleep(20);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    }
                    break;
                default:
                    System.out.println("? " + line);
            }
            // Runs whatever the command posted before the screen is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Only starts inside this package with an explicit component are followed; asSubclass
            // rejects a class that is not an Activity.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(screen.getPackageName())) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } else if (next != null) {
                // Intents without an in-app component, such as a chooser or another app's screen,
                // are only reported.
                System.out.println("[started outside the app: " + next + "]");
            }
            show(screen);
        }
    }

    private static int id(String name) {
        // Command words must match R.id field names exactly, for example "btnRecord", and the
        // Integer from the static field is unboxed to int.
        return (Integer) ReflectionHelpers.getStaticField(R.id.class, name);
    }

    private static void show(Activity screen) {
        // The header is the activity class name, e.g. "== MorphboxActivity", with " (finished)"
        // once it is finishing.
        StringBuilder sb = new StringBuilder("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : "") + "\n");
        print(screen.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("-- dialog\n");
            print(dialog.getWindow().getDecorView(), sb);
        }
        // The latest toast is repeated after every command until a newer one replaces it, since
        // nothing here clears it.
        if (ShadowToast.getLatestToast() != null) {
            sb.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(sb);
    }

    /**
     * Depth-first walk in which a view that is not VISIBLE hides its whole subtree; groups are
     * always descended into, even when they printed a line themselves.
     */
    private static void print(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // An id of 0 or less, such as NO_ID (-1), has no resource entry, so the line starts
            // with an empty name.
            String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
            sb.append("  ").append(name).append(": ").append(((TextView) v).getText()).append('\n');
        } else if (v.getId() > 0 && v.isClickable() && !(v instanceof ViewGroup) && v.getContentDescription() != null) {
            sb.append("  ").append(v.getResources().getResourceEntryName(v.getId())).append(" [").append(v.getContentDescription()).append("]\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
