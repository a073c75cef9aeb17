package com.synolix.boxiptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app by hand (README): `mvn -q test -Dtest=RunApp`. Its name keeps it out of `mvn test`.
 * The stand-in servers start first; SplashActivity starts as the launcher would start it, and the
 * screen and dialog it reaches are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void start() throws Exception {
        // Starts the servers before the splash screen's first request.
        TestSupport.server();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peek leaves the intent in place; getNextStartedActivity below takes it.
        TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("== SplashActivity opened " + next.getComponent().getClassName());
        // Builds whichever screen the splash chose, from the intent's class name, with that
        // intent.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println("== Screen:\n" + TestSupport.texts(screen.getWindow().getDecorView()));
        // Only DeviceStatus has the refresh button, and it leads to the dialog.
        if (screen instanceof DeviceStatus) {
            screen.findViewById(R.id.btn_refresh_ds).performClick();
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("== Dialog:\n" + TestSupport.texts(dialog.getWindow().getDecorView()));
        }
    }
}
