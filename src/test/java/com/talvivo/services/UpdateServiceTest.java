/*
 * Each test writes update zips into a temporary folder and serves them with
 * TestSupport.startServer. It then runs UpdateService and judges the result from the status
 * bundles sent to the application's ResultReceiver and from the stored database version. The
 * PostingResultReceiver shadow delivers those bundles on the receiver's handler, here the main
 * looper, so they arrive only while TestSupport.idleUntil lets the looper run. setUp resets the
 * static UpdateService.isRunning flag and sets the version to 9, and tests that need another
 * version set it after that. tearDown stops whichever server the test started. The first test also
 * drives the update from the dashboard and then runs a scan against the updated signatures.
 */
package com.talvivo.services;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.Constants.ExtraKey;
import com.systweak.androidantimalware.Constants.PrefKey;
import com.systweak.androidantimalware.PreferenceStore;
import com.talvivo.TestSupport;
import com.talvivo.gloantivirus.R;
import com.talvivo.gloantivirus.TabsFragment;
import com.talvivo.gloantivirus.UILApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signature-database update against the stand-in server serving update zips each test makes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateServiceTest.PostingResultReceiver.class)
public class UpdateServiceTest {

    /** ResultReceiver.send as Android does it: on the receiver's handler (Robolectric's runs it on the sender's thread). */
    @Implements(ResultReceiver.class)
    public static class PostingResultReceiver {
        /**
         * Robolectric fills this with the ResultReceiver instance being shadowed, so send can
         * reach its handler and its onReceiveResult.
         */
        @RealObject
        private ResultReceiver real;

        @Implementation
        protected void send(final int resultCode, final Bundle resultData) {
            // mHandler is the Handler passed to the constructor. It is read by reflection because
            // ResultReceiver has no public getter for it.
            Handler handler = ReflectionHelpers.getField(real, "mHandler");
            // onReceiveResult is protected, so it is called reflectively with explicit parameter
            // types, letting the int overload resolve.
            Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                    ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                    ReflectionHelpers.ClassParameter.from(Bundle.class, resultData));
            // With no handler, the result is delivered at once on the calling thread, as Android
            // does for a local receiver created without one.
            if (handler != null)
                handler.post(deliver);
            else
                deliver.run();
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File dir;
    private HttpServer server;
    /**
     * These bytes become classes.dex and resources.arsc of the APK built in the first test, and
     * their hashes go into the update rows. Every test builds them, but only that test reads them.
     */
    private final byte[] dex = "dex of an app the update knows".getBytes();
    private final byte[] arsc = "resources of an app the update knows".getBytes();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = tmp.newFolder("server");
        // isRunning is static, so it is reset here to keep a value left by an earlier test from
        // carrying into this one.
        UpdateService.isRunning = false;
        // Version 9 is the starting point for every test; the versions the server lists are
        // compared against it.
        PreferenceStore.setDbVersion(9);
    }

    @After
    public void tearDown() {
        // server stays null when a test fails before starting one.
        if (server != null)
            server.stop(0);
    }

