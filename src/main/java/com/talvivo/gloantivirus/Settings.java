/*
 * Hosts the app's settings screen: an activity with a toolbar whose content_frame holds a
 * preference fragment, plus a time picker for the scheduled scan time. The activity stores itself
 * in the static instance field, which the fragment's listeners use to reach refreshPreferences,
 * showTimePicker, openTransparentView and scanTimePref, so the activity must exist before the
 * fragment binds. Listener changes are written to PreferenceStore, and the screen is then redrawn
 * through refreshPreferences, which onResume also calls and which first inserts the fragment. SMS
 * permission results come back to the activity under request code 145 and decide whether link
 * scanning stays on.
 */
package com.talvivo.gloantivirus;

import android.Manifest;
import android.animation.Animator;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TimePicker;

import com.afollestad.appthemeengine.prefs.ATEPreference;
import com.afollestad.appthemeengine.prefs.ATESwitchPreference;
import com.afollestad.materialdialogs.prefs.MaterialListPreference;
import android.support.v4.app.ActivityCompat;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppUtils;
import android.support.v4.content.ContextCompat;
import com.systweak.androidantimalware.PreferenceStore;
import com.systweak.androidantimalware.StateListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Settings extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener {
    private Toolbar toolbar;
    /**
     * Kept from onCreate so refreshPreferences can tell whether a restored fragment already sits
     * in content_frame (non-null) or a new one must be added (null).
     */
    private Bundle savedState;

    /**
     * Built once in onCreate, so its starting hour and minute are the stored time at creation;
     * showTimePicker only shows it.
     */
    private TimePickerDialog timePickerDialog;
    ATEPreference scanTimePref;
    /**
     * Set in onCreate to the live activity; the fragment's listeners go through it, so it refers
     * to whichever Settings was created last.
     */
    static Settings instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preference_activity_custom);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is the class's simple name, so renaming the class changes the visible title.
        setTitle(getClass().getSimpleName());

        // No fragment is added here; on a fresh start the first onResume calls refreshPreferences,
        // which puts one in content_frame.
        savedState = savedInstanceState;
        instance = this;

        // The stored time in milliseconds is formatted as 24-hour HH:mm and split back into
        // numbers, e.g. "07:30" gives hour 7 and minute 30.
        String timeText = AppUtils.formatDate(PreferenceStore.getScheduleScanTime(), new SimpleDateFormat("HH:mm"));
        String[] timeArray = timeText.split(":");

        int hourOfDay = Integer.parseInt(timeArray[0].toString().trim());
        int minute = Integer.parseInt(timeArray[1].toString().trim());

        // The final false puts the picker in 12-hour mode; the chosen values come back through
        // onTimeSet on this activity.
        timePickerDialog = new TimePickerDialog(Settings.this, this, hourOfDay, minute, false);
    }

    // inner class
    public static class SettingsFragment extends PreferenceFragment {


        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Listeners are bound once the view exists; refreshPreferences calls bindPreferences
            // again on a restored fragment, which replaces each listener.
            bindPreferences();

        }

        public void bindPreferences() {

            final MaterialListPreference scanPref = (MaterialListPreference) findPreference("default_scan");
            scanPref.setEnabled(true);
            scanPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {

                    Integer.parseInt((((String) newValue)));

                    Settings.instance.refreshPreferences();

                    return true;
                }
            });

            ATESwitchPreference safePref = (ATESwitchPreference) findPreference("safe_browse");
            safePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Only turning the switch on while the accessibility service is inactive opens
                    // the dialog; otherwise the switch just takes the new value.
                    if (newValue.toString().equals("true") && !AppHelper.isAccessibilityEnabled(getActivity()))
                        AppHelper.showSafeBrowsingDialog(getActivity(), getResources().getString(R.string.accessibility_service_des), "", true, new StateListener() {
                            @Override
                            public void onStateChanged(boolean enabled) {
                                if (enabled) {
                                    // The transparent view opens 700 ms later so it lands on top
                                    // of the system accessibility settings started just below.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            instance.openTransparentView();
                                        }
                                    }, 700);
                                    startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
                                } else
                                    PreferenceStore.setSafeBrowse(false);

                                Settings.instance.refreshPreferences();
                            }
                        });

                    // The switch is accepted as on even before the service is enabled; onResume
                    // turns it back off if accessibility is still inactive on return.
                    return true;
                }
            });

            ATESwitchPreference smsPref = (ATESwitchPreference) findPreference("scan_links");
            smsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Turning link scanning on asks for both SMS permissions under code 145; the
                    // activity's onRequestPermissionsResult records the outcome.
                    if(newValue.toString().equals("true")) {
                        UILApplication.getInstance().checkAndRequestPermissions(getActivity(), 145, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
                    }
                    return true;
                }
            });

            final MaterialListPreference timePref = (MaterialListPreference) findPreference("schedule_scan");
            // The schedule list and the time entry are usable only while scheduled scanning is on;
            // the enable switch below toggles both.
            timePref.setEnabled(PreferenceStore.isScanEnabled());
            timePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // A case-insensitive match skips work when the same choice is picked again;
                    // otherwise the new frequency is stored and the next run recomputed before the
                    // redraw.
                    if (! PreferenceStore.getScheduleScan().equalsIgnoreCase(newValue.toString())) {
                        PreferenceStore.setScheduleScan(newValue.toString());
                        AppHelper.getNextScheduleTime();
                        Settings.instance.refreshPreferences();
                    }

                    return true;
                }
            });

            //time picker
            Settings.instance.scanTimePref = (ATEPreference) findPreference("scantime");
            Settings.instance.scanTimePref.setEnabled(PreferenceStore.isScanEnabled());
            // The title shows the stored time in 12-hour form, e.g. a stored 19:05 appears as the
            // summary text followed by "07:05 PM".
            Settings.instance.scanTimePref.setTitle(getActivity().getResources().getString(R.string.time_picker_summary) + " " + AppUtils.formatDate(PreferenceStore.getScheduleScanTime(), new SimpleDateFormat("hh:mm a")));
            Settings.instance.scanTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    instance.showTimePicker();
                    // Returning false leaves the click to the framework; the picked time arrives
                    // in Settings.onTimeSet.
                    return false;
                }
            });

            final ATESwitchPreference enableScanPref = (ATESwitchPreference) findPreference("is_scan_enable");
            enableScanPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Boolean.valueOf gives true only for the text "true" in any case; anything
                    // else counts as off.
                    Boolean enabled = Boolean.valueOf(newValue.toString());

                    PreferenceStore.setScanEnabled(enabled);
                    // The switch and both dependent entries are set directly so they agree with
                    // the store before the method returns.
                    enableScanPref.setChecked(enabled);
                    timePref.setEnabled(enabled);
                    Settings.instance.scanTimePref.setEnabled(enabled);

                    if (enabled) {
                        // Enabling records now as the schedule start before computing the next
                        // run; disabling cancels the pending alarm.
                        PreferenceStore.setScheduleStartTime(Calendar.getInstance().getTimeInMillis());
                        AppHelper.getNextScheduleTime();
                    } else {
                        UILApplication.getInstance().cancelAlarm();
                    }

                    // Returning false when turning off means the framework does not store that
                    // change itself; the store and switch were already set above.
                    return enabled;
                }
            });

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; go up one level
            onBackPressed();
        } else {
            // Otherwise do the normal behaviour
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 145, the SMS request made by the scan_links switch, is handled here; other
        // codes go to the superclass.
        switch (requestCode) {
            case 145: {
                if(UILApplication.getInstance().allGranted(grantResults)) {
                    PreferenceStore.setScanLinks(true);
                } else {
                    // If the system would still show a rationale for both permissions, the user
                    // can be asked again later, so the flag is only cleared.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)
                            && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)) {
                        PreferenceStore.setScanLinks(false);
                    } else {
                        // Otherwise the request can no longer be shown, so the app's system
                        // details page opens for granting by hand, and the flag stays off until a
                        // later grant.
                        Intent myAppSettings = new Intent();
                        myAppSettings.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                        myAppSettings.setData(Uri.parse("package:" + getPackageName()));
                        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(myAppSettings);
                        PreferenceStore.setScanLinks(false);
                    }
                }
                // Redraws so the scan_links switch shows the stored outcome.
                refreshPreferences();
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Safe browsing stays on only while the accessibility service is active, which also undoes
        // a switch left on after the user backed out of the system settings.
        if(PreferenceStore.isSafeBrowse())
            PreferenceStore.setSafeBrowse(AppHelper.isAccessibilityEnabled(this));

        if(PreferenceStore.isScanLinks()) {
            // Link scanning is cleared if either SMS permission was revoked while the screen was
            // away.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                PreferenceStore.setScanLinks(false);
            }
        }
        this.refreshPreferences();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        try
        {
            // The picked hour and minute are applied to today's date with seconds and milliseconds
            // zeroed, so re-picking the stored time on the day it was stored gives an equal value
            // and skips rescheduling.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            long scanTimeMilli = calendar.getTimeInMillis();

            long scheduleScanTime = PreferenceStore.getScheduleScanTime();

            // On a change the new time and a fresh start time are stored and an alarm is set for
            // the next computed run.
            if(scheduleScanTime != scanTimeMilli) {
                PreferenceStore.setScheduleScanTime(scanTimeMilli);
                PreferenceStore.setScheduleStartTime(Calendar.getInstance().getTimeInMillis());
                UILApplication.getInstance().scheduleAlarm(AppHelper.getNextScheduleTime());
            }

            // The title is updated even when nothing changed.
            String timeText = AppUtils.formatDate(scanTimeMilli, new SimpleDateFormat("hh:mm a"));
            instance.scanTimePref.setTitle(getResources().getString(R.string.time_picker_summary) + " " + timeText);
        }
        catch(Exception e){
            // Any failure while saving or scheduling is only printed, and the title then keeps its
            // old time.
            e.printStackTrace();
        }
    }

    public void refreshPreferences() {
        // Replacing with a new fragment rebuilds every preference and binding. After a recreation
        // the restored fragment is kept, its switches are redrawn from the store and it is
        // rebound; nothing happens if none is in content_frame.
        if (savedState == null) {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
        } else {
            SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.content_frame);
            if (settingsFragment != null) {
                ((ATESwitchPreference) settingsFragment.findPreference("safe_browse")).setChecked(PreferenceStore.isSafeBrowse());
                ((ATESwitchPreference) settingsFragment.findPreference("scan_links")).setChecked(PreferenceStore.isScanLinks());
                settingsFragment.bindPreferences();
            }
        }
    }

    void showTimePicker(){
        timePickerDialog.show();
    }

    void openTransparentView()
    {
        // Reached from the safe-browsing flow 700 ms after the accessibility settings open, so it
        // appears above them.
        Intent i = new Intent(this, ShowViewTransparent.class);
        startActivity(i);
    }
}
