/*
 * Checks the app update end to end against a local HTTP server that serves a folder of APK files.
 * Each test starts TabsFragment and either waits for the start-up check or clicks card_view8 in
 * More. It then picks the InstallApkService start out of the application's started services.
 * installerGetsTheRelease runs that service and checks that the installer activity gets a file
 * with the served bytes. setUp gives every test empty preferences, a fresh server folder and an
 * empty FileProvider cache, and tearDown stops the server.
 */
package com.talvivo.gloantivirus;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.PreferenceStore;
import com.talvivo.TestSupport;
import com.talvivo.services.InstallApkService;
import com.talvivo.services.UpdateServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app update: a newer release on the stand-in server is downloaded by InstallApkService and
 * handed to the package installer, at start and from More → Check for update.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateServiceTest.PostingResultReceiver.class)
public class AppUpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File dir;
    private HttpServer server;
    /**
     * The served file's content, compared byte for byte with the downloaded file.
     */
    private final byte[] release = "the bytes of release 2".getBytes();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // commit, not apply, so the preferences are already empty before the activity reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        dir = tmp.newFolder("server");
        server = TestSupport.startServer(dir);
        // FileProvider keeps its roots in a static cache, which would still name an earlier test's storage
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() {
        // A delay of 0 frees the port at once for the next test's server.
        server.stop(0);
    }

    private Intent startedInstallService() {
        // getNextStartedService removes each intent it returns, so starts of other services are
        // dropped and a later call sees only newer starts. Returns null when none is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(InstallApkService.class.getName()))
                return intent;
        return null;
    }

    /** Runs the started InstallApkService and checks the installer gets the downloaded release. */
    private void installerGetsTheRelease(Intent install) throws Exception {
        // "2.0" is the version carried in the served file name app-2-2.0.apk that the tests write.
        assertEquals("2.0", install.getStringExtra(Constants.ExtraKey.VERSIONNAME.name()));
        // Runs the service directly with flags 0 and start id 1, since Robolectric only records
        // that a start was asked for.
        Robolectric.buildService(InstallApkService.class, install).create().startCommand(0, 1);
        final Intent[] installer = new Intent[1];
        // Waits for the first started activity, which is taken to be the installer.
        assertTrue(TestSupport.idleUntil(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        String name = app.getString(R.string.app_name) + "-2.0";
        assertEquals(name, installer[0].getData().getLastPathSegment());
        // The file is named like the URI's last segment and lies in the app's external files
        // folder; its bytes must equal the served release.
        assertTrue(Arrays.equals(release, Files.readAllBytes(new File(app.getExternalFilesDir(null), name).toPath())));
    }

    /** Gives an answer from the server two seconds to arrive. */
    private static void idleAWhile() throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        // The condition turns true after two seconds of real time. Its result is ignored, since
        // only the elapsed time matters.
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void startWithNetworkDownloadsTheNewerReleaseForTheInstaller() throws Exception {
        Files.write(new File(dir, "app-2-2.0.apk").toPath(), release);
        PreferenceStore.setFirstInstallForUpdate(true); // not the first launch

        Robolectric.buildActivity(TabsFragment.class).setup();

        final Intent[] install = new Intent[1];
        assertTrue(TestSupport.idleUntil(() -> (install[0] = startedInstallService()) != null));
        installerGetsTheRelease(install[0]);
    }

    @Test
    public void checkForUpdateInMoreDownloadsTheNewerReleaseForTheInstaller() throws Exception {
        Files.write(new File(dir, "app-2-2.0.apk").toPath(), release);
        TabsFragment tabs = Robolectric.buildActivity(TabsFragment.class).setup().get();
        // Lets the activity's start-up work run before the click.
        shadowOf(Looper.getMainLooper()).idle();

        tabs.findViewById(R.id.card_view8).performClick();

        final Intent[] install = new Intent[1];
        assertTrue(TestSupport.idleUntil(() -> (install[0] = startedInstallService()) != null));
        installerGetsTheRelease(install[0]);
    }

    @Test
    public void noNewerReleaseOrNoNetworkChangesNothing() throws Exception {
        // No file newer than the installed version, so neither the start-up check nor the click
        // should start InstallApkService.
        Files.write(new File(dir, "app-1.apk").toPath(), release); // the installed versionCode
        PreferenceStore.setFirstInstallForUpdate(true);

        // at start: no newer release
        TabsFragment tabs = Robolectric.buildActivity(TabsFragment.class).setup().get();
        idleAWhile();
        assertNull(startedInstallService());
        assertNull(ShadowToast.getLatestToast());

        // More → Check for update: says it is up to date
        tabs.findViewById(R.id.card_view8).performClick();
        // The click answers with a toast once the server's reply arrives.
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(app.getString(R.string.up_to_date), ShadowToast.getTextOfLatestToast());
        assertNull(startedInstallService());

        // no network: a newer release is not even asked for; More shows the snackbar
        Files.write(new File(dir, "app-2-2.0.apk").toPath(), release);
        // With no active network, the newly built activity sees no connection, so the newer file
        // written above is never requested.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tabs = Robolectric.buildActivity(TabsFragment.class).setup().get();
        tabs.findViewById(R.id.card_view8).performClick();
        // Runs the click's main-thread work, which shows the snackbar.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = tabs.findViewById(R.id.snackbar_text);
        assertEquals(app.getString(R.string.no_internet_available), snackbar.getText().toString());
        idleAWhile();
        assertNull(startedInstallService());
        // Still only the up-to-date toast from the earlier click; the no-network path shows a
        // snackbar, not a toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
