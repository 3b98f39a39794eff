/*
 * Checks the main screen right after the launcher opens it without the microphone permission. It
 * verifies the title, the language list, the transcript area that cannot be typed into, the hidden
 * loading views and the mic animation, and that the screen asks for the record-audio permission.
 * Two further tests drive the language spinner and a refused permission directly on the activity.
 */
package com.misaria.asrdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.airbnb.lottie.LottieAnimationView;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen as the launcher opens it, with the microphone permission not yet granted. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity, run through
     * its start-up lifecycle by setup().
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void opensTheMainScreenAndAsksForTheMicrophone() throws InterruptedException {
        assertEquals("ASR Demo", activity.getSupportActionBar().getTitle());
        Spinner languages = activity.findViewById(R.id.languageSpinner);
        String[] labels = new String[languages.getCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (String) languages.getItemAtPosition(i);
        }
        assertArrayEquals(new String[]{"Hindi", "Bengali", "Marathi", "Telugu", "Tamil", "Kannada"}, labels);
        // A null key listener means keys do nothing, so the transcript area shows text but cannot
        // be edited from the keyboard.
        assertNull(((EditText) activity.findViewById(R.id.textAreaEditText)).getKeyListener());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingOverlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingProgressBar).getVisibility());
        LottieAnimationView mic = activity.findViewById(R.id.micButtonAnimationView);
        assertTrue(mic.isShown());
        // Device.runUntil idles the main looper every 10 ms and fails after ten seconds; the
        // composition may not be loaded yet when setup returns.
        Device.runUntil("the mic animation", () -> mic.getComposition() != null);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void choosingALanguageNamesIt() {
        ((Spinner) activity.findViewById(R.id.languageSpinner)).setSelection(4);
        // Index 4 of the list checked above is Tamil; the selection callback is delivered through
        // the main looper, so the looper is idled before the toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Language Selected : Tamil", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusingTheMicrophoneSaysItIsRequired() {
        // Calls the result handler directly with request code 1 and a denial, as if the user had
        // refused the prompt.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Microphone permission is required for this app", ShadowToast.getTextOfLatestToast());
    }
}
