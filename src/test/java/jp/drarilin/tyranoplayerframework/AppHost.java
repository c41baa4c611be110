/*
 * Plays the phone for a manual run: start builds the launcher activity with launch, advances the
 * clock so the splash moves on, builds the activity it asked for and prints each screen with show.
 * The StubServer lives for the whole run in try-with-resources and closes when start returns.
 */
package jp.drarilin.tyranoplayerframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import webservices.StubServer;

/**
 * The app's start (README: mvn -q test -Dtest=AppHost), left out of the test run. It does a phone's
 * part under Robolectric: starts the manifest's launcher activity, lets 5 s pass, starts the activity
 * that one asks for, with the stand-in web services of stubs/ serving stubs/services.json, and prints
 * what is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        // The path is relative to the working directory, so the run needs stubs/ there.
        String data = new String(Files.readAllBytes(Paths.get("stubs/services.json")), StandardCharsets.UTF_8);
        try (StubServer server = new StubServer(new JSONObject(data))) {
            Context context = RuntimeEnvironment.getApplication();
            // getLaunchIntentForPackage resolves the manifest's launcher activity; without one it
            // gives null and launch fails.
            Activity splash = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
            show(splash);
            // Advances the paused main looper's clock by 5 s, running the splash's delayed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // Null if the splash started nothing, in which case the next line throws.
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("5 s later the splash is " + (splash.isFinishing() ? "finishing" : "still up") + " and asks for " + next.getComponent().getShortClassName());
            Activity main = launch(next);
            long deadline = System.currentTimeMillis() + 10000;
            // Two answered GETs, the count one check run gives in the tests; at most 10 s.
            while (server.answered.get() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            Thread.sleep(500);
            // Runs the main-looper tasks that the answers queued, such as showing dialogs, before
            // printing.
            shadowOf(Looper.getMainLooper()).idle();
            show(main);
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // asSubclass fails with ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void show(Activity activity) {
        System.out.println("On screen: " + activity.getClass().getSimpleName());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Shown dialogs include ones since closed, so only those still showing are printed.
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                StringBuilder line = new StringBuilder("  Dialog \"" + shadowOf(alert).getTitle() + "\": " + shadowOf(alert).getMessage());
                for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = alert.getButton(which);
                    // A hidden button, such as the forced update's positive one, is left out of
                    // the line.
                    if (button.getVisibility() == View.VISIBLE) {
                        line.append(" [").append(button.getText()).append(']');
                    }
                }
                System.out.println(line);
            }
        }
    }
}
