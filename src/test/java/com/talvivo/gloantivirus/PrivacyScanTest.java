/*
 * Tests the Privacy tab (tab index 2 of TabsFragment). openPrivacyTab registers three launchable
 * packages with Robolectric's package manager and waits for cards to appear; some tests first
 * store an app list under APPSINFO, which the scan then uses instead of taking its own inventory.
 * Each card is read as its title and share text, and cameraApps expands the third card to read its
 * app rows. Uninstalling is driven through Uninstaller, with results passed back to each activity
 * by hand, and pull-to-refresh is driven with synthetic touch events plus a direct call to the
 * refresh listener.
 */
package com.talvivo.gloantivirus;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppInfo;
import com.talvivo.UIContent.Uninstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.RECORD_AUDIO;
import static com.systweak.androidantimalware.Constants.PrefKey.APPSINFO;
import static com.talvivo.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Privacy tab: inventory, scan into permission groups, cards, refresh and uninstall. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyScanTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs launchable apps next to this one (which asks for storage and SMS permissions). */
    private TabsFragment openPrivacyTab() throws Exception {
        // Together with this app that makes four launchable apps, two of which ask for CAMERA, so
        // Camera comes out at 2 of 4, which is 50%.
        install("com.example.maps", "Maps", ACCESS_FINE_LOCATION, CAMERA);
        install("com.example.cam", "Cam", CAMERA, INTERNET);
        install("com.example.notes", "Notes", INTERNET);
        TabsFragment tabs = Robolectric.buildActivity(TabsFragment.class).setup().get();
        tabs.tabLayout.getTabAt(2).select();
        // list(tabs) may still be null before the tab's fragment has attached its view, hence the
        // null check before counting children.
        assertTrue(idleUntil(() -> list(tabs) != null && list(tabs).getChildCount() > 0));
        return tabs;
    }

    private void install(String packageName, String label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // requestedPermissions is what the scan reads as the app's permissions.
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel supplies the name shown in the card rows, such as "Maps".
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        // A main activity with a MAIN/LAUNCHER filter makes the package launchable, which is how
        // it enters the inventory.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private static AppInfo stored(String packageName, String... permissions) {
        AppInfo info = new AppInfo();
        info.packageName = packageName;
        // The package name doubles as the app name; isFile keeps its default of false.
        info.appName = packageName;
        info.permissions = permissions;
        return info;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.carddemo_list_expand);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** "title share" of each card shown. */
    private static List<String> cards(Activity activity) {
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list(activity).getChildCount(); i++)
            cards.add(text(list(activity).getChildAt(i), R.id.title) + " " + text(list(activity).getChildAt(i), R.id.description));
        return cards;
    }

    /** The app rows of the Camera card (the third), tapping it open first when open is set. */
    private static ViewGroup cameraApps(Activity activity, boolean open) throws Exception {
        // Child 2 is the third card, Camera in the default setup, and clicking it expands it.
        if (open)
            list(activity).getChildAt(2).performClick();
        // Waits until the expand area holds two rows, the two Camera apps of the default setup.
        idleUntil(() -> ((ViewGroup) list(activity).getChildAt(2).findViewById(R.id.row_expand_area)).getChildCount() == 2);
        ViewGroup area = (ViewGroup) list(activity).getChildAt(2).findViewById(R.id.row_expand_area);
        // isShown needs the area and all its parents to be visible, which proves the card really
        // is expanded.
        assertTrue(area.isShown());
        return area;
    }

    @Test
    public void scanShowsProgressThenOneCardPerGroupWithItsShare() throws Exception {
        TabsFragment tabs = openPrivacyTab();
        // No stored apps: the inventory was taken first; the scan reported its progress.
        assertTrue(AppHelper.fileExists(app, APPSINFO.name()));
        assertEquals("100", text(tabs.getWindow().getDecorView(), R.id.percent));
        // 4 launchable apps: this one, Maps, Cam and Notes; groups in id order.
        assertEquals(Arrays.asList("Location 25%", "Messages 25%", "Camera 50%", "Storage 25%"), cards(tabs));
        ViewGroup apps = cameraApps(tabs, true);
        assertEquals("Cam", text(apps.getChildAt(0), R.id.app_name));
        assertEquals("Maps", text(apps.getChildAt(1), R.id.app_name));
    }

    @Test
    public void appUninstalledFromACardLeavesItsGroup() throws Exception {
        TabsFragment tabs = openPrivacyTab();
        // Row 1 of the expanded Camera card is Maps.
        cameraApps(tabs, true).getChildAt(1).performClick(); // Maps
        ShadowActivity.IntentForResult opened = shadowOf(tabs).getNextStartedActivityForResult();
        // The card opens Uninstaller for a result with request code 34; that same intent is used
        // later to hand the result back.
        assertEquals(34, opened.requestCode);
        Uninstaller uninstaller = Robolectric.buildActivity(Uninstaller.class, opened.intent).setup().get();
        uninstaller.findViewById(R.id.uninstaller_uninstall).performClick();
        ShadowActivity.IntentForResult system = shadowOf(uninstaller).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, system.intent.getAction());
        // The package is removed before RESULT_OK arrives, so the rescan that follows no longer
        // finds Maps.
        shadowOf(app.getPackageManager()).removePackage("com.example.maps");
        shadowOf(uninstaller).receiveResult(system.intent, Activity.RESULT_OK, null);
        assertTrue(uninstaller.isFinishing());

        // The uninstaller's result code and intent are passed on to TabsFragment under the
        // original intent.
        shadowOf(tabs).receiveResult(opened.intent, shadowOf(uninstaller).getResultCode(), shadowOf(uninstaller).getResultIntent());
        idleUntil(() -> cards(tabs).size() == 3);
        // Location, whose only app was Maps, disappears and Camera drops from 50% to 25%, while
        // the other shares stay at 25%.
        assertEquals(Arrays.asList("Messages 25%", "Camera 25%", "Storage 25%"), cards(tabs));
    }

    @Test
    public void pullToRefreshRescansTheStoredApps() throws Exception {
        TabsFragment tabs = openPrivacyTab();
        // Replaces the saved list after the first scan: one app asks for CAMERA and the other for
        // RECORD_AUDIO and CAMERA, so the refresh gives Camera 2 of 2 (100%) and Microphone 1 of 2
        // (50%).
        AppHelper.saveObject(app, APPSINFO.name(), new ArrayList<>(Arrays.asList(
                stored("com.example.cam", CAMERA), stored("com.example.talk", RECORD_AUDIO, CAMERA))));
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) tabs.findViewById(R.id.activity_main_swipe_refresh_layout);
        float x = refresh.getWidth() / 2f;
        // A drag that starts at y 10 and moves down in 40 px steps to 1500 pulls far past the
        // distance that triggers a refresh.
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1500; y += 40)
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, x, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 1600, MotionEvent.ACTION_UP, x, 1500, 0));
        assertTrue(refresh.isRefreshing());
        // The layout calls its listener when the spinner's animation ends on a drawn frame; the test does it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The list is disabled while the rescan runs.
        assertFalse(list(tabs).isEnabled());

        assertTrue(idleUntil(() -> cards(tabs).size() == 2));
        assertEquals(Arrays.asList("Camera 100%", "Microphone 50%"), cards(tabs));
        // Once the new cards appear, the list is enabled again and the spinner has stopped.
        assertTrue(list(tabs).isEnabled());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void storedAppsAreScannedWithoutInventoryAndSmallSharesShowAsOnePercent() throws Exception {
        ArrayList<AppInfo> apps = new ArrayList<>();
        apps.add(stored("com.example.cam", CAMERA));
        AppInfo file = stored("com.example.file", CAMERA);
        file.isFile = true; // an APK on storage holds no permissions
        apps.add(file);
        // 148 apps asking only for INTERNET bring the stored list to 150 entries.
        for (int i = 0; i < 148; i++)
            apps.add(stored("com.example.app" + i, INTERNET));
        // Saved before the tab is opened, so the first scan reads this list instead of taking an
        // inventory.
        AppHelper.saveObject(app, APPSINFO.name(), apps);

        TabsFragment tabs = openPrivacyTab();
        // Only com.example.cam counts toward Camera because the file entry's permissions are
        // ignored; 1 of 150 is under 1%, which the card shows as 1%.
        assertEquals(Arrays.asList("Camera 1%"), cards(tabs)); // 1 of 150 apps is 0%, shown as 1%
        // The stored list still has its 150 entries, so no inventory replaced it.
        assertEquals(150, ((List<?>) AppHelper.loadObject(app, APPSINFO.name())).size());
    }
}
