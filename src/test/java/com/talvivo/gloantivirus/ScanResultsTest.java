/*
 * Tests Fix Now and the ScanResults list inside TabsFragment's Home stack. setUp writes an APK to
 * external storage and installs com.test.bad through MalwareScanTest.install; each test then saves
 * AppInfo threats under SAVEMALWARES, builds the activity and moves through the screens with taps
 * on the fragment that DashboardTest.homeTop returns. Delete, whitelist and clean-all are checked
 * against the list rows, the file on disk, the saved threat count and the uninstall intents, whose
 * results are handed back to TabsFragment by hand.
 */
package com.talvivo.gloantivirus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.PreferenceStore;
import com.talvivo.TestSupport;
import com.talvivo.services.ScannerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fix Now and the scan results (ScanResults) in the Home tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanResultsTest {

    private TabsFragment tabs;
    private File apk;

    @Before
    public void setUp() throws Exception {
        TestSupport.allowTap();
        // With first run off, the dashboard shows the saved threats instead of the first-run
        // state; fixNowOnFirstRunOffersTheScan sets it back on.
        PreferenceStore.setFirstRun(false);
        // The APK file on storage is the threat that Delete should remove from disk.
        apk = TestSupport.makeApk(new File(Environment.getExternalStorageDirectory(), "Download/bad.apk"),
                "dex".getBytes(), "arsc".getBytes());
        // The installed package com.test.bad is the threat whose Delete should ask the system to
        // uninstall it.
        MalwareScanTest.install(RuntimeEnvironment.getApplication(), "com.test.bad", "Bad App", "x".getBytes(), "y".getBytes());
    }

    private static AppInfo threat(String name, String pkg, String path, boolean isFile) {
        AppInfo info = new AppInfo();
        info.appName = name;
        info.packageName = pkg;
        info.sourceDir = path;
        info.isFile = isFile;
        // Marked as malware, with malwareType appearing in the row's malware_type text.
        info.isMalware = true;
        info.malwareType = "Trojan.Test";
        return info;
    }

    /** Saves the threats as a scan leaves them and opens the dashboard. */
    private void openDashboard(AppInfo... threats) throws Exception {
        ArrayList<AppInfo> list = new ArrayList<>(java.util.Arrays.asList(threats));
        // Saved under the same key the dashboard reads for its threats.
        AppHelper.saveObject(RuntimeEnvironment.getApplication(), Constants.PrefKey.SAVEMALWARES.name(), list);
        tabs = Robolectric.buildActivity(TabsFragment.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) throws Exception {
        // allowTap is repeated before every tap, as in setUp.
        TestSupport.allowTap();
        DashboardTest.homeTop(tabs).getView().findViewById(id).performClick();
        idle();
    }

    /** Dashboard → Fix Now → Remove threats. */
    private ListView openResults() throws Exception {
        // The Fix Now tap is skipped when FixNow is already on top, so the helper works both from
        // the dashboard and after a test has tapped Fix Now itself.
        if (!(DashboardTest.homeTop(tabs) instanceof FixNow))
            tap(R.id.fix_now);
        tap(R.id.fix_now_view_threats);
        assertTrue(DashboardTest.homeTop(tabs) instanceof ScanResults);
        return (ListView) DashboardTest.homeTop(tabs).getView().findViewById(R.id.malware_list);
    }

    /** Taps an item of the row's swipe menu (0 Whitelist, 1 Delete). */
    private void swipeMenu(ListView list, int row, int item) throws Exception {
        TestSupport.allowTap();
        // Each row view holds its content as child 0 and the swipe menu as child 1.
        ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(row)).getChildAt(1);
        menu.getChildAt(item).performClick();
        TestSupport.idleUntil(() -> true);
    }

    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static int saved() throws Exception {
        // A missing file counts as zero saved threats.
        if (!AppHelper.fileExists(RuntimeEnvironment.getApplication(), Constants.PrefKey.SAVEMALWARES.name()))
            return 0;
        return ((List<AppInfo>) AppHelper.loadObject(RuntimeEnvironment.getApplication(),
                Constants.PrefKey.SAVEMALWARES.name())).size();
    }

    @Test
    public void fixNowLeadsToResultsWhereDeleteRemovesEachThreat() throws Exception {
        openDashboard(threat("bad.apk", "bad.apk", apk.getAbsolutePath(), true),
                threat("Bad App", "com.test.bad", "/data/app/bad.apk", false));
        tap(R.id.fix_now);
        Fragment fix = DashboardTest.homeTop(tabs);
        assertTrue(fix instanceof FixNow);
        ViewGroup issues = (ViewGroup) fix.getView().findViewById(R.id.fix_now_issues);
        // The first issue line is fix_now_threats formatted with the threat count, 2.
        assertEquals(tabs.getString(R.string.fix_now_threats, 2), ((TextView) issues.getChildAt(0)).getText().toString());
        // The scan button is hidden when saved threats exist.
        assertEquals(View.GONE, fix.getView().findViewById(R.id.fix_now_scan).getVisibility());

        ListView list = openResults();
        assertEquals(2, list.getCount());
        assertEquals("bad.apk", rowText(list, 0, R.id.app_name));
        assertEquals("Trojan.Test", rowText(list, 0, R.id.malware_type));
        // Row 0 is the APK file, and its path line shows the file's absolute path.
        assertEquals(apk.getAbsolutePath(), rowText(list, 0, R.id.path));

        // Delete on the APK file deletes it and drops the row.
        swipeMenu(list, 0, 1);
        TestSupport.idleUntil(() -> list.getCount() == 1);
        assertFalse(apk.exists());
        assertEquals(1, list.getCount());
        // The saved count drops from 2 to 1, so Delete also rewrites the saved list.
        assertEquals(1, saved());

        // Delete on the installed app asks the system to uninstall it; it leaves when that returns OK.
        swipeMenu(list, 0, 1);
        // For an installed app, Delete starts an ACTION_UNINSTALL_PACKAGE intent for a result
        // instead of removing the row at once.
        Intent uninstall = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.test.bad", uninstall.getDataString());
        // RESULT_OK is passed back to TabsFragment as if the system had finished uninstalling.
        shadowOf(tabs).receiveResult(uninstall, Activity.RESULT_OK, null);
        idle();
        assertEquals(0, list.getCount());
        assertEquals(0, saved());
        // Once the last threat is gone, a dialog shows and the Home stack is back at ScanFragment.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(DashboardTest.homeTop(tabs) instanceof ScanFragment);
    }

    @Test
    public void fixNowOnFirstRunOffersTheScan() throws Exception {
        // Overrides the first-run setting from setUp before the activity is built.
        PreferenceStore.setFirstRun(true);
        tabs = Robolectric.buildActivity(TabsFragment.class).setup().get();
        idle();
        // Binding to ScannerService hands back the binder of a service built by Robolectric, so
        // the scan screen's bind succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(tabs, ScannerService.class),
                Robolectric.buildService(ScannerService.class).get().onBind(new Intent()));
        tap(R.id.fix_now);
        ViewGroup issues = (ViewGroup) DashboardTest.homeTop(tabs).getView().findViewById(R.id.fix_now_issues);
        assertEquals(tabs.getString(R.string.fix_now_first_run), ((TextView) issues.getChildAt(0)).getText().toString());
        tap(R.id.fix_now_scan);
        assertTrue(DashboardTest.homeTop(tabs) instanceof StartScanFrag);
        Intent started;
        // Services other than ScannerService may be started first, so recorded intents are removed
        // until the ScannerService one turns up.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!ScannerService.class.getName().equals(started.getComponent().getClassName()));
        // The scan-type extra has to equal the default scan preference; -1 means the extra is
        // missing.
        assertEquals(PreferenceStore.getDefaultScan(), started.getIntExtra(Constants.ExtraKey.SCANTYPE.name(), -1));
    }

    @Test
    public void whitelistCleanAllAndUninstallRules() throws Exception {
        // A saved app that is no longer installed is not listed.
        openDashboard(threat("Gone App", "com.test.gone", "/data/app/gone.apk", false),
                threat("White", "com.test.white", "/data/app/w.apk", false),
                threat("bad.apk", "bad.apk", apk.getAbsolutePath(), true),
                threat("Bad App", "com.test.bad", "/data/app/bad.apk", false));
        // com.test.white is installed and com.test.gone is not, so three rows appear: White,
        // bad.apk and Bad App.
        MalwareScanTest.install(RuntimeEnvironment.getApplication(), "com.test.white", "White", "w".getBytes(), "w".getBytes());
        ListView list = openResults();
        assertEquals(3, list.getCount());

        // Whitelist stores the app and drops its row.
        swipeMenu(list, 0, 0);
        // Whitelisting records the app in the database under both its package name and its app
        // name.
        assertTrue(UILApplication.getInstance().database.isWhitelisted("com.test.white", "White"));
        assertEquals(2, list.getCount());

        // Clean all deletes the file, then uninstalls the app; a cancelled uninstall keeps the row.
        tap(R.id.clean_now);
        // Clean all deletes the APK file first, then starts the uninstall for com.test.bad, so the
        // test waits for both.
        TestSupport.idleUntil(() -> !apk.exists() && shadowOf(tabs).peekNextStartedActivityForResult() != null);
        assertFalse(apk.exists());
        Intent uninstall = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals("package:com.test.bad", uninstall.getDataString());
        // A cancelled uninstall leaves the Bad App row and one saved threat.
        shadowOf(tabs).receiveResult(uninstall, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(1, list.getCount());
        assertEquals(1, saved());
    }
}
