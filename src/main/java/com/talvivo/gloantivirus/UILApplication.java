/*
 * Application object that holds process-wide state as a singleton reached through getInstance():
 * the open malware database, scan helpers, the list of browser packages and the real-time
 * protection alert. onCreate must run first: it sets instance, opens the database, queries
 * browsers, sets up the image loader and creates the AlarmManager and the AlarmReciever intent
 * that the alarm methods use. It also provides the permission helpers the tutorial uses and builds
 * the list of protection features that are still off.
 */
package com.talvivo.gloantivirus;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.ResultReceiver;
import android.support.multidex.MultiDexApplication;
import android.util.TypedValue;

import com.talvivo.UIHelper.RTPMsgAlert;
import com.talvivo.receiver.AlarmReciever;
import com.systweak.androidantimalware.AppScanHelper;
import android.support.v4.content.ContextCompat;
import com.systweak.androidantimalware.CrashHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.JarUtils;
import com.systweak.androidantimalware.MalwareDatabase;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import com.systweak.androidantimalware.ScanTracker;
import com.systweak.androidantimalware.TimeUtils;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UILApplication extends MultiDexApplication {

    /**
     * An empty array returns false, as happens when a permission request is cancelled. Otherwise
     * it returns true only if every entry is PERMISSION_GRANTED.
     */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults.length < 1) return (false);

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return (false);
        }

        return (true);
    }

    private static UILApplication instance;

    public static synchronized UILApplication getInstance() {
        return instance;
    }

    ResultReceiver resultReceiver;
    public JarUtils jarUtils;
    public List<AppInfo> threatList = new ArrayList<>();
    public File tempDbDirectory = null;
    public MalwareDatabase database;
    public AppScanHelper appData;
    public List<String> browserPackages;
    public Operations operations;
    public ScanTracker scanTracker;
    TimeUtils helper;
    boolean dataLoaded = false;
    public long extractStartTime, extractEndTime;
    public RTPMsgAlert rtpAlert;

    public void setResultReceiver(ResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    /**
     * It checks each permission and requests only the missing ones with requestCode. It returns
     * true when nothing is missing and no dialog is shown; false means the answer arrives later in
     * the activity's onRequestPermissionsResult.
     */
    public final boolean checkAndRequestPermissions(Activity activity, int requestCode, String... permissions) {
        boolean res = true;

        List<String> list = new ArrayList<>();

        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) list.add(permission);
        }

        int size = list.size();

        if (size > 0) {
            res = false;
            ActivityCompat.requestPermissions(activity, list.toArray(new String[size]), requestCode);
        }

        return res;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //register Crash Handler here
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, this.getClass()));

        // The temp database directory path is built from the package name under the app's data
        // directory.
        tempDbDirectory = new File("/data/data/" + getPackageName() + "/databases/temp/");
        // instance must be set before the next lines, which reach the database through
        // getInstance().
        instance = this;
        operations = new Operations();
        database = new MalwareDatabase(this);
        if (!UILApplication.getInstance().database.isOpen())
            UILApplication.getInstance().database.open();
        appData = new AppScanHelper();
        helper = new TimeUtils();
        jarUtils = new JarUtils();
        scanTracker = new ScanTracker();

        loadBrowserPackages();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) AppHelper.writeLog("");

        //Image loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).memoryCacheSize(10240000).imageDownloader(new BaseImageDownloader(getApplicationContext())).build();
        ImageLoader.getInstance().init(config);

        // These two fields are set only here; cancelAlarm, scheduleAlarm and the PendingIntent
        // helpers assume onCreate has already run.
        if (alarmManager == null)
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (alarmIntent == null)
            alarmIntent = new Intent(this, AlarmReciever.class);
    }

    /**
     * One alert object is created on first use and reused; each call sets it up again with the
     * given context, threat flag and package, and makes it non-cancelable.
     */
    public void showRtpAlert(Context context, boolean isThreat, String pkgName) {
        if (rtpAlert == null)
            rtpAlert = new RTPMsgAlert();
        rtpAlert.setup(context, isThreat, pkgName);
        rtpAlert.setCancelable(false);
    }

    public boolean isRtpAlertVisible() {
        // Before the first showRtpAlert call there is no alert, so this reports false.
        return (rtpAlert == null) ? false : rtpAlert.isVisible();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        UILApplication.getInstance().database.close();
    }

    public float getDimensionValue(int resId) {
        TypedValue val = new TypedValue();
        // resolveRefs is true, so a resource that points to another is followed to its final
        // value; getFloat only makes sense for float-typed values.
        getResources().getValue(resId, val, true);

        return (val.getFloat());
    }

    void loadBrowserPackages() {
        PackageManager packageManager = getPackageManager();
        // Any activity that can VIEW an http URL counts as a browser.
        Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.google.com"));
        // MATCH_ALL also returns activities that are not the default handler for the intent.
        int flags = PackageManager.MATCH_ALL;
        List<ResolveInfo> list = packageManager.queryIntentActivities(browserIntent, flags);

        browserPackages = new ArrayList<>(list.size());

        // There is one entry per resolved activity, so a package with two matching activities is
        // listed twice.
        for (ResolveInfo info : list) {
            String packageName = info.activityInfo.packageName;
            browserPackages.add(packageName);
        }
    }

    /**
     * Each map describes one protection feature that is not fully on: type 1 real-time protection,
     * type 2 SMS link scanning, type 3 safe browsing. is_permission_given holds the stored
     * preference as "true" or "false". For example, if scan links is enabled but READ_SMS was
     * revoked, a type 2 entry is still added with is_permission_given "true".
     */
    public List<HashMap<String, String>> getPermissionItems() {
        List<HashMap<String, String>> list = new ArrayList<>();

        if (!PreferenceStore.isRealProtection()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("title", "Real Time Protection");
            map.put("description", getResources().getString(R.string.real_time_summary));
            map.put("permission_type", "" + 1);
            map.put("is_permission_given", PreferenceStore.isRealProtection() + "");

            list.add(map);
        }

        if (!PreferenceStore.isScanLinks() || (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("title", getResources().getString(R.string.scan_link));
            map.put("description", getResources().getString(R.string.scan_link_description));
            map.put("permission_type", "" + 2);
            map.put("is_permission_given", (PreferenceStore.isScanLinks()) + "");
            list.add(map);
        }

        if (!PreferenceStore.isSafeBrowse() || !AppHelper.isAccessibilityEnabled(this)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("title", getResources().getString(R.string.safe_browse));
            map.put("description", getResources().getString(R.string.safe_browse_description));
            map.put("permission_type", "" + 3);
            map.put("is_permission_given", PreferenceStore.isSafeBrowse() + "");
            list.add(map);
        }

        return (list);
    }

    AlarmManager alarmManager;
    PendingIntent alarmPendingIntent;
    Intent alarmIntent;

    /**
     * The alarm is removed from AlarmManager and the PendingIntent itself is cancelled, so
     * isAlarmScheduled reports false afterward.
     */
    public void cancelAlarm() {
        alarmManager.cancel(getAlarmPendingIntent());
        getAlarmPendingIntent().cancel();
    }

    public PendingIntent getAlarmPendingIntent() {
        // The same request code 0 and the same intent are used on every call, so each call refers
        // to one shared PendingIntent and FLAG_UPDATE_CURRENT refreshes its extras.
        return PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public boolean isAlarmScheduled() {
        // FLAG_NO_CREATE returns null instead of creating one, so this only checks whether the
        // shared PendingIntent exists.
        return PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    public ResultReceiver getResultReceiver() {
        return resultReceiver;
    }

    /**
     * triggerTime is wall-clock milliseconds, and RTC_WAKEUP wakes the device. From KitKat on, a
     * one-shot exact alarm is set. Older versions repeat every N days, where N is parsed from
     * getScheduleScan(): for "7" the interval is 86,400,000 × 7 = 604,800,000 ms. A non-numeric
     * value makes parseInt throw NumberFormatException.
     */
    public void scheduleAlarm(long triggerTime) {
        alarmPendingIntent = getAlarmPendingIntent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, alarmPendingIntent);
        else
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, (24 * 60 * 60 * 1000L) * Integer.parseInt(PreferenceStore.getScheduleScan()), alarmPendingIntent);
    }
}
