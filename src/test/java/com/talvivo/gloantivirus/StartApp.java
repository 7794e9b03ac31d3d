/*
 * A manual run that prints what the app shows after start-up, rather than asserting anything. It
 * launches Splash with the launcher intent and grants whatever Splash requested. It then polls the
 * main looper until Splash starts an activity that names a component. That screen is built from
 * the same intent, and its shown, non-empty texts are printed depth-first. If nothing is handed on
 * within the polling budget, it prints a message and returns without failing.
 */
package com.talvivo.gloantivirus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as Android runs it: launches the LAUNCHER intent, answers the permission prompts
 * with "Allow", lets the main looper run until Splash has handed on, then prints the screen that shows
 * and its visible texts. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // If Splash requested nothing, for example because everything is already granted, the
        // answer step is skipped.
        if (request != null) {
            // Granting in the shadow first means any check Splash makes while handling the result
            // finds the permissions granted.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        Intent next = null;
        // The loop runs at most 100 rounds of 200 ms of looper time, 20 s in all. Each round also
        // sleeps 50 ms of real time so work on other threads can progress.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            next = shadow.getNextStartedActivity();
            // An intent with no component is the permission prompt and is passed over.
            if (next != null && next.getComponent() == null)
                next = null; // the permission prompt
        }
        if (next == null) {
            System.out.println("Splash did not hand on");
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(screen, next).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getSimpleName());
        printTexts(shown.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // Only TextViews that are shown and have text are printed. Every ViewGroup's children are
        // visited in order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
