/*
 * The app's start here: Robolectric hosts MainActivity as the launcher would open it, against the
 * stand-in speech service, with the microphone permission granted and the microphone fed made-up
 * speech (this machine has none). It saves the screen before and after a tap on the mic to
 * target/app-start.png and target/app-transcript.png, prints the transcript and taps again to stop.
 * Run it with: mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.misaria.asrdemo.MainActivity;
import com.misaria.asrdemo.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import speechservice.SpeechServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void run() throws Exception {
        try (SpeechServiceStandIn service = SpeechServiceStandIn.start()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            Device.feedMicrophone(Device.speech(0.5, 1, 1.5, 0.5, 1));
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View mic = activity.findViewById(R.id.micButtonAnimationView);
            EditText transcript = activity.findViewById(R.id.textAreaEditText);
            Device.runUntil("the layout", () -> mic.getWidth() > 0);
            save(activity, "target/app-start.png");

            mic.performClick();
            Device.runUntil("the transcript", () -> transcript.getText().toString().endsWith("1.00 s... "));
            save(activity, "target/app-transcript.png");
            System.out.println("Transcript: " + transcript.getText());
            mic.performClick();
        }
    }

    private static void save(Activity activity, String file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
