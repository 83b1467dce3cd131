/*
 * Runs the real startup path and prints each step instead of asserting, so it fails only on an
 * exception. If the privacy dialog is showing, it prints its title, message and buttons and
 * presses the one whose label equals the press property, then idles the looper so the click takes
 * effect. It then reports whether PrivacyActivity is finishing and what it started. If something
 * was started, it builds MainActivity from that intent and prints the content view, the Egret root
 * view and the registered interface names.
 */
package org.egret.android_template;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would (launcher intent from the manifest) and prints
 * what it shows. -Dpress=同意 or -Dpress=不同意 presses that button of the privacy dialog.
 * Run: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        ActivityController<PrivacyActivity> privacy = Robolectric.buildActivity(PrivacyActivity.class, launch).setup();
        // Null when the activity showed no dialog, for example after an agreement saved earlier in
        // the same run.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
            Button agree = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button refuse = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            System.out.println("buttons: [" + agree.getText() + "] [" + refuse.getText() + "]");
            // With no -Dpress given, neither button is pressed unless one has an empty label, and
            // the dialog stays open.
            String press = System.getProperty("press", "");
            // getText returns a CharSequence, so it is turned into a String for the equals check.
            if (press.equals(agree.getText().toString())) agree.performClick();
            if (press.equals(refuse.getText().toString())) refuse.performClick();
            ShadowLooper.idleMainLooper();
        }
        System.out.println("PrivacyActivity finishing: " + privacy.get().isFinishing());
        Intent next = shadowOf(privacy.get()).getNextStartedActivity();
        System.out.println("started: " + (next == null ? "nothing" : next.getComponent().getClassName()));
        if (next != null) {
            // Building from the started intent gives MainActivity whatever extras PrivacyActivity
            // passed along.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            System.out.println("content: " + main.findViewById(android.R.id.content).getClass().getSimpleName()
                    + " > " + main.nativeAndroid.getRootFrameLayout().getClass().getSimpleName());
            System.out.println("game interfaces: " + main.nativeAndroid.externalInterfaces.keySet());
        }
    }
}
