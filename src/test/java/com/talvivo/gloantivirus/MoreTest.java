/*
 * Tests for the More tab: openMoreTab selects tab index 3 of TabsFragment, and each card click is
 * checked through the intent Robolectric records instead of running the target screen. About,
 * History, Feedback and SlidingMenu are then built on their own and inspected through their views.
 * There is no shared setup; History reads rows inserted into UILApplication's database, and
 * Feedback relies on an activity registered in the shadow package manager to handle its mail
 * intent.
 */
package com.talvivo.gloantivirus;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The More tab's cards and the screens they open, and the SlidingMenu drawer screen. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    /**
     * The Robolectric application, used for its package manager and package name.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private TabsFragment openMoreTab() {
        TabsFragment tabs = Robolectric.buildActivity(TabsFragment.class).setup().get();
        // Tabs are counted from 0, so index 3 is the fourth tab, More.
        tabs.tabLayout.getTabAt(3).select();
        // Idling lets the selected tab's fragment attach before the cards are looked up on the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    private static Intent click(TabsFragment tabs, int card) {
        // The card is found on the whole activity window, so its id has to be unique among the
        // views shown.
        tabs.findViewById(card).performClick();
        // Returns and removes the recorded intent; it is null if the click started no activity.
        return shadowOf(tabs).getNextStartedActivity();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsOpenTheirScreensShareAndPolicy() {
        TabsFragment tabs = openMoreTab();
        assertEquals(Settings.class.getName(), click(tabs, R.id.card_view1).getComponent().getClassName());
        assertEquals(WhiteList.class.getName(), click(tabs, R.id.card_view2).getComponent().getClassName());
        assertEquals(History.class.getName(), click(tabs, R.id.card_view3).getComponent().getClassName());
        assertEquals(Feedback.class.getName(), click(tabs, R.id.card_view5).getComponent().getClassName());
        // About is built from the intent the card produced, so it opens exactly as the card would
        // open it.
        About about = Robolectric.buildActivity(About.class, click(tabs, R.id.card_view6)).setup().get();
        assertEquals(about.getString(R.string.app_name), text(about.getWindow().getDecorView(), R.id.about_name));
        // The version line is compared as a literal, so changing the app's version text changes
        // this expectation.
        assertEquals("Version 1.0", text(about.getWindow().getDecorView(), R.id.about_version));

        // The share card wraps an ACTION_SEND intent in a chooser; the inner intent is read back
        // from EXTRA_INTENT.
        Intent chooser = click(tabs, R.id.card_view4);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is a store details address ending in the application's package name, so
        // it follows the application id.
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));

        Intent policy = click(tabs, R.id.card_view7);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // The policy card opens ACTION_VIEW with the data set to Constants.PRIVACY_POLICY_URL.
        assertEquals(Constants.PRIVACY_POLICY_URL, policy.getDataString());
    }

    @Test
    public void historyListsStoredScansNewestFirstWithTheirOutcome() {
        // Built before any rows are inserted, so the empty view must be visible.
        History empty = Robolectric.buildActivity(History.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.history_empty).getVisibility());

        // Only the first row's outcome is "done" with 0 threats; the second is "stopped" with 2
        // threats and a comma-separated threat string.
        UILApplication.getInstance().database.insertResult("01/02/2024", "10:00", "done", "00:01:05", null, 0,
                0, 120, AppHelper.ScanType.SCC.ordinal(), null, null, null);
        UILApplication.getInstance().database.insertResult("02/02/2024", "11:00", "stopped", "00:00:30", null, 0,
                2, 40, AppHelper.ScanType.SIM.ordinal(), null, "EICAR,Trojan.X,", null);
        // A second History is built after both inserts, because the screen reads the table when it
        // is created.
        History history = Robolectric.buildActivity(History.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.history_list);
        assertEquals(View.GONE, history.findViewById(R.id.history_empty).getVisibility());
        assertEquals(2, list.getChildCount());
        // Row 0 is the later insert, which shows that the list puts the newest scan first.
        assertEquals("Scan stopped, threats found: 2", text(list.getChildAt(0), android.R.id.text1));
        // The stored threat string ends with a comma; the expected text shows the names split, the
        // trailing empty entry dropped and the rest joined with ", ".
        assertEquals("02/02/2024 · 40 items scanned in 00:00:30\nThreats: EICAR, Trojan.X",
                text(list.getChildAt(0), android.R.id.text2));
        // With no threats, the title reads as completed and the second line has no Threats part.
        assertEquals("Scan completed, no threats found", text(list.getChildAt(1), android.R.id.text1));
        assertEquals("01/02/2024 · 120 items scanned in 00:01:05", text(list.getChildAt(1), android.R.id.text2));
    }

    @Test
    public void feedbackHandsTheTypedMessageToAMailApp() {
        // Registers an activity with an ACTION_SENDTO filter for the mailto scheme, so the
        // feedback mail intent has something to resolve to.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        Feedback feedback = Robolectric.buildActivity(Feedback.class).setup().get();
        EditText message = (EditText) feedback.findViewById(R.id.feedback_message);

        // Nothing typed: the field asks for a message and no mail app opens.
        feedback.findViewById(R.id.feedback_send).performClick();
        // The empty-message prompt is set as the EditText's error, not shown as a toast.
        assertEquals(feedback.getString(R.string.feedback_empty), message.getError().toString());
        // A null here means the empty-message click started no activity at all.
        assertNull(shadowOf(feedback).getNextStartedActivity());

        message.setText("The scan is slow");
        feedback.findViewById(R.id.feedback_send).performClick();
        Intent sent = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The recipient comes from the feedback_address resource, and the typed message travels as
        // EXTRA_TEXT.
        assertEquals("mailto:" + feedback.getString(R.string.feedback_address), sent.getDataString());
        assertEquals("The scan is slow", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void slidingMenuListsItsItemsShowsHomeAndClosesOnAPick() {
        // The idle that follows lets the fragment placed in frame_container at start attach before
        // it is checked.
        SlidingMenu menu = Robolectric.buildActivity(SlidingMenu.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView drawer = (ListView) menu.findViewById(R.id.list_slidermenu);
        DrawerLayout layout = (DrawerLayout) menu.findViewById(R.id.drawer_layout);
        // The adapter counts a header at position 0 and Home at position 1, so Home's row is child
        // 1.
        assertEquals(2, drawer.getAdapter().getCount()); // header, Home
        assertEquals("Home", text(drawer.getChildAt(1), R.id.title));
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof Home);
        assertTrue(menu.findViewById(R.id.home_status_txt).isShown());

        // Passing false opens the drawer without animation, so it is already open after a single
        // idle.
        layout.openDrawer(drawer, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layout.isDrawerOpen(drawer));
        // Position 1 with id 1 is the Home row.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        // The drawer slides shut over the frames a display draws; the test runs them.
        for (int frame = 0; frame < 100 && layout.isDrawerOpen(drawer); frame++) {
            // Each pass moves the looper on by 16 ms and calls computeScroll so the drawer can
            // step its closing scroll; 100 passes cap the wait at about 1.6 s of simulated time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
        assertFalse(layout.isDrawerOpen(drawer));
        // Picking Home while Home is already shown keeps a Home fragment in the frame.
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof Home);
    }
}
