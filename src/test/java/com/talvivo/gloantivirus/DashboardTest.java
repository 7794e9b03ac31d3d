/*
 * Robolectric tests that build TabsFragment, find the fragment on top of the Home tab with
 * homeTop, and check the dashboard's texts and view visibility as stored state changes. State is
 * changed through PreferenceStore and AppHelper files, then reopen pauses and resumes the same
 * activity so the dashboard reads it again. Every assertion looks views up through homeTop, so it
 * always reads the fragment currently on top. homeTop is static and package-visible because
 * ScanResultsTest navigates the same stack with it.
 */
package com.talvivo.gloantivirus;

import com.talvivo.TestSupport;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard (ScanFragment in the Home tab of TabsFragment).
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Kept so that reopen can pause and resume the very activity the assertions read from.
     */
    private ActivityController<TabsFragment> controller;
    private TabsFragment tabs;

    @Before
    public void setUp() throws Exception {
        TestSupport.allowTap();
        controller = Robolectric.buildActivity(TabsFragment.class).setup();
        tabs = controller.get();
        // Runs the tasks posted to the main looper, so the fragment transactions committed during
        // setup have taken effect before homeTop looks at the fragment list.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The fragment on top of the Home tab's stack. */
    static Fragment homeTop(TabsFragment tabs) {
        // Searches the activity's top-level fragments for the ScanContainer and returns null when
        // there is none.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments())
            if (f instanceof ScanContainer) {
                java.util.List<Fragment> children = f.getChildFragmentManager().getFragments();
                // The last entry in the container's child fragment list is treated as the top of
                // the Home stack; an empty child list would throw IndexOutOfBoundsException.
                return children.get(children.size() - 1);
            }
        return null;
    }

    private String text(int id) {
        // The view is looked up on every call, so after reopen or a navigation the text comes from
        // the fragment now on top.
        return ((TextView) homeTop(tabs).getView().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts as shown; both INVISIBLE and GONE give false.
        return homeTop(tabs).getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void reopen() {
        // Pausing and resuming re-runs the resume path, which is where the dashboard rereads
        // preferences and the threat file; the idle flushes any work that path posts.
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void dashboardShowsProtectionState() throws Exception {
        // First run: the warning state with Fix Now, no scan yet, the shipped DB version 9 is old.
        assertTrue(homeTop(tabs) instanceof ScanFragment);
        assertEquals(tabs.getString(R.string.un_protect_txt), text(R.id.protect_txt));
        assertTrue(shown(R.id.fix_now));
        assertTrue(!shown(R.id.scan_now));
        assertEquals("Never", text(R.id.last_scan_time));
        // The version text joins the db_version string, " - " and the stored database version, so
        // the shipped 9 gives "<db_version> - 9".
        assertEquals(tabs.getString(R.string.db_version) + " - 9", text(R.id.version_txt));
        assertEquals(tabs.getString(R.string.db_old), text(R.id.db_version));
        assertEquals(tabs.getString(R.string.status_on), text(R.id.rtp_status));

        // Saved threats after a scan: the unprotected state.
        PreferenceStore.setFirstRun(false);
        // A stored scan time is what changes last_scan_time away from "Never".
        PreferenceStore.setScanTime(System.currentTimeMillis());
        ArrayList<AppInfo> threats = new ArrayList<>();
        threats.add(new AppInfo());
        // One blank AppInfo under the SAVEMALWARES name is enough to make the saved threat list
        // non-empty.
        AppHelper.saveObject(tabs, Constants.PrefKey.SAVEMALWARES.name(), threats);
        reopen();
        assertEquals(tabs.getString(R.string.un_protect_txt), text(R.id.protect_txt));
        assertTrue(shown(R.id.fix_now));
        assertTrue(!"Never".equals(text(R.id.last_scan_time)));

        // No threats: safe, Scan Now offered; real-time protection off shows OFF.
        AppHelper.deleteFile(tabs, Constants.PrefKey.SAVEMALWARES.name());
        // With the threat file deleted, the dashboard takes the no-threat branch; moving the
        // stored DB version from 9 to 12 shows that the version text follows the preference.
        PreferenceStore.setRealProtection(false);
        PreferenceStore.setDbVersion(12);
        reopen();
        assertEquals(tabs.getString(R.string.device_safe), text(R.id.protect_txt));
        assertTrue(shown(R.id.scan_now));
        assertTrue(!shown(R.id.fix_now));
        assertEquals(tabs.getString(R.string.status_off), text(R.id.rtp_status));
        assertEquals(tabs.getString(R.string.db_version) + " - 12", text(R.id.version_txt));

        // A screen's result reaching the dashboard, which holds no results screen, is dropped.
        tabs.onActivityResult(1001, android.app.Activity.RESULT_CANCELED, null);
        // The top fragment is still ScanFragment, so the result neither pushed nor popped anything
        // on the Home stack.
        assertTrue(homeTop(tabs) instanceof ScanFragment);
    }

    @Test
    public void notificationIconWigglesWhileProtectionsOffAndOpensTheToggles() {
        // Real-time protection off: a permission item is pending.
        PreferenceStore.setRealProtection(false);
        reopen();
        View layout = homeTop(tabs).getView().findViewById(R.id.notification_icon_layout);
        View icon = homeTop(tabs).getView().findViewById(R.id.img_notification);
        assertEquals(View.VISIBLE, layout.getVisibility());
        // A non-null animation on the icon is how the wiggle is detected.
        assertNotNull(icon.getAnimation());
        layout.performClick();
        // getNextStartedActivity removes the recorded intent, so a second call would return the
        // next one started, or null.
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Notification.class.getName(), next.getComponent().getClassName());

        // The toggles screen it opens switches real-time protection back on.
        Notification toggles = Robolectric.buildActivity(Notification.class, next).setup().get();
        // The toggles screen is built from the captured intent, so it receives exactly the extras
        // the dashboard sent.
        ListView list = toggles.findViewById(R.id.listView);
        // The first row's switch is the one that turns real-time protection on; the click writes
        // to PreferenceStore directly.
        list.getChildAt(0).findViewById(R.id.row_switch).performClick();
        assertTrue(PreferenceStore.isRealProtection());
    }
}
