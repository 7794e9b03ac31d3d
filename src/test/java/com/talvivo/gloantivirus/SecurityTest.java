/*
 * Drives the Security tab of TabsFragment and checks how device state is split between its
 * insecure and secure lists and its count badge. openSecurityTab fakes a device that has a screen
 * lock and encrypted storage and has USB debugging on. It then builds the activity, selects tab
 * index 1 and waits for the header. The titles and text helpers read labels from the live views.
 * One test changes connectivity by broadcast and expects the lists to be rebuilt. The other taps
 * the insecure row, then returns to the tab through pause, result and resume.
 */
package com.talvivo.gloantivirus;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static com.talvivo.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Security tab: device settings split into insecure and secure rows. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    /**
     * The shared application is where the shadowed system services and global settings are
     * changed, so the activity under test sees the same fakes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh activity.
     * It is a field so the second test can pause and resume the same activity it opened.
     */
    private final ActivityController<TabsFragment> controller = Robolectric.buildActivity(TabsFragment.class);

    /** A device with a screen lock and encrypted storage, off Wi-Fi, with USB debugging on. */
    private TabsFragment openSecurityTab() throws Exception {
        // All device state is set before setup(), so it is already in place when the activity
        // first builds the tab.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        TabsFragment tabs = controller.setup().get();
        // The header only exists once the tab's content is in place, so nothing is read until it
        // can be found.
        tabs.tabLayout.getTabAt(1).select();
        idleUntil(() -> tabs.findViewById(R.id.non_secure_header) != null);
        return tabs;
    }

    private static List<String> titles(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        List<String> titles = new ArrayList<>();
        // getChildCount counts only the rows the ListView has laid out, so rows past the visible
        // area are not read. Without an adapter the result is an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getChildCount(); i++)
            titles.add(text(list.getChildAt(i), R.id.title));
        return titles;
    }

    private static String text(View view, int id) {
        // The view must exist and be a TextView, or this throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void insecureSettingsAreListedCountedAndRebuiltOnConnectivityChange() throws Exception {
        TabsFragment tabs = openSecurityTab();
        // With only USB debugging insecure, the header shows result_info and the badge shows "1".
        assertEquals(tabs.getString(R.string.result_info), text(tabs.getWindow().getDecorView(), R.id.non_secure_header));
        assertEquals("[USB debugging]", titles(tabs, R.id.in_secure_list).toString());
        assertEquals("[Screen lock, Storage encryption, Wi-Fi network]", titles(tabs, R.id.secure_list).toString());
        assertEquals("1", tabs.securityCountText.getText().toString());
        assertEquals(View.VISIBLE, tabs.securityCountText.getVisibility());

        // Joining an open Wi-Fi network moves the Wi-Fi row to the insecure list.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The open network is set on both the connectivity and Wi-Fi shadows and then announced
        // with CONNECTIVITY_ACTION. Once the tab rebuilds, the count moves from 1 to 2.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(new WifiInfo.Builder().setCurrentSecurityType(WifiInfo.SECURITY_TYPE_OPEN).build());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The badge reaching "2" marks that the rebuild ran; the lists are only read after it.
        idleUntil(() -> "2".equals(tabs.securityCountText.getText().toString()));
        assertEquals("[USB debugging, Wi-Fi network]", titles(tabs, R.id.in_secure_list).toString());
        assertEquals("[Screen lock, Storage encryption]", titles(tabs, R.id.secure_list).toString());
    }

    @Test
    public void insecureRowOpensTheScreenThatFixesIt() throws Exception {
        TabsFragment tabs = openSecurityTab();
        ((ListView) tabs.findViewById(R.id.in_secure_list)).getChildAt(0).findViewById(R.id.row_fix).performClick();
        ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started.intent.getAction());

        // USB debugging is turned off there; back on the tab all settings are secure and the badge hides.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        // The pause and the resume bracket the delivered result, as when the activity is left and
        // returned to. The tab is expected to notice that ADB_ENABLED is now 0.
        controller.pause();
        shadowOf(tabs).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        idleUntil(() -> tabs.securityCountText.getVisibility() == View.GONE);
        assertEquals(tabs.getString(R.string.secure_info), text(tabs.getWindow().getDecorView(), R.id.non_secure_header));
        // With nothing insecure, the whole insecure section is hidden, the badge is gone and all
        // four settings sit in the secure list.
        assertEquals(View.GONE, tabs.findViewById(R.id.in_secure_linear).getVisibility());
        assertEquals(View.GONE, tabs.securityCountText.getVisibility());
        assertEquals(4, titles(tabs, R.id.secure_list).size());
    }
}
