/*
 * Drives the mic button end to end against a local SpeechServiceStandIn over TLS WebSocket
 * connections, with Robolectric's AudioRecord fed samples through Device. Each test builds the
 * activity with open(), taps the mic, and waits with connected() until the service has parsed that
 * connection's config and the mic animation has started. It then checks what the service received
 * or what the screen shows. Every test gets a new service and a silent microphone. Afterwards, any
 * recording still running is stopped by a tap, every recorder must be released, and the service is
 * shut down.
 */
package com.misaria.asrdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import host.Device;

import speechservice.SpeechServiceStandIn;

/**
 * The mic button's start, transcript, stop and error paths end to end, against the stand-in
 * speech service in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class TranscriptionTest {
    private SpeechServiceStandIn service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Spinner languages;
    private EditText textArea;
    private LottieAnimationView mic;
    /**
     * Counts how often the mic animation has started; connected(n) waits for at least n starts,
     * and the count only grows within a test.
     */
    private int animationStarts;

    @Before
    public void startService() throws Exception {
        // Starting also points the JVM's trust store at the new certificate, so this runs before
        // any activity connects.
        service = SpeechServiceStandIn.start();
        Device.feedMicrophone(new short[0]); // a silent microphone, not the default endless zeros
    }

    @After
    public void stopService() throws Exception {
        try {
            // A disabled spinner means a recording is under way; activity is null after the test
            // that destroyed the screen, which skips the tap.
            if (activity != null && !languages.isEnabled()) {
                mic.performClick(); // ends the recording loop, which would outlive the test
            }
            // Runs even when no tap was needed, so a recorder left open by any test fails here
            // after ten seconds.
            Device.runUntil("the recorder released", Device::microphoneReleased);
        } finally {
            // In finally so the server on port 443 is shut down even when the release wait fails.
            service.close();
        }
    }

    private void open(boolean micAllowed) {
        // Granted before the activity is built, so the permission is already in place when setup
        // runs.
        if (micAllowed) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        languages = activity.findViewById(R.id.languageSpinner);
        textArea = activity.findViewById(R.id.textAreaEditText);
        mic = activity.findViewById(R.id.micButtonAnimationView);
        // Registered after setup, so only starts from here on are counted.
        mic.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animationStarts++;
            }
        });
    }

    /** The service has the config of connection number count, and the mic plays: recording is on. */
    private SpeechServiceStandIn.Session connected(int count) throws InterruptedException {
        // count is 1-based: connected(2) waits for a second session whose config has been parsed
        // and for two animation starts, then returns sessions.get(1).
        Device.runUntil("connection " + count, () -> service.sessions.size() >= count
                && service.sessions.get(count - 1).config != null && animationStarts >= count);
        return service.sessions.get(count - 1);
    }

    @Test
    public void tapConnectsWithCredentialsAndTheLanguagesModel() throws Exception {
        List<String> httpLog = new ArrayList<>();
        // Collects every message logged under OkHttpClient's logger name; publish and the later
        // check lock this same handler, so messages added from other threads are seen by the
        // check.
        Handler logHandler = new Handler() {
            @Override
            public synchronized void publish(LogRecord record) {
                httpLog.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(logHandler);
        open(true);
        // Index 4 is Tamil, whose model name is checked below.
        languages.setSelection(4);

        mic.performClick();
        // The status text and the disabled spinner are there straight after the tap, before any
        // connection exists.
        assertEquals("Establishing Connection", textArea.getText().toString());
        assertFalse(languages.isEnabled());

        SpeechServiceStandIn.Session session = connected(1);
        String apiKey = activity.getString(R.string.api_key);
        String customerId = activity.getString(R.string.customer_id);
        assertEquals(apiKey, session.request.getHeader("x-api-key"));
        assertEquals(customerId, session.request.getHeader("x-customer-id"));
        assertEquals(8000, session.config.get("sample_rate").getAsInt());
        assertEquals("ta-general-jan24-v1-8khz", session.config.get("model").getAsString());
        // The transaction id only has to be present and non-empty; its value is not fixed.
        assertFalse(session.config.get("transaction_id").getAsString().isEmpty());

        // Removed before checking, so no message is added while the list is walked.
        Logger.getLogger(OkHttpClient.class.getName()).removeHandler(logHandler);
        synchronized (logHandler) {
            // The key header must appear in exactly this form, and no logged line may contain the
            // key or the customer id.
            assertTrue(httpLog.contains("x-api-key: ██"));
            for (String line : httpLog) {
                assertFalse(line, line.contains(apiKey) || line.contains(customerId));
            }
        }
    }

    @Test
    public void streamsTheMicrophoneAndShowsSegmentsInArrivalOrder() throws Exception {
        // 0.5 s tone, 1 s silence and 1 s tone give 4000, 8000 and 8000 samples at 8 kHz. In 20 ms
        // frames of 160 samples, the service finds 25 loud frames, which the first quiet frame
        // completes as 0.50 s. It then finds 50 loud frames that no quiet frame follows, so that
        // segment stays partial at 1.00 s.
        short[] samples = Device.speech(0.5, 1, 1);
        Device.feedMicrophone(samples);
        open(true);

        mic.performClick();
        SpeechServiceStandIn.Session session = connected(1);
        // The expected text is the completed segment followed by the still-open one with a
        // trailing "... ".
        Device.runUntil("the transcript", () -> "0.50 s 1.00 s... ".equals(textArea.getText().toString()));

        // The service keeps the raw bytes it received, so each sample must arrive as 16-bit
        // little-endian, low byte first: 0x1234 becomes 0x34, 0x12.
        byte[] expected = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            expected[2 * i] = (byte) samples[i];
            expected[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        assertArrayEquals(expected, session.audio());
    }

    @Test
    public void secondTapDisconnectsAndAThirdConnectsAgain() throws Exception {
        open(true);
        mic.performClick();
        SpeechServiceStandIn.Session first = connected(1);

        mic.performClick();
        // The toast and the re-enabled spinner are checked straight after the tap, without idling
        // the looper.
        assertEquals("Disconnected from server.", ShadowToast.getTextOfLatestToast());
        assertTrue(languages.isEnabled());
        // 1000 is the WebSocket normal-closure code; the service stores whatever code the app
        // closes with, and the transcript area is checked empty after it arrives.
        Device.runUntil("close code 1000", () -> first.closeCode == 1000);
        assertEquals("", textArea.getText().toString());

        mic.performClick();
        // The new connection is the second session, and it also needs the animation to have
        // started a second time.
        connected(2);
    }

    @Test
    public void tapWithoutTheMicrophoneSaysTheConfigurationIsInvalid() throws Exception {
        // Without the permission, the tap still opens a connection and sends the config, but no
        // audio reaches the service.
        open(false);
        mic.performClick();
        SpeechServiceStandIn.Session session = connected(1);
        // showedToast searches every toast shown, so it passes even if another toast came after
        // this one.
        Device.runUntil("the toast", () -> ShadowToast.showedToast("Invalid mic configuration..."));
        assertEquals(0, session.audio().length);
    }

    @Test
    public void aFailedConnectionEndsTheRecordingAndLetsTheLanguageBeChosen() throws Exception {
        open(true);
        mic.performClick();
        connected(1);

        // Shutting the server down drops the open connection during recording; the app has to
        // report it, re-enable the spinner and release the recorder.
        service.close(); // the service goes away while the app records
        Device.runUntil("the error toast", () -> ShadowToast.showedToast("Error connecting to socket"));
        assertTrue(languages.isEnabled());
        Device.runUntil("the recorder released", Device::microphoneReleased);
    }

    @Test
    public void closingTheScreenWhileRecordingEndsTheRecordingAndTheConnection() throws Exception {
        open(true);
        mic.performClick();
        SpeechServiceStandIn.Session session = connected(1);

        // Takes the screen down through pause, stop and destroy with the recording running; both
        // the recorder and the connection, closed with 1000, must end from that alone.
        controller.pause().stop().destroy();
        activity = null; // nothing left to tap after the test
        Device.runUntil("the recorder released", Device::microphoneReleased);
        Device.runUntil("close code 1000", () -> session.closeCode == 1000);
    }
}
