/*
 * Feeds package-added and package-removed broadcasts straight into the receiver the manifest
 * resolves. Each test then checks which activity was started and what was saved: the APPSINFO app
 * list and the SAVEMALWARES threat list, both object files in app storage. Fake packages are
 * installed with an apk built from chosen dex and arsc bytes, so the scan sees known content.
 * setUp turns real-time protection on and deletes both files, so every test starts from empty
 * lists. The Uninstaller opened for an infected app is then driven through its buttons and a
 * simulated system uninstall result.
 */
package com.talvivo.receiver;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.Constants.ExtraKey;
import com.systweak.androidantimalware.Constants.PrefKey;
import com.systweak.androidantimalware.PreferenceStore;
import com.talvivo.TestSupport;
import com.talvivo.UIContent.Uninstaller;
import com.talvivo.gloantivirus.R;
import com.talvivo.gloantivirus.UILApplication;
import com.talvivo.services.ScannerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The real-time install check: package broadcasts to AppsReceiver, and the Uninstaller it opens. */
@RunWith(RobolectricTestRunner.class)
public class AppsReceiverTest {

    /** The EICAR standard antivirus test file, the one signature of the app's base data. */
    private static final byte[] EICAR =
            "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes();

    /**
     * Set in setUp for each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Real-time protection is on by default; addedPackageRules switches it off for its last
        // case.
        PreferenceStore.setRealProtection(true);
        // Both lists live in files that would otherwise carry over between tests, so deleting them
        // makes names() start empty.
        app.deleteFile(PrefKey.APPSINFO.name());
        app.deleteFile(PrefKey.SAVEMALWARES.name());
    }

    /**
     * versionName "2.1" and the apk path are later expected on the Uninstaller screen.
     * nonLocalizedLabel gives the label without resources, and the apk is built in the cache
     * directory from the given dex and arsc bytes.
     */
    private PackageInfo install(String pn, String label, byte[] dex, byte[] arsc) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pn;
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pn;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = TestSupport.makeApk(
                new File(app.getCacheDir(), pn + ".apk"), dex, arsc).getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /** Delivers as the system does to the manifest's receivers (Robolectric's delivery drops the scheme). */
    private void broadcast(String action, String pn) throws Exception {
        // The intent carries the package: data URI the system sends, and the receiver is called
        // directly so that scheme reaches it.
        Intent intent = new Intent(action, Uri.parse("package:" + pn));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one resolved receiver confirms the manifest registers AppsReceiver for this
        // action and scheme.
        assertEquals(1, receivers.size());
        assertEquals(AppsReceiver.class.getName(), receivers.get(0).activityInfo.name);
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives an empty list when the file is absent; otherwise the package names of the stored
     * AppInfo objects, in stored order.
     */
    private List<String> names(PrefKey key) throws Exception {
        List<String> names = new ArrayList<>();
        if (AppHelper.fileExists(app, key.name()))
            for (Object info : (List<?>) AppHelper.loadObject(app, key.name()))
                names.add(((AppInfo) info).packageName);
        return names;
    }

    /**
     * Collects text depth first. A RecyclerView only has child views for bound items, so the
     * caller collects again after scrolling.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Adds a malware_hashes row matching an apk entry name to the SHA-1 (Base64) of its content,
     * with "Trojan.Dropper" as the type.
     */
    private static void listHash(String entry, String data) throws Exception {
        ContentValues hash = new ContentValues();
        hash.put("entry", entry);
        hash.put("hash", TestSupport.sha1Base64(data.getBytes()));
        hash.put("mt", "Trojan.Dropper");
        UILApplication.getInstance().database.getWritableDatabase().insert("malware_hashes", null, hash);
    }

    /**
     * Minimal AppInfo, named by package, used to seed the saved lists.
     */
    private static AppInfo threat(String pn) {
        AppInfo info = new AppInfo();
        info.packageName = pn;
        info.appName = pn;
        return info;
    }

    @Test
    public void infectedInstallOpensUninstallerWhichUninstallsIt() throws Exception {
        PackageInfo info = install("com.example.flagged", "Flagged Game", EICAR, "res".getBytes());
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.flagged");

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Uninstaller.class.getName(), opened.getComponent().getClassName());
        assertEquals("Flagged Game", opened.getStringExtra(ExtraKey.APPNAME.name()));
        // The MT extra names the base signature that matched.
        assertEquals("EICAR_Test_File", opened.getStringExtra(ExtraKey.MT.name()));
        // The flagged app is still recorded in the app list.
        assertEquals(Arrays.asList("com.example.flagged"), names(PrefKey.APPSINFO));

        Uninstaller screen = Robolectric.buildActivity(Uninstaller.class, opened).setup().get();
        RecyclerView details = screen.findViewById(R.id.app_details);
        List<String> shown = new ArrayList<>();
        texts(details, shown);
        // Scrolling to the last item and idling binds the lower rows; texts from both passes are
        // merged, and any duplicates do not matter to containsAll.
        details.scrollToPosition(details.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        texts(details, shown);
        // The message lists every text seen, for a readable failure.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Flagged Game", "EICAR_Test_File", "2.1",
                "com.example.flagged", info.applicationInfo.sourceDir)));

        screen.findViewById(R.id.uninstaller_uninstall).performClick();
        ShadowActivity.IntentForResult uninstall = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        assertEquals("package:com.example.flagged", uninstall.intent.getDataString());
        // The package is removed before RESULT_OK arrives; the screen then finishes and returns
        // RESULT_OK itself.
        shadowOf(app.getPackageManager()).deletePackage("com.example.flagged");
        shadowOf(screen).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void uninstallerIgnoreAndCancelledUninstall() throws Exception {
        install("com.example.kept", "Kept", EICAR, "res".getBytes());
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.kept");
        Intent opened = shadowOf(app).getNextStartedActivity();
        // A cancelled system uninstall keeps the screen open; Ignore then closes it cancelled.
        Uninstaller screen = Robolectric.buildActivity(Uninstaller.class, opened).setup().get();
        screen.findViewById(R.id.uninstaller_uninstall).performClick();
        ShadowActivity.IntentForResult uninstall = shadowOf(screen).getNextStartedActivityForResult();
        // A cancelled result leaves the package installed and the screen open.
        shadowOf(screen).receiveResult(uninstall.intent, Activity.RESULT_CANCELED, null);
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.uninstaller_ignore).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // Ignored, the app stays in the app list, so the next scan of installed apps finds it.
        ServiceController<ScannerService> scan = Robolectric.buildService(ScannerService.class,
                new Intent().putExtra(ExtraKey.SCANTYPE.name(), 0)).create().startCommand(0, 1);
        // Waits until the scanner stops itself; destroying the service afterwards leaves the saved
        // threats readable.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(scan.get()).isStoppedBySelf()));
        scan.destroy();
        assertEquals(Arrays.asList("com.example.kept"), names(PrefKey.SAVEMALWARES));
    }

    @Test
    public void addedPackageRules() throws Exception {
        // Only the classes.dex hash is listed at first.
        listHash("classes.dex", "bad dex");

        // Only classes.dex listed: clean, added to the app list.
        install("com.example.half", "Half", "bad dex".getBytes(), "clean arsc".getBytes());
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.half");
        // No activity started: a match on classes.dex alone is not treated as infected.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("com.example.half"), names(PrefKey.APPSINFO));

        // classes.dex and resources.arsc both listed: Uninstaller with the type from the database.
        listHash("resources.arsc", "bad arsc");
        install("com.example.both", "Both", "bad dex".getBytes(), "bad arsc".getBytes());
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.both");
        Intent opened = shadowOf(app).getNextStartedActivity();
        // With both entries matched, the type comes from the database rows instead of the base
        // signature.
        assertEquals("Trojan.Dropper", opened.getStringExtra(ExtraKey.MT.name()));

        // Whitelisted: added without a scan.
        UILApplication.getInstance().database.addToWhitelist("com.example.trusted", "Trusted", null, null, 0);
        install("com.example.trusted", "Trusted", EICAR, "res".getBytes());
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.trusted");
        // EICAR content, yet no Uninstaller, because the whitelist check skips the scan.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Real-time protection off: added without a scan.
        PreferenceStore.setRealProtection(false);
        install("com.example.unchecked", "Unchecked", EICAR, "res".getBytes());
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.unchecked");
        assertNull(shadowOf(app).getNextStartedActivity());
        // All four apps are in the app list in broadcast order, including "com.example.both"
        // although it was flagged.
        assertEquals(Arrays.asList("com.example.half", "com.example.both", "com.example.trusted", "com.example.unchecked"),
                names(PrefKey.APPSINFO));
    }

    @Test
    public void removedPackageLeavesAppListAndSavedThreats() throws Exception {
        // Package a is in both lists, b only in the app list, and c only among the saved threats.
        AppHelper.saveObject(app, PrefKey.APPSINFO.name(),
                new ArrayList<>(Arrays.asList(threat("com.example.a"), threat("com.example.b"))));
        AppHelper.saveObject(app, PrefKey.SAVEMALWARES.name(),
                new ArrayList<>(Arrays.asList(threat("com.example.a"), threat("com.example.c"))));

        // Removing a drops it from both lists and leaves the others untouched.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.a");
        assertEquals(Arrays.asList("com.example.b"), names(PrefKey.APPSINFO));
        assertEquals(Arrays.asList("com.example.c"), names(PrefKey.SAVEMALWARES));

        // The last saved threat gone: the file is deleted, which ends the "unprotected" state.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.c");
        // The file is deleted rather than saved as an empty list.
        assertFalse(AppHelper.fileExists(app, PrefKey.SAVEMALWARES.name()));
    }
}
