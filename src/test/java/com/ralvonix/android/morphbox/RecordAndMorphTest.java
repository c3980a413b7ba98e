/*
 * Drives the main screen through recording, stopping and playback against a test server, then
 * fetches the served ogg and counts its zero crossings to check that it still carries a 440 Hz
 * tone. The tests share the static sPlayedUrl, which assertTheServedOggHolds440Hz reads, so that
 * check can only run after something has played. One test narrows the fragment's static list of
 * sample rates and restores it in finally. Another drives the SignalRHandler singleton directly
 * through a proxy listener that records each callback.
 */
package com.ralvonix.android.morphbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordAndMorphTest extends AppTestSupport {

    @Test
    public void recordThenStopPlaysTheResultMadeFromWhatWasSent() throws Exception {
        // The 440 here is the same frequency the ogg check later counts crossings for, so the two
        // must agree.
        MorphboxActivity activity = startRecorder(440);

        recordAndMorph(activity, 2000);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelSave).getVisibility());
        ImageButton play = activity.findViewById(R.id.btnPlay);
        assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // The played URL must name an mp3 under mp3files/ with a digits-only name, because the ogg
        // check derives its own URL from this shape.
        assertTrue(sPlayedUrl, sPlayedUrl.matches("http://signalr-host\\.example/mp3files/\\d+\\.mp3"));

        // the served ogg holds the voice the app sent: a 440 Hz tone
        assertTheServedOggHolds440Hz();

        // played again once it ends, a stream that takes a while to prepare does not hold the screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // MediaInfo(3000, 500) gives every media source a 3000 ms duration and a 500 ms
        // preparation delay, so a prepare that blocked inside the click would push the clock past
        // the 500 ms limit below.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 500));
        long before = SystemClock.uptimeMillis();
        play.performClick();
        assertTrue(SystemClock.uptimeMillis() - before < 500);
        // The 1600 ms covers the 500 ms preparation plus about 1100 ms of playback, so the
        // elapsed-time label reads 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.textPlayerTime)).getText().toString());
    }

    @Test
    public void aQuietVoiceFromAMicrophoneThatTakesOnly8000HzArrivesWholeAndUnaltered() throws Exception {
        // Leaves 8000 as the only rate the fragment can try.
        ReflectionHelpers.setStaticField(MorphboxMainFragment.class, "mSampleRates", new int[] {8000});
        try {
            termsAccepted();
            microphoneHears(440, 200);
            recordAndMorph(startMain(null), 2000);
            assertTheServedOggHolds440Hz();
        } finally {
            // Restores the full list so that tests running later in the same JVM are not left with
            // a single rate.
            ReflectionHelpers.setStaticField(MorphboxMainFragment.class, "mSampleRates", new int[] {8000, 11025, 22050, 44100});
        }
    }

    @Test
    public void aFailedUploadBlockIsReportedAndNoLongerHoldsUpTheStop() throws Exception {
        // A copy-on-write list lets the proxy append from whatever thread calls it while waitFor
        // reads it.
        List<String> calls = new CopyOnWriteArrayList<>();
        // The proxy implements every SignalREvent method by recording the method name and
        // returning null, so the test sees which callbacks fire.
        SignalRHandler.INSTANCE.registerParent((SignalREvent) Proxy.newProxyInstance(SignalREvent.class.getClassLoader(),
                new Class<?>[] {SignalREvent.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }), context());
        SignalRHandler.INSTANCE.init(SignalRMode.Recording, 1, null);

        // no upload was started on this connection, so the block fails
        SignalRHandler.INSTANCE.UploadToServer("AAAA");

        waitFor("the failure", () -> calls.contains("SignalRCallbackError"));
        // Once the failure has been reported, StopUploading is expected to return true.
        assertTrue(SignalRHandler.INSTANCE.StopUploading());
    }

    @Test
    public void cancelDuringTheUploadReturnsToTheStart() throws Exception {
        MorphboxActivity activity = startRecorder(440);
        View screen = activity.findViewById(android.R.id.content);
        Button record = activity.findViewById(R.id.btnRecord);
        click(screen, R.id.btnRecord);
        // The button text turning to the stop string marks that recording has begun, so only then
        // does the second click act as a stop.
        waitFor("the upload to begin", () -> activity.getString(R.string.stop).contentEquals(record.getText()));
        // Waits 1.5 s of wall-clock time so there is recorded audio before stopping.
        long recorded = System.currentTimeMillis() + 1500;
        waitFor("the recording time", () -> System.currentTimeMillis() > recorded);
        click(screen, R.id.btnRecord);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelUploadProgress).getVisibility());

        click(screen, R.id.btnCancelUpload);

        TextView message = activity.findViewById(R.id.textViewMessage);
        waitFor("the start screen", () -> activity.getString(R.string.status_start).contentEquals(message.getText()));
        // Two more seconds give any late upload or morph result time to arrive, and the checks
        // below confirm that none reopened the player or started playback.
        long end = System.currentTimeMillis() + 2000;
        waitFor("a while", () -> System.currentTimeMillis() > end);
        assertEquals(View.GONE, activity.findViewById(R.id.panelUploadProgress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.panelPlayer).getVisibility());
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(activity.getString(R.string.record), record.getText().toString());
        assertEquals(null, sPlayedUrl);
    }

    /** The served ogg of what was played holds the voice the app sent: a 440 Hz tone. */
    private static void assertTheServedOggHolds440Hz() throws Exception {
        // Maps the mp3 URL to the ogg one, for example .../mp3files/7.mp3 becomes
        // .../oggfiles/7.ogg.
        String ogg = sPlayedUrl.replace("mp3files/", "oggfiles/").replace(".mp3", ".ogg");
        short[] pcm = decode(new URL(ogg).openStream());
        // More than 32000 samples means over one second at 32 kHz, so the window up to sample
        // 24000 fits with room to spare.
        assertTrue("only " + pcm.length + " samples", pcm.length > 32000);
        // The assert below allows a tolerance of 30, so anything from 410 to 470 crossings passes.
        int crossings = 0;
        // Starts at sample 8000 to skip the first quarter second, and counts a crossing wherever
        // two neighbouring samples differ in sign.
        for (int i = 8000; i < 24000; i++) {
            if ((pcm[i - 1] < 0) != (pcm[i] < 0)) {
                crossings++;
            }
        }
        // 16000 samples at 32 kHz are half a second: 440 Hz crosses zero about 440 times
        assertEquals(440, crossings, 30);
    }

    private static short[] decode(InputStream in) throws Exception {
        // The first call needs a reader installed for the stream's encoded format, and the second
        // converts that stream to 32 kHz, 16-bit, mono, signed, little-endian PCM.
        AudioInputStream speex = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
        AudioInputStream pcm = AudioSystem.getAudioInputStream(
                new AudioFormat(32000, 16, 1, true, false), speex);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops when read returns 0 or -1.
        for (int n; (n = pcm.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        byte[] b = bytes.toByteArray();
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++) {
            // Rebuilds each little-endian sample: the low byte is masked to 0..255 and the high
            // byte keeps its sign, so the bytes 0x00, 0xFF give -256.
            s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
        }
        return s;
    }
}
