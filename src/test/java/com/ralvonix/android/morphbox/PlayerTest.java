package com.ralvonix.android.morphbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTestSupport {

    static SaveItem recording() {
        // Id 42 is what the played URL, the removal check and the download cases rely on.
        SaveItem si = SaveListTest.item(42, "Space Talk", "", 1000, "http://voice-app.example/DeleteRecording.aspx?key=k");
        si.setComments("hello");
        si.setVoiceType(19);
        si.setLatitude(51.5);
        si.setLongitude(-0.12);
        // The expected played URL shows how this is filled in: "%%TYPE%%42" becomes
        // "mp3files/42.mp3" on the same host.
        si.setLiveUrl("http://signalr-host.example/%%TYPE%%42");
        return si;
    }

    static PlayerActivity play(SaveItem si) {
        Intent i = new Intent(context(), PlayerActivity.class).putExtra(PlayerFragment.PLAYBACK_KEY, si);
        // setup runs the full lifecycle, so playback has been prepared and started before the test
        // looks at the screen.
        return Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
    }

    /**
     * Registers a package, one activity and a filter on it, so implicit intents with that action,
     * and that MIME type when one is given, resolve to the activity; a null type gives a filter
     * with no data type.
     */
    static void installApp(String pkg, String activity, String action, String type) {
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        ComponentName cn = new ComponentName(pkg, activity);
        pm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity starts only match filters that include CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (type != null) {
                filter.addDataType(type);
            }
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The types passed in are constants, so a malformed one is a setup error rather than a
            // test outcome.
            throw new IllegalStateException(e);
        }
        pm.addIntentFilterForActivity(cn, filter);
    }

    /** The Facebook app's platform provider: the protocol versions it speaks. */
    public static class PlatformProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Returns the fixed list of versions in one "version" column; the provider's other
            // operations do nothing.
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            for (int version : new int[] {20130502, 20130618, 20131107, 20140204, 20140324, 20140701, 20141218}) {
                versions.addRow(new Object[] {version});
            }
            return versions;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void showsTheItemAndPlaysItsMp3WithPauseAndSeek() {
        PlayerActivity activity = play(recording());

        assertEquals("Space Talk", ((TextView) activity.findViewById(R.id.txtPlayerTitle)).getText().toString());
        assertEquals(activity.getString(R.string.by) + " " + activity.getString(R.string.Anonymous),
                ((TextView) activity.findViewById(R.id.txtPlayerAuthor)).getText().toString());
        assertEquals("hello", ((TextView) activity.findViewById(R.id.txtPlayerComments)).getText().toString());
        ImageView voice = activity.findViewById(R.id.imagePlayerVoice);
        // The item's voice type 19 selects drawable voice_19.
        assertEquals(R.drawable.voice_19, shadowOf(voice.getDrawable()).getCreatedFromResId());
        assertEquals("http://signalr-host.example/mp3files/42.mp3", sPlayedUrl);
        // The 3000 ms duration from the media info provider is shown as m:ss, giving "0:03".
        assertEquals("0:03", ((TextView) activity.findViewById(R.id.textPlayerDuration)).getText().toString());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // With no Twitter app, Facebook app or Play services package installed here, only the
        // links item is visible.
        assertTrue(menu.findItem(R.id.menu_links_player).isVisible());
        assertFalse(menu.findItem(R.id.menu_twitter_player).isVisible());
        assertFalse(menu.findItem(R.id.menu_facebook_player).isVisible());
        assertFalse(menu.findItem(R.id.menu_map_player).isVisible());

        SeekBar bar = activity.findViewById(R.id.seekBarPlay);
        // The seek listener is called as a user drag to 2000 ms, and 300 ms of looper time let the
        // position label catch up to "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("0:02", ((TextView) activity.findViewById(R.id.textPlayerTime)).getText().toString());

        ImageButton play = activity.findViewById(R.id.btnPlay);
        // Playback starts on its own, so the button first shows pause; each click toggles the
        // drawable.
        assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void upLeadsFromTheListToTheMainScreenAndFromThePlayerToTheListStoppingPlayback() {
        SaveListActivity list = Robolectric.setupActivity(SaveListActivity.class);
        // Masks the display options so only the Up flag is compared.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, list.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(MorphboxActivity.class.getName(), NavUtils.getParentActivityIntent(list).getComponent().getClassName());
        shadowOf(list).clickMenuItem(android.R.id.home);

        PlayerActivity activity = play(recording());
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(SaveListActivity.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
        ImageButton play = activity.findViewById(R.id.btnPlay);
        assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // clickMenuItem returns whether the item was handled; Up must be handled and must stop
        // playback, which turns the button back to play.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anUnplayableRecordingIsRemovedAndThePlayerCloses() {
        SaveItem si = recording();
        PlaybackManager.get(context()).addItem(si);
        // Setting this URL as the data source throws, so preparing the recording fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://signalr-host.example/mp3files/42.mp3"), new IOException("unplayable"));

        PlayerActivity activity = play(si);

        assertEquals(activity.getString(R.string.InvalidRecording), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The player reports the removal to its caller with RESULT_FIRST_USER and removes item 42
        // from PlaybackManager.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertFalse(PlaybackManager.get(context()).hasItem(42));
    }

    @Test
    public void withoutANetworkThePlayerCloses() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        PlayerActivity activity = play(recording());
        assertTrue(activity.isFinishing());
        // Without a network the player closes before any data source is set.
        assertNull(sPlayedUrl);
    }

    @Test
    public void sharesThroughTheChooserTwitterAndFacebook() {
        installApp("com.twitter.android", "com.twitter.android.PostActivity", Intent.ACTION_SEND, "text/plain");
        installApp("com.facebook.katana", "com.facebook.katana.ProxyActivity", "com.facebook.platform.PLATFORM_ACTIVITY", null);
        // Registered under the authority the Facebook SDK queries for the protocol versions the
        // installed app supports.
        Robolectric.setupContentProvider(PlatformProvider.class, "com.facebook.katana.provider.PlatformProvider");
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "generic");
        context().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SaveItem si = recording();
        PlayerActivity activity = play(si);

        activity.findViewById(R.id.btnPlayerShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a send intent whose text is the recording's play link.
        assertEquals(si.getPlayLink(), share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlayerTwitter).getVisibility());
        activity.findViewById(R.id.btnPlayerTwitter).performClick();
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.twitter.android.PostActivity", tweet.getComponent().getClassName());
        // The title "Space Talk" becomes the hashtag "#spacetalk", followed by a space and the
        // play link.
        assertEquals("#spacetalk " + si.getPlayLink(), tweet.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlayerFacebook).getVisibility());
        activity.findViewById(R.id.btnPlayerFacebook).performClick();
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.platform.PLATFORM_ACTIVITY", facebook.getAction());
        // Only checks that the play link appears somewhere in the extras' string form; the message
        // shows the extras when it fails.
        assertTrue(String.valueOf(facebook.getExtras()), String.valueOf(facebook.getExtras()).contains(si.getPlayLink()));
    }

    @Test
    public void withoutTheNativeShareDialogTheFeedPostLinksTheRecording() {
        installApp("com.facebook.katana", "com.facebook.katana.ProxyActivity", "com.facebook.platform.PLATFORM_ACTIVITY", null);
        // a signed-in user: the feed dialog needs an open session
        Session.openActiveSessionWithAccessToken(context(), AccessToken.createFromExistingAccessToken("token",
                new Date(System.currentTimeMillis() + 3600000), new Date(), AccessTokenSource.TEST_USER, null), null);
        SaveItem si = recording();
        PlayerActivity activity = play(si);

        activity.findViewById(R.id.btnPlayerFacebook).performClick();

        // The feed dialog keeps its WebView in a private webView field, which is read to get the
        // URL it loaded.
        WebView feed = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "webView");
        Uri post = Uri.parse(shadowOf(feed).getLastLoadedUrl());
        assertEquals(si.getPlayLink(), post.getQueryParameter("link"));
        // The feed post links the play link and sends no picture parameter.
        assertNull(post.getQueryParameter("picture"));
        // The active session is static, so it is cleared so later tests do not start signed in.
        Session.setActiveSession(null);
    }

    @Test
    public void preparingAStreamDoesNotHoldTheScreenAndAnEmptyLiveUrlIsNotPlayed() throws Exception {
        // MediaInfo(3000, 500) describes a 3000 ms recording whose preparation takes 500 ms of
        // looper time.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 500));
        long before = SystemClock.uptimeMillis();
        PlayerActivity activity = play(recording());
        // the stream is still preparing: the screen is built without waiting for it
        assertTrue(SystemClock.uptimeMillis() - before < 500);
        TextView duration = activity.findViewById(R.id.textPlayerDuration);
        assertEquals("0:00", duration.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The duration shows "0:00" until preparation ends, and "0:03" once the 500 ms have
        // passed.
        assertEquals("0:03", duration.getText().toString());

        // Clears the singletons and sPlayedUrl so the second case starts fresh.
        resetApp();
        SaveItem si = recording();
        si.setLiveUrl(new String(""));  // as read back from storage, not the literal
        PlaybackManager.get(context()).addItem(si);
        activity = play(si);
        // Unlike the unplayable case, an empty live URL is not played, the player stays open and
        // item 42 is kept.
        assertNull(sPlayedUrl);
        assertFalse(activity.isFinishing());
        assertTrue(PlaybackManager.get(context()).hasItem(42));
    }

    @Test
    public void withoutARecordingThePlayerShowsNoLinksOrMap() {
        // Built with no intent, so the player has no recording.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertFalse(menu.findItem(R.id.menu_links_player).isVisible());
        assertFalse(menu.findItem(R.id.menu_map_player).isVisible());
        assertNull(sPlayedUrl);
    }

    @Test
    public void downloadFromThePlayerReportsAFailureAndMayBeClosed() throws Exception {
        // a process that opened at the player: the main screen never registered with SignalR
        ReflectionHelpers.setField(SignalRHandler.INSTANCE, "mCaller", null);
        ReflectionHelpers.setField(SignalRHandler.INSTANCE, "mContext", null);
        SaveItem si = recording();  // job 42 has no ogg on the server
        PlayerActivity activity = play(si);

        activity.findViewById(R.id.btnPlayerDownload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The download shows a ProgressDialog, whose text sits in the stock android message view.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        TextView message = progress.findViewById(android.R.id.message);
        // On failure the message changes to an error text while the dialog stays open and no toast
        // is shown.
        waitFor("the download to end", () -> message.getText().toString().startsWith(activity.getString(R.string.status_error)));
        assertTrue(progress.isShowing());
        assertNull(ShadowToast.getLatestToast());

        progress.dismiss();
        List<Runnable> downloads = new ArrayList<>();
        // Queues download tasks instead of running them, so the dialog can be cancelled before the
        // download's work starts.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        activity.findViewById(R.id.btnPlayerDownload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels the second download's dialog.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the download ends after its dialog was closed
        downloads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
    }
}
