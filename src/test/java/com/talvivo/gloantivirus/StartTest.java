/*
 * Drives the start-up path: Splash's permission request and hand-off, the Tutorial slides and
 * their SMS question, and the PrivacyPolicy links and Next button. Each test begins with cleared
 * preferences and no saved app list file, then calls TestSupport.allowTap. Permission answers are
 * passed straight into onRequestPermissionsResult through answer. Started screens are read from
 * the shadow's queue, skipping intents that have no component. The policy test serves two HTML
 * files from a temporary folder and reads back the URLs the screen opens.
 */
package com.talvivo.gloantivirus;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.PreferenceStore;
import com.talvivo.TestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start (Splash), the tutorial and the EULA/privacy policy screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The exact order in which Splash is expected to request the permissions; it is compared with
     * assertArrayEquals.
     */
    private static final String[] SPLASH_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_SMS};

    /**
     * Each test gets its own directory, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // The saved app list is removed, so the first test can only find it if it was written
        // during that run.
        app.deleteFile(Constants.PrefKey.APPSINFO.name());
        TestSupport.allowTap();
    }

    /** The job: launched, permissions granted at the prompt, the logo moves, the apps are saved, Tutorial opens. */
    @Test
    public void splashAsksGrantedMovesLogoSavesAppsAndOpensTutorial() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Splash is expected to request code 145 with the three permissions in order.
        assertEquals(145, request.requestCode);
        assertArrayEquals(SPLASH_PERMISSIONS, request.requestedPermissions);

        // After the grant, Tutorial opens, the logo ends at translationY −150 and the text is
        // visible.
        answer(splash, request, PackageManager.PERMISSION_GRANTED);
        assertEquals(Tutorial.class.getName(), nextScreen(splash));
        assertEquals(-150f, splash.splashIcon.getTranslationY(), 0.01f);
        assertEquals(View.VISIBLE, splash.splashText.getVisibility());
        assertTrue(splash.isFinishing());
        @SuppressWarnings("unchecked")
        List<AppInfo> apps = (List<AppInfo>) AppHelper.loadObject(app, Constants.PrefKey.APPSINFO.name());
        // The saved list must include this app's own package.
        assertTrue(apps.stream().anyMatch(a -> app.getPackageName().equals(a.packageName)));
    }

    /** Splash opens the next screen by the stored state. */
    @Test
    public void splashOpensTheScreenTheStoredStateCallsFor() throws Exception {
        // With everything pre-granted, Splash asks for nothing. Each stored flag moves the next
        // screen one step: nothing set gives Tutorial, tutorial read gives PrivacyPolicy, EULA
        // accepted gives OTPVerify, and verified gives TabsFragment.
        shadowOf(app).grantPermissions(SPLASH_PERMISSIONS);
        assertEquals(Tutorial.class.getName(), startedFromSplash());
        PreferenceStore.setTutorialRead(true);
        assertEquals(PrivacyPolicy.class.getName(), startedFromSplash());
        PreferenceStore.setEulaAccepted(true);
        assertEquals(OTPVerify.class.getName(), startedFromSplash());
        PreferenceStore.setVerified(true);
        assertEquals(TabsFragment.class.getName(), startedFromSplash());
    }

    /** Denied with a rationale: a toast. Denied for good: the app's settings; back with all granted, the start goes on. */
    @Test
    public void splashDeniedToastsOrSendsToSettingsAndGoesOnOnReturn() throws Exception {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        Splash splash = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The prompt intent queued by setup is cleared, so the null check below sees only what the
        // denial started.
        shadowOf(splash).clearNextStartedActivities();
        // With the rationale answer true, the denial only shows "Permission denied" and starts
        // nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_SMS, true);
        answer(splash, request, PackageManager.PERMISSION_DENIED);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Back with only some of them granted: the retry dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        controller.pause().resume();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        // With the rationale answer false, the same denial sends the user to the app's details
        // page, with a package: URI for this app.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_SMS, false);
        answer(splash, request, PackageManager.PERMISSION_DENIED);
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(app).grantPermissions(SPLASH_PERMISSIONS);
        // The full return cycle from that page is replayed after everything is granted; Splash
        // then goes on to Tutorial.
        controller.pause().stop().restart().start().resume();
        assertEquals(Tutorial.class.getName(), nextScreen(splash));
    }

    /** The job: Continue shows the three slides, Next moves on, the last one asks for SMS and leaves for the policy. */
    @Test
    public void tutorialSlidesAskForSmsAndLeaveForThePolicy() throws Exception {
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        // Continue hides the first screen and shows a pager of three slides.
        tutorial.btnContinue.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, tutorial.viewpager_layout.getVisibility());
        assertEquals(View.GONE, tutorial.tutorial_first_screen.getVisibility());
        assertEquals(3, tutorial.view_pager.getAdapter().getCount());

        // Each slide's Next button moves the pager one page; the button on the last slide reads
        // letsgo.
        nextButton(tutorial.view_pager, 0).performClick();
        assertEquals(1, tutorial.view_pager.getCurrentItem());
        nextButton(tutorial.view_pager, 1).performClick();
        assertEquals(2, tutorial.view_pager.getCurrentItem());
        Button letsGo = nextButton(tutorial.view_pager, 2);
        assertEquals(tutorial.getString(R.string.letsgo), letsGo.getText().toString());
        letsGo.performClick();

        // The last slide asks for RECEIVE_SMS and then READ_SMS. The grant sets both scan links
        // and tutorial read, opens PrivacyPolicy and finishes the tutorial.
        ShadowActivity.PermissionsRequest request = shadowOf(tutorial).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS),
                Arrays.asList(request.requestedPermissions));
        answer(tutorial, request, PackageManager.PERMISSION_GRANTED);
        assertTrue(PreferenceStore.isScanLinks());
        assertTrue(PreferenceStore.isTutorialRead());
        assertEquals(PrivacyPolicy.class.getName(), started(tutorial));
        assertTrue(tutorial.isFinishing());
    }

    /** A refused SMS answer turns scan-links off (for good: the settings too); an accepted EULA leads to the tabs. */
    @Test
    public void tutorialAnswerSetsScanLinksAndTheNextScreen() throws Exception {
        // Scan links starts on, so the denial shows as the flag turning false. The EULA is already
        // accepted, so the next screen is TabsFragment rather than the policy.
        PreferenceStore.setScanLinks(true);
        PreferenceStore.setEulaAccepted(true);
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        String[] sms = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(sms[0], true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(sms[1], true);
        // Called directly, without any prompt. With the rationale answer true for both
        // permissions, this is a plain denial.
        tutorial.onRequestPermissionsResult(145, sms, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(PreferenceStore.isScanLinks());
        assertEquals(TabsFragment.class.getName(), started(tutorial));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(sms[1], false);
        // An empty results array, with the rationale answer now false for READ_SMS, starts
        // TabsFragment and then the app's details page, in that order.
        tutorial.onRequestPermissionsResult(145, sms, new int[0]);
        assertEquals(TabsFragment.class.getName(), started(tutorial));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(tutorial).getNextStartedActivity().getAction());
    }

    /** The job: the two links open their pages on the server; Next records acceptance and opens OTPVerify. */
    @Test
    public void privacyPolicyLinksAndNext() throws Exception {
        // The two files are served from the temporary folder. fetch reads them back through the
        // URLs the links open, which must begin with Constants.SERVER.
        Files.write(new File(dir.getRoot(), "eula.html").toPath(), "<p>EULA</p>".getBytes("UTF-8"));
        Files.write(new File(dir.getRoot(), "privacy-policy.html").toPath(), "<p>Privacy</p>".getBytes("UTF-8"));
        HttpServer server = TestSupport.startServer(dir.getRoot());
        try {
            PrivacyPolicy policy = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
            policy.eulaText.performClick();
            assertEquals("<p>EULA</p>", fetch(shadowOf(policy).getNextStartedActivity()));
            policy.privacyText.performClick();
            assertEquals("<p>Privacy</p>", fetch(shadowOf(policy).getNextStartedActivity()));

            // Next stores acceptance of the EULA. It opens OTPVerify while the user is unverified
            // and TabsFragment once verified.
            policy.nextButton.performClick();
            assertTrue(PreferenceStore.isEulaAccepted());
            assertEquals(OTPVerify.class.getName(), started(policy));
            assertTrue(policy.isFinishing());

            PreferenceStore.setVerified(true);
            PrivacyPolicy again = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
            again.nextButton.performClick();
            assertEquals(TabsFragment.class.getName(), started(again));
        } finally {
            // The server is stopped in finally, so it stops even when an assertion fails.
            server.stop(0);
        }
    }

    private static String fetch(Intent view) throws Exception {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith(Constants.SERVER));
        // Opens a real HTTP connection; try-with-resources closes the stream.
        try (InputStream in = new URL(view.getDataString()).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static String started(Activity activity) {
        // Throws NullPointerException when no activity was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void answer(Activity activity, ShadowActivity.PermissionsRequest request, int result) {
        // Every requested permission gets the same result, passed back with the request's own code
        // and order.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private String startedFromSplash() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // No request means Splash found every permission already granted.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        return nextScreen(splash);
    }

    private static String nextScreen(Splash splash) throws Exception {
        // Splash must finish before the queue is read. The loop skips intents without a component
        // and throws NullPointerException if the queue runs out first.
        assertTrue(TestSupport.idleUntil(() -> splash.isFinishing()));
        Intent next;
        do {
            next = shadowOf(splash).getNextStartedActivity(); // past the permission prompt
        } while (next.getComponent() == null);
        return next.getComponent().getClassName();
    }

    private static Button nextButton(ViewPager pager, int position) {
        // Pages are matched by the button's tag rather than by child index. Only pages the pager
        // has already created can be found; any other position ends in AssertionError.
        for (int i = 0; i < pager.getChildCount(); i++) {
            Button button = pager.getChildAt(i).findViewById(R.id.btn_next);
            if (Integer.valueOf(position).equals(button.getTag()))
                return button;
        }
        throw new AssertionError("no page " + position);
    }

}