    /** Writes zip: an update DB whose malware_hashes table holds the (hash, entry, mt) triples. */
    public static void updateZip(File zip, String... rows) throws Exception {
        File db = File.createTempFile("update", ".db");
        // createTempFile leaves an empty file; deleting it lets openOrCreateDatabase create a
        // fresh database at that path rather than open a file that is not one.
        db.delete();
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        sql.execSQL("CREATE TABLE malware_hashes (hash TEXT, entry TEXT, mt TEXT)");
        // Rows are read three at a time as hash, entry and mt. A count that is not a multiple of
        // three throws ArrayIndexOutOfBoundsException, and no rows give an empty but valid table,
        // as daily-11 in the second test uses.
        for (int i = 0; i < rows.length; i += 3) {
            ContentValues values = new ContentValues();
            values.put("hash", rows[i]);
            values.put("entry", rows[i + 1]);
            values.put("mt", rows[i + 2]);
            sql.insert("malware_hashes", null, values);
        }
        // The database is closed before its bytes are read, so the zip gets the whole written
        // file.
        sql.close();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("update.db"));
            out.write(Files.readAllBytes(db.toPath()));
        }
        db.delete();
    }

    /** Runs the update with a receiver of its status bundles; returns them when the update has ended. */
    private List<Bundle> runUpdate() throws Exception {
        final List<Bundle> statuses = new ArrayList<>();
        // The receiver's handler is on the main looper, so with the shadow above, statuses is
        // appended to only from main-looper tasks.
        UILApplication.getInstance().setResultReceiver(new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                statuses.add(resultData);
            }
        });
        // Builds the service by hand and starts it with flags 0 and start id 1.
        Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class)).create().startCommand(0, 1);
        // The wait ends once there is more than one status and the last one reports the update no
        // longer running, so a single first status cannot end it alone.
        TestSupport.idleUntil(() -> statuses.size() > 1
                && !statuses.get(statuses.size() - 1).getBoolean(ExtraKey.ISUPDATERUNNING.name()));
        return statuses;
    }

    private static boolean upToDate(List<Bundle> statuses) {
        // Only the last status decides up to date, since earlier ones are sent while the update
        // runs.
        return statuses.get(statuses.size() - 1).getBoolean(ExtraKey.ISUPTODATE.name());
    }

    @Test
    public void dashboardUpdatesDatabaseAndNextScanFindsTheNewSignature() throws Exception {
        String dexHash = TestSupport.sha1Base64(dex), arscHash = TestSupport.sha1Base64(arsc);
        // Starting from local version 9, all three files are newer: complete 10 names
        // resources.arsc Old.Name, daily 11 adds classes.dex as Trojan.Eleven, and daily 12
        // renames resources.arsc to Trojan.Twelve.
        updateZip(new File(dir, "complete-10.zip"), arscHash, "resources.arsc", "Old.Name");
        updateZip(new File(dir, "daily-11.zip"), dexHash, "classes.dex", "Trojan.Eleven");
        updateZip(new File(dir, "daily-12.zip"), arscHash, "resources.arsc", "Trojan.Twelve");
        server = TestSupport.startServer(dir);

        TabsFragment tabs = Robolectric.buildActivity(TabsFragment.class).setup().get();
        final List<String> shown = new ArrayList<>();
        ((TextView) tabs.findViewById(R.id.db_version)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        Intent update;
        // Skips the other services the dashboard started until it finds UpdateService. If none was
        // started, getNextStartedService returns null and the loop ends in a NullPointerException.
        while (!(update = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(UpdateService.class.getName()))
            ;
        // The started intent is only recorded, not run, so the test builds the service from it to
        // carry out the update.
        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
        assertTrue(TestSupport.idleUntil(() -> shown.contains(tabs.getString(R.string.up_to_date))));

        assertEquals(tabs.getString(R.string.db_update_process), shown.get(0));
        assertEquals(tabs.getString(R.string.up_to_date), shown.get(shown.size() - 1));
        // The version label reads the db_version string, then " - ", then the new version 12.
        assertEquals(tabs.getString(R.string.db_version) + " - 12", ((TextView) tabs.findViewById(R.id.version_txt)).getText().toString());
        assertEquals(12, PreferenceStore.getDbVersion());

        // the next scan finds an installed app by the hashes of the complete (10) and the daily
        // updates (11 brought classes.dex, 12 then replaced the name for resources.arsc)
        AppInfo known = new AppInfo();
        known.packageName = "com.example.known";
        known.appName = "Known";
        known.sourceDir = TestSupport.makeApk(tmp.newFile("known.apk"), dex, arsc).getPath();
        // One installed app whose APK holds exactly the dex and arsc bytes hashed above; the scan
        // is expected to take its app list from this saved object.
        AppHelper.saveObject(app, PrefKey.APPSINFO.name(), new ArrayList<>(Collections.singletonList(known)));
        Intent scan = new Intent(app, ScannerService.class).putExtra(ExtraKey.SCANTYPE.name(), 0);
        ServiceController<ScannerService> scanner = Robolectric.buildService(ScannerService.class, scan).create().startCommand(0, 1);
        // Waits until the scanner stops itself, then destroys it before reading what it saved.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(scanner.get()).isStoppedBySelf()));
        scanner.destroy();
        @SuppressWarnings("unchecked")
        List<AppInfo> found = (List<AppInfo>) AppHelper.loadObject(app, PrefKey.SAVEMALWARES.name());
        assertEquals(1, found.size());
        // Both files of the APK match, yet exactly one entry is expected, named by the newest
        // update (12), not by Old.Name or Trojan.Eleven.
        assertEquals("Trojan.Twelve", found.get(0).malwareType);
    }

    @Test
    public void onlyUpdatesNewerThanTheLocalVersionAreFetched() throws Exception {
        // not newer than local version 10: fetching either would fail the update
        Files.write(new File(dir, "complete-10.zip").toPath(), "not a zip".getBytes());
        Files.write(new File(dir, "daily-10.zip").toPath(), "not a zip".getBytes());
        // A valid zip with an empty table, enough to move the version to 11 without adding
        // signatures.
        updateZip(new File(dir, "daily-11.zip"));
        server = TestSupport.startServer(dir);
        // Overrides the 9 from setUp; with local version 10, only daily-11 is newer than it.
        PreferenceStore.setDbVersion(10);

        assertTrue(upToDate(runUpdate()));
        assertEquals(11, PreferenceStore.getDbVersion());

        // nothing newer: up to date, nothing changes
        assertTrue(upToDate(runUpdate()));
        assertEquals(11, PreferenceStore.getDbVersion());
    }

    @Test
    public void serverErrorOrBadZipEndsTheUpdateWithoutChangingTheVersion() throws Exception {
        server = TestSupport.startServer(dir);
        // A directory named like a zip is listed in the manifest, but the server serves only plain
        // files, so the download answers 404.
        new File(dir, "complete-10.zip").mkdir(); // listed, but the server answers 404
        // A failed fetch leaves the update not up to date and the version unchanged at 9.
        assertFalse(upToDate(runUpdate()));
        assertEquals(9, PreferenceStore.getDbVersion());

        // The directory must be deleted before a file can be written at the same path.
        new File(dir, "complete-10.zip").delete();
        Files.write(new File(dir, "complete-10.zip").toPath(), "not a zip".getBytes());
        assertFalse(upToDate(runUpdate()));
        assertEquals(9, PreferenceStore.getDbVersion());
    }
}
