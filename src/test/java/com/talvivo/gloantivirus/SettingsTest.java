/*
 * Exercises the Settings preference screen and the Notification screen through real interaction:
 * preference list rows, MaterialDialog buttons, the time picker and the permission prompt's
 * result. Each test starts from cleared default preferences. It checks both the widget state and
 * what PreferenceStore returns. open() must run before pref, click, choose or checked, because
 * they all look things up through the settings field. answer feeds a permission result back into
 * the activity. nextStarted skips permission-prompt intents to find the next real screen.
 */
package com.talvivo.gloantivirus;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.prefs.MaterialListPreference;
import com.systweak.androidantimalware.PreferenceStore;
import com.talvivo.receiver.AlarmReciever;
import com.talvivo.services.URLAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import static android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Settings screen, with the alarm its scheduled-scan choices arm, and the protection toggles of
 * the Notification screen, driven through their preference rows, dialogs, switches and permission
 * prompts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The two permissions are always requested together. answer checks the request against this
     * order and builds a result entry for each.
     */
    private static final String[] SMS = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};
    private Application app;
    private Settings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the cleared state is in place before any screen is
        // built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
    }

    @Test
    public void settingsShowAndStoreTheChoices() {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 8);
        time.set(Calendar.MINUTE, 30);
        // The stored time is set before open() so the scantime title is built from it: 8:30 shows
        // as "08:30 AM".
        PreferenceStore.setScheduleScanTime(time.getTimeInMillis());
        open(); // defaults: full scan, every day, all switches off
        assertEquals("Installed apps and APK files on storage", pref("default_scan").getSummary().toString());
        assertFalse(checked("safe_browse"));
        assertFalse(checked("is_scan_enable"));
        assertFalse(pref("schedule_scan").isEnabled());
        assertEquals("Scheduled scan time: 08:30 AM", pref("scantime").getTitle().toString());

        // choose opens the list dialog and taps entry 0. The stored default scan becomes 0 and the
        // summary switches to that entry's text.
        choose("default_scan", 0);
        assertEquals(0, PreferenceStore.getDefaultScan()); // what the next scan reads
        assertEquals("Installed apps", pref("default_scan").getSummary().toString());

        // schedule_scan and scantime are disabled until is_scan_enable is on. Entry 1 of the
        // schedule list stores the string "3" and shows "Every 3 days".
        click("is_scan_enable");
        assertTrue(PreferenceStore.isScanEnabled());
        assertTrue(pref("schedule_scan").isEnabled());
        assertTrue(pref("scantime").isEnabled());
        choose("schedule_scan", 1);
        assertEquals("3", PreferenceStore.getScheduleScan());
        assertEquals("Every 3 days", pref("schedule_scan").getSummary().toString());

        click("scantime");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 19:05 is confirmed with the positive button. The title shows it in 12-hour form as 07:05
        // PM, while the stored time keeps hour 19 and minute 5.
        picker.updateTime(19, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Scheduled scan time: 07:05 PM", pref("scantime").getTitle().toString());
        time.setTimeInMillis(PreferenceStore.getScheduleScanTime());
        assertEquals(19, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, time.get(Calendar.MINUTE));
        // The alarm is armed for the next 07:05 PM of the three-day cycle.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The bound is worked out for a three-day cycle: the trigger must fall after now and at
        // most 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms later, at 19:05 local time.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm's PendingIntent must carry an intent aimed at AlarmReciever.
        assertEquals(AlarmReciever.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        long now = System.currentTimeMillis();
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 3 * 24 * 60 * 60 * 1000L);
        time.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(19, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, time.get(Calendar.MINUTE));

        // Switching scans off must do three things: disable the time row, cancel the alarm and
        // clear the application's scheduled flag.
        click("is_scan_enable");
        assertFalse(PreferenceStore.isScanEnabled());
        assertFalse(pref("scantime").isEnabled());
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(UILApplication.getInstance().isAlarmScheduled());
    }

    @Test
    public void safeBrowsingGoesThroughTheDialog() {
        ActivityController<Settings> controller = open();
        click("safe_browse");
        // Tapping the switch opens a dialog with the accessibility description instead of changing
        // the setting at once.
        assertEquals(app.getString(R.string.accessibility_service_des),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        dialogButton(DialogAction.POSITIVE);
        assertEquals(ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        // This advances the main looper clock by 700 ms. ShowViewTransparent is expected among the
        // started screens only after that delay has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(ShowViewTransparent.class.getName(), nextStarted().getComponent().getClassName());

        // Back without turning the service on: the switch is off again; declining stores false.
        controller.pause().resume();
        idle();
        assertFalse(checked("safe_browse"));
        click("safe_browse");
        dialogButton(DialogAction.NEGATIVE);
        assertFalse(PreferenceStore.isSafeBrowse());
        assertFalse(checked("safe_browse"));
    }

    @Test
    public void smsLinksStoreThePermissionAnswer() {
        ActivityController<Settings> controller = open();
        click("scan_links");
        // Once the permissions are granted, both the stored flag and the switch are on.
        answer(settings, PackageManager.PERMISSION_GRANTED);
        assertTrue(PreferenceStore.isScanLinks());
        assertTrue(checked("scan_links"));

        // Denied and Android would ask again, on a recreated screen: off, no settings page.
        settings = controller.recreate().get();
        idle();
        // The switch is still on from the grant, so two taps are used to reach a fresh permission
        // request. Because the rationale answer is true, the denial only turns the setting off.
        shadowOf(app).denyPermissions(SMS);
        click("scan_links");
        click("scan_links");
        rationale(true);
        answer(settings, PackageManager.PERMISSION_DENIED);
        assertFalse(PreferenceStore.isScanLinks());
        assertFalse(checked("scan_links"));
        // nextStarted skips the permission prompts, so null means no other screen was started.
        assertNull(nextStarted());

        // Denied for good: the app's details page opens.
        rationale(false);
        click("scan_links");
        answer(settings, PackageManager.PERMISSION_DENIED);
        assertFalse(PreferenceStore.isScanLinks());
        assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void protectionTogglesListWhatIsOffAndSwitchIt() {
        // All three protections are off before the screen is built, so the list holds three rows:
        // real protection, SMS links and safe browsing, in that order.
        PreferenceStore.setRealProtection(false);
        ActivityController<Notification> controller = Robolectric.buildActivity(Notification.class).setup();
        Notification screen = controller.get();
        idle();
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.txt_not_found).getVisibility());

        // Row 0 switches real protection on directly, without any prompt.
        row(list, 0).performClick();
        assertTrue(PreferenceStore.isRealProtection());
        assertTrue(row(list, 0).isChecked());

        // Row 1 needs the SMS permissions and is answered through the same helper as on the
        // Settings screen.
        row(list, 1).performClick();
        answer(screen, PackageManager.PERMISSION_GRANTED);
        assertTrue(PreferenceStore.isScanLinks());
        assertTrue(row(list, 1).isChecked());

        row(list, 2).performClick();
        // Row 2 goes through the same dialog as safe_browse: declining keeps it off, and accepting
        // opens the accessibility settings.
        dialogButton(DialogAction.NEGATIVE);
        assertFalse(PreferenceStore.isSafeBrowse());
        assertFalse(row(list, 2).isChecked());
        row(list, 2).performClick();
        dialogButton(DialogAction.POSITIVE);
        assertEquals(ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        // The user turns the service on in the system screen and comes back.
        Secure.putString(app.getContentResolver(), Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new android.content.ComponentName(app, URLAccessibilityService.class).flattenToString());
        controller.pause().resume();
        idle();
        assertTrue(PreferenceStore.isSafeBrowse());
        assertTrue(row(list, 2).isChecked());

        // A second screen built after all three protections are on has nothing to list, so the
        // not-found text shows and the list is hidden.
        Notification again = Robolectric.buildActivity(Notification.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, again.findViewById(R.id.txt_not_found).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.listView).getVisibility());
    }

    private ActivityController<Settings> open() {
        // Idling after setup lets posted work finish before lookups. This also sets the settings
        // field that the other helpers read.
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        settings = controller.get();
        idle();
        return controller;
    }

    private boolean checked(String key) {
        return ((SwitchPreference) pref(key)).isChecked();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference pref(String key) {
        // Preferences are found through the fragment in content_frame, so open() must have run
        // first.
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame)).findPreference(key);
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key) {
        // Rows are tapped by adapter position, with no view needed, so a row need not be laid out.
        // Every item whose key matches is clicked.
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey()))
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
        }
        idle();
    }

    /** Taps the row, then the entry at index in the list dialog it opens. */
    private void choose(String key, int index) {
        click(key);
        MaterialListPreference list = (MaterialListPreference) pref(key);
        // The dialog's RecyclerView must already hold a view holder for index; otherwise the
        // lookup returns null and this throws.
        list.getRecyclerView().findViewHolderForAdapterPosition(index).itemView.performClick();
        idle();
    }

    private static void dialogButton(DialogAction action) {
        // The latest dialog must be a MaterialDialog; a time picker or any other dialog makes the
        // cast throw.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((MaterialDialog) dialog).getActionButton(action).performClick();
        idle();
    }

    private static Switch row(ListView list, int position) {
        // getChildAt counts laid-out children only, so position is the visible row index.
        return list.getChildAt(position).findViewById(R.id.row_switch);
    }

    /** Answers the SMS permission prompt the activity showed. */
    private void answer(android.app.Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every SMS prompt must use request code 145 and the two permissions in order. On a grant,
        // the shadow application holds the permissions before the result arrives, so checks made
        // while handling it find them granted.
        assertEquals(145, request.requestCode);
        assertArrayEquals(SMS, request.requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(app).grantPermissions(SMS);
        // The request runs as a prompt activity started for a result. The answer goes back as that
        // result, with the names and one result for each permission, both the same, in the
        // permission-request extras.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", SMS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result});
        shadowOf(activity).receiveResult(prompt, android.app.Activity.RESULT_OK, data);
        idle();
    }

    private void rationale(boolean show) {
        // Both SMS permissions get the same rationale answer, which the screens consult after a
        // denial.
        for (String permission : SMS)
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
    }

    /** The next screen started, past the permission prompts. */
    private Intent nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Intents with ACTION_REQUEST_PERMISSIONS are drained, so the first other intent is
        // returned, or null once the queue is empty.
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()))
            next = shadowOf(app).getNextStartedActivity();
        return next;
    }
}
