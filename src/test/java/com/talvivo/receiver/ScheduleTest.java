/*
 * Tests the scheduled-scan chain: a broadcast to AlarmReciever either starts UpdateService when
 * online or starts ScannerService at once when offline, and in both cases re-arms the alarm within
 * a day. Boot and power-on broadcasts arm it again. setUp clears the default preferences and
 * resets UpdateService.isRunning, since both persist across tests. A local HTTP server serves an
 * update zip so the update can finish, after which the default scan type starts. The class also
 * installs a shadow taken from UpdateServiceTest.
 */
package com.talvivo.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.PreferenceStore;
import com.talvivo.TestSupport;
import com.talvivo.gloantivirus.UILApplication;
import com.talvivo.services.ScannerService;
import com.talvivo.services.UpdateService;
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
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scheduled scans: the alarm updates, scans and re-arms, boot arms again (Settings arming it: SettingsTest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateServiceTest.PostingResultReceiver.class)
public class ScheduleTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ShadowAlarmManager alarms;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // A static flag, reset so an earlier test in the same run cannot leave it set.
        UpdateService.isRunning = false;
    }

    @After
    public void tearDown() {
        // Stops the server at once, only when a test started one.
        if (server != null)
            server.stop(0);
    }

    /** Scheduled scans on, every day at a time one hour before now. */
    private static void scheduled() {
        PreferenceStore.setScanEnabled(true);
        // One hour before now puts the next daily occurrence about 23 hours ahead, inside the DAY
        // window that assertArmedWithin checks.
        PreferenceStore.setScheduleScanTime(System.currentTimeMillis() - 60 * 60 * 1000L);
    }

    /**
     * Skips started-service intents without a component, recursing until it finds an explicit one
     * or the queue is empty (null).
     */
    private Intent nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null || intent.getComponent() != null ? intent : nextStartedService();
    }

    /**
     * Checks that the alarm's operation targets AlarmReciever and fires strictly after now and no
     * later than now plus interval.
     */
    private static void assertArmedWithin(long interval, ShadowAlarmManager.ScheduledAlarm alarm) {
        assertNotNull("alarm armed", alarm);
        assertEquals(AlarmReciever.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        long now = System.currentTimeMillis();
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + interval);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmUpdatesThenScansWithTheDefaultScanAndRearms() throws Exception {
        File dir = tmp.newFolder("server");
        // Version 10 in this zip is expected as the database version once the update ends.
        UpdateServiceTest.updateZip(new File(dir, "daily-10.zip"));
        server = TestSupport.startServer(dir);
        scheduled();
        // Sets default_scan to "0", the scan type expected after the update.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default_scan", "0").commit();
        // Arms the alarm one second ahead; the shadow then fires it without waiting.
        UILApplication.getInstance().scheduleAlarm(System.currentTimeMillis() + 1000);

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();

        Intent update = nextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        // The scan must not start until the update has finished.
        assertNull("no scan before the update ends", nextStartedService());
        // peek leaves the re-armed alarm in place.
        assertArmedWithin(DAY, alarms.peekNextScheduledAlarm());

        // Runs the update from the captured intent; it downloads from the local server.
        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
        final Intent[] scan = new Intent[1];
        // The one-element array lets the lambda hand back the intent it found.
        assertTrue(TestSupport.idleUntil(() -> (scan[0] = nextStartedService()) != null));
        assertEquals(10, PreferenceStore.getDbVersion());
        assertEquals(ScannerService.class.getName(), scan[0].getComponent().getClassName());
        assertEquals(0, scan[0].getIntExtra(Constants.ExtraKey.SCANTYPE.name(), -1));
        assertTrue(PreferenceStore.isScheduled());
    }

    @Test
    public void offlineWithTheBaseDatabaseScansAtOnceAndRearms() {
        scheduled();
        // A null active network makes the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        app.sendBroadcast(new Intent(app, AlarmReciever.class));
        idle();

        Intent scan = nextStartedService();
        assertEquals(ScannerService.class.getName(), scan.getComponent().getClassName());
        // With preferences cleared, the offline scan uses type 1.
        assertEquals(1, scan.getIntExtra(Constants.ExtraKey.SCANTYPE.name(), -1));
        assertNull(nextStartedService());
        // getNext removes the alarm, so the later peek sees only alarms armed afterwards.
        assertArmedWithin(DAY, alarms.getNextScheduledAlarm());

        // scheduled scans off: the alarm does nothing
        PreferenceStore.setScanEnabled(false);
        app.sendBroadcast(new Intent(app, AlarmReciever.class));
        idle();
        assertNull(nextStartedService());
        // With scans disabled, the alarm neither scans nor re-arms.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void bootOrPowerOnArmsTheAlarmAgain() {
        // Scans are off after setUp, so boot arms nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull("scheduled scans off: nothing armed", alarms.peekNextScheduledAlarm());

        scheduled();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // getNext consumes this alarm, so the next peek proves power-on armed a new one.
        assertArmedWithin(DAY, alarms.getNextScheduledAlarm());

        app.sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWERON"));
        idle();
        assertArmedWithin(DAY, alarms.peekNextScheduledAlarm());
    }
}
