/*
 * Runs the app headlessly under Robolectric from a plain main method. main picks the graphics mode
 * and runs the nested Run test through JUnit; Run starts the local StandInServer, opens the
 * launcher activity and keeps bringing up each activity the app starts until none appears for
 * three seconds. It then prints the final screen's class name and visible texts and, when the
 * native runtime library is on the classpath, renders that screen to a PNG. The process exits with
 * 0 only if that test passed.
 */
package com.apps.just4laughs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

import io.branch.referral.Branch;
import stubs.server.StandInServer;

/**
 * The start command (see README): starts the backend and calling-server stand-ins, launches the
 * manifest's launcher activity under Robolectric, follows the activities it starts, then prints
 * the screen it reached with its visible texts and, where the machine has Robolectric's native
 * graphics, writes it to the PNG file the start.picture property names.
 */
public class AppStart {

    /**
     * Looks on the classpath for Robolectric's native runtime library for this OS and CPU; on
     * 64-bit Intel Linux, for example, the resource is
     * "native/linux/x86_64/librobolectric-nativeruntime.so". Any OS not containing "mac" counts as
     * linux, and any architecture other than amd64 or x86_64 as aarch64.
     */
    private static final boolean NATIVE_GRAPHICS = AppStart.class.getClassLoader().getResource("native/"
            + (System.getProperty("os.name").toLowerCase().contains("mac") ? "mac" : "linux") + "/"
            + (System.getProperty("os.arch").matches("amd64|x86_64") ? "x86_64" : "aarch64")
            + "/librobolectric-nativeruntime." + (System.getProperty("os.name").toLowerCase().contains("mac") ? "dylib" : "so")) != null;

    public static void main(String[] args) {
        // Set before the test class runs so the Robolectric runner sees it; LEGACY lets the run go
        // ahead without the native library.
        System.setProperty("robolectric.graphicsMode", NATIVE_GRAPHICS ? "NATIVE" : "LEGACY");
        Result result = JUnitCore.runClasses(Run.class);
        // Failure traces go to stdout so they appear with the rest of the run's output.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void start() throws Exception {
            StandInServer server = StandInServer.start(8765);
            Branch.getInstance().disableTracking(true);
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = null;
            // quietUntil is a sliding window: each launch pushes it three seconds ahead, so with
            // launches at 0 s and 1.2 s the loop ends at about 4.2 s.
            long quietUntil = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < quietUntil) {
                if (intent != null) {
                    System.out.println("-> " + intent.getComponent().getShortClassName());
                    // setup() takes the activity through create, start, resume and visible as
                    // Android would; the previous screen is left where it was.
                    screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class), intent).setup().get();
                    quietUntil = System.currentTimeMillis() + 3000;
                }
                // idleFor advances the paused main looper's clock and runs what falls due, so
                // delayed posts fire; the real sleep gives background threads time to post their
                // results.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
                // Pops the oldest started-activity intent not yet taken, or null when there is
                // none.
                intent = shadowOf(app).getNextStartedActivity();
            }
            // screen is the last activity brought up; if no launch intent was ever found it is
            // still null and this line throws, failing the run.
            View decor = screen.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            printTexts(decor);
            if (NATIVE_GRAPHICS) {
                // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps the alpha
                // channel in the PNG.
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                // The output path comes from the start.picture system property, relative to the
                // working directory, defaulting to start-screen.png.
                String picture = System.getProperty("start.picture", "start-screen.png");
                try (FileOutputStream out = new FileOutputStream(picture)) {
                    // PNG is lossless, so the quality argument has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture: " + picture);
            }
            server.stop();
        }

        private static void printTexts(View view) {
            // A view that is not VISIBLE hides its whole subtree, so the walk stops there.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
