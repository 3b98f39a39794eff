/*
 * Stand-in for the device that runs the app, on top of Robolectric (the app's host here): its
 * microphone, fed with samples made in code, and its main looper, run until something happens.
 */
package host;

import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

public final class Device {
    private static final int SAMPLE_RATE = 8000;
    private static final int TONE_AMPLITUDE = 8000;
    private static final Set<AudioRecord> RECORDERS = ConcurrentHashMap.newKeySet();

    private Device() {
    }

    /** Alternating tone and silence at 8 kHz, each part as many seconds long as given. */
    public static short[] speech(double... seconds) {
        int total = 0;
        for (double part : seconds) {
            total += (int) (part * SAMPLE_RATE);
        }
        short[] samples = new short[total];
        int at = 0;
        for (int part = 0; part < seconds.length; part++) {
            int end = at + (int) (seconds[part] * SAMPLE_RATE);
            for (; at < end; at++) {
                samples[at] = part % 2 == 0 ? (short) (TONE_AMPLITUDE * Math.sin(2 * Math.PI * 440 * at / SAMPLE_RATE)) : 0;
            }
        }
        return samples;
    }

    /** The microphone gives these samples, then nothing more. */
    public static void feedMicrophone(short[] samples) {
        int[] next = {0};
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                int n = Math.min(size, samples.length - next[0]);
                if (n == 0) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                System.arraycopy(samples, next[0], buffer, offset, n);
                next[0] += n;
                return n;
            }
        };
        ShadowAudioRecord.setSourceProvider(recorder -> {
            RECORDERS.add(recorder);
            return source;
        });
    }

    /** Whether every recorder that read the microphone has been released. */
    public static boolean microphoneReleased() {
        RECORDERS.removeIf(recorder -> recorder.getState() == AudioRecord.STATE_UNINITIALIZED);
        return RECORDERS.isEmpty();
    }

    /** Runs the main looper until the condition holds, ten seconds at most. */
    public static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
