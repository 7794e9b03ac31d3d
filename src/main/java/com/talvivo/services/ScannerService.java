/*
 * Runs a malware scan inside an Android service that clients can both start and bind to.
 * onStartCommand sets the running flag and the scan type. A timer task started in onCreate waits
 * for that type. It then may walk storage for APK files and merges them into
 * UILApplication.threatList, either cached or built from the installed packages. Each queued entry
 * in appList is checked against a whitelist, manifest digest signatures and archive-entry lookups.
 * Progress goes to registered Messenger clients and to a notification, with elapsed time sent
 * every second. Clearing running stops the loops, and onDestroy reports and stores the final
 * result.
 */
package com.talvivo.services;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.talvivo.gloantivirus.R;
import com.talvivo.gloantivirus.StartScanFrag;
import com.talvivo.gloantivirus.TabsFragment;
import com.talvivo.gloantivirus.UILApplication;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.AppUtils;
import com.systweak.androidantimalware.ApkFileMatcher;
import com.systweak.androidantimalware.ApkFinder;
import com.systweak.androidantimalware.ApkParserTask;
import com.systweak.androidantimalware.Constants;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import com.systweak.androidantimalware.PreferenceStore;
import com.systweak.androidantimalware.ScanItem;
import com.systweak.androidantimalware.ScanThread.ScanStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.jar.Attributes;

public class ScannerService extends Service {

    /**
     * Shared across instances; set true by onStartCommand and false in onDestroy, and read by
     * every scanning loop as its stop signal.
     */
    public static boolean running = false;
    /**
     * True from onCreate until startScan begins, covering the window before any app is actually
     * scanned.
     */
    public static boolean scanStarting = false;
    /**
     * Passed by scanAppList as the detection label when a manifest digest matches a signature; it
     * is not assigned anywhere in this class.
     */
    public static String detectionName;
    /**
     * Assigned in onCreate and reused in onDestroy for the update broadcasts.
     */
    private static LocalBroadcastManager broadcastManager;
    PackageManager packageManager;
    boolean destroyed = false;
    CharSequence text = "Started";
    /**
     * previousElapsed is added to the current run's uptime, so totalElapsed is the figure that
     * gets formatted; in this class previousElapsed stays at zero.
     */
    long elapsedMillis = 0, previousElapsed = 0, totalElapsed = 0;
    private ResultReceiver resultReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private long startTime = 0;
    private Handler timerHandler = new Handler();
    /**
     * -1 means onStartCommand has not delivered a type yet. It is volatile because the timer
     * thread polls it while the main thread writes it.
     */
    private volatile int scanType = -1;
    private ArrayList<File> scanDirs = null;
    private Timer scanTimer = new Timer();
    /**
     * Shared cursor into appList, advanced by scanAppList and markMalware; onDestroy stores it as
     * the scanned-files count.
     */
    int currentIndex = 0;
    /**
     * Never reset in this class, so scanAppList reports MALICIOUS whenever any earlier match in
     * this service instance raised it.
     */
    int malwareCount = 0;
    private Timer taskTimer = new Timer();

    private int replyMode = 1;
    /**
     * Reply Messengers registered through IncomingHandler. Both it and sendProgress lock on the
     * service, so the list isn't modified during a send.
     */
    ArrayList<Messenger> clients = new ArrayList<Messenger>();
    int counter = 0;
    /**
     * Its binder is what onBind returns, so every client message arrives on IncomingHandler.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Entries to scan in order, filled by queueApps from threatList.
     */
    private ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
    /**
     * Only the SD category is loaded, in runScan; scanAppList reads it when matching digests.
     */
    private HashMap<Constants.Category, ArrayList<ScanItem>> signatureMap = new HashMap<Constants.Category, ArrayList<ScanItem>>();
    /**
     * Entries flagged by markMalware, saved and joined into the result record in onDestroy.
     */
    private ArrayList<AppInfo> malwareApps = new ArrayList<AppInfo>();
    String elapsedText = "";
    /**
     * Reposts itself every second on timerHandler until onDestroy removes it. Each tick sends only
     * the elapsed text, because its zero percentage, counts and -1-free cover index leave most
     * extras out.
     */
    private Runnable elapsedUpdater = new Runnable() {
        @Override
        public void run() {
            elapsedMillis = SystemClock.uptimeMillis() - startTime;
            totalElapsed = previousElapsed + elapsedMillis;
            // Example: totalElapsed 125400 ms gives secs 125, then mins 2 and secs 5, formatted as
            // "2:05".
            int secs = (int) ((totalElapsed) / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            elapsedText = "" + mins + ":" + String.format("%02d", secs);
            sendProgress(false, false, elapsedText, 0, 0, 0, 0, "");
            timerHandler.postDelayed(this, 1000);
        }
    };
    private ApkFinder fileFinder;
    private ApkFileMatcher apkValidator;
    /**
     * Candidate APK files keyed by absolute path, so a file reached twice is stored once; filled
     * by scanDirectory and read by scanFoundApks.
     */
    private HashMap<String, File> validApks;

    /**
     * Picks one of four result types for the history row from two conditions: whether the user
     * stopped the scan and whether anything was found. A stopped scan also uses the scan_stopped
     * label instead of manually_scan.
     */
    private void saveScanResult(int malwareCount, int totalCount, String malApp, String pathList) {
        if (malwareCount <= 0) {
            if (StartScanFrag.serviceStopped) {
                UILApplication.getInstance().database.insertResult(AppUtils.formatTimestamp(System.currentTimeMillis())//Date
                        , null, this.getString(R.string.scan_stopped), elapsedText, "",
                        PreferenceStore.getDefaultScan(), malwareCount, totalCount, AppHelper.ScanType.SI.ordinal(), null, malApp, pathList);
            } else {
                UILApplication.getInstance().database.insertResult(AppUtils.formatTimestamp(System.currentTimeMillis())//Date
                        , null, this.getString(R.string.manually_scan), elapsedText, "",
                        PreferenceStore.getDefaultScan(), malwareCount, totalCount, AppHelper.ScanType.SCC.ordinal(), null, malApp, pathList);
            }
        } else {
            if (StartScanFrag.serviceStopped) {
                UILApplication.getInstance().database.insertResult(AppUtils.formatTimestamp(System.currentTimeMillis())//Date
                        , null, this.getString(R.string.scan_stopped), elapsedText, "",
                        PreferenceStore.getDefaultScan(), malwareCount, totalCount, AppHelper.ScanType.SIM.ordinal(), null, malApp, pathList);
            } else {
                UILApplication.getInstance().database.insertResult(AppUtils.formatTimestamp(System.currentTimeMillis())//Date
                        , null, this.getString(R.string.manually_scan), elapsedText, "",
                        PreferenceStore.getDefaultScan(), malwareCount, totalCount, AppHelper.ScanType.SCM.ordinal(), null, malApp, pathList);
            }
        }
    }

    /**
     * Sends one message with what 4 to each client. Only the non-default values go into the
     * bundle, so a receiver can treat an absent key as "no change". When unbind is set, the bundle
     * carries only UNBIND.
     */
    private synchronized void sendProgress(boolean unbind, boolean setCover, String elapsedText, int percentage, int malCount, int totalCount, int coverIndex, String appName) {
        // Walks backwards so that removing a client after a RemoteException does not shift the
        // indexes still to be visited.
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                Bundle bundle = new Bundle();
                if (unbind) {
                    bundle.putBoolean(Constants.ExtraKey.UNBIND.name(), unbind);
                } else {
                    if (setCover) {
                        bundle.putBoolean(Constants.ExtraKey.SETCOVER.name(), setCover);
                    }
                    if (!TextUtils.isEmpty(elapsedText)) {
                        bundle.putString(Constants.ExtraKey.SCANNINGTIMER.name(), elapsedText);
                    }
                    if (malCount > 0) {
                        bundle.putInt(Constants.ExtraKey.MALWARECOUNT.name(), malCount);
                    }
                    if (percentage > 0) {
                        bundle.putInt(Constants.ExtraKey.PERCENTAGE.name(), percentage);
                    }
                    // Unlike the other values, a cover index of 0 is still sent, so the
                    // elapsed-time ticks also carry COVERINDEX 0.
                    if (coverIndex >= 0) {
                        bundle.putInt(Constants.ExtraKey.COVERINDEX.name(), coverIndex);
                    }
                    if (totalCount > 0) {
                        bundle.putInt(Constants.ExtraKey.FILESCOUNT.name(), totalCount);
                    }
                    // The app name is put on every non-unbind message, including the empty string
                    // from timer ticks.
                    bundle.putString(Constants.ExtraKey.APPNAME.name(), appName);
                }
                Message message = Message.obtain(null, 4);
                message.setData(bundle);
                clients.get(i).send(message);
            } catch (RemoteException e) {
                clients.remove(i);
            }
        }
    }

    /**
     * Counts the current item as done. Example: total 4, current 1 gives 200 / 4 = 50. Callers
     * only reach it inside a loop that needs total > 0, so it never divides by zero.
     */
    private int percentage(int total, int current) {
        return (100 * (current + 1)) / total;
    }

    /**
     * Sends a local "progress" broadcast with the extra set to true; notifyProgressStopped below
     * sends the same broadcast with false.
     */
    public static void notifyProgressStarted(Context context) {
        Intent localIntent = new Intent("progress");
        localIntent.putExtra("progress", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    public static void notifyProgressStopped(Context context) {
        Intent localIntent = new Intent("progress");
        localIntent.putExtra("progress", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    /**
     * Reads the label from an APK file that is not installed. It returns null when the package
     * manager cannot parse the archive.
     */
    private final String getAppLabel(String path) {
        PackageInfo info = getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            final ApplicationInfo appInfo = info.applicationInfo;
            // Pointing sourceDir and publicSourceDir at the archive lets loadLabel resolve the
            // label from the file's own resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                appInfo.sourceDir = path;
                appInfo.publicSourceDir = path;
            }
            return appInfo.loadLabel(getPackageManager()).toString();
        }
        return null;
    }

    /**
     * Runs on the timer thread. isFile true adds a storage walk before the app scan. Any early
     * return leaves the service running until it is stopped elsewhere. The three statuses from
     * startScan and an IOException all end with an unbind message and stopSelf.
     */
    private void runScan(boolean isFile) {
        // Loads the SD signature list for this scan; scanAppList depends on it being present
        // before it runs.
        signatureMap.put(Constants.Category.SD, UILApplication.getInstance().appData.getCategoryItems(Constants.Category.SD));

        packageManager = getPackageManager();
        scanDirs = new ArrayList<File>();
        fileFinder = new ApkFinder();
        apkValidator = new ApkFileMatcher();
        validApks = new HashMap<>();

        if (isFile) { // Collect APK files from storage
            // Each returned directory is searched recursively, and the results pile up in
            // validApks.
            scanDirs = fileFinder.findApks(this);
            for (File file : scanDirs) {
                if (Thread.interrupted()) {
                    return;
                }
                scanDirectory(file);
                if (!running) {
                    return;
                }
            }
        }

        try {
            // Runs even for scanType 0, where validApks is empty; it then only reloads the cached
            // list into threatList.
            ScanStatus status = scanFoundApks();
            switch (status) {
                case SUCCESS:
                    break;
                case INTERRUPTED:
                    return;
            }

            // running can be cleared while storage is being walked, and then the app scan is
            // skipped.
            if (running) {
                status = startScan(isFile);
                switch (status) {
                    case SUCCESS:
                        AppHelper.writeLog("Scan is Success");
                        sendProgress(true, false, "", 0, 0, 0, 0, "");
                        stopSelf();
                        break;
                    case MALICIOUS:
                        AppHelper.writeLog("Scan have malicious");
                        sendProgress(true, false, "", 0, 0, 0, 0, "");
                        stopSelf();
                        break;
                    case INTERRUPTED:
                        AppHelper.writeLog("Scan is interrupt");
                        sendProgress(true, false, "", 0, 0, 0, 0, "");
                        stopSelf();
                        break;
                }
            } else {
                return;
            }

            if (Thread.interrupted()) {

            }

        } catch (IOException e) {
            e.printStackTrace();
            sendProgress(true, false, "", 0, 0, 0, 0, "");
            stopSelf();
        }
    }

    /**
     * Flags the entry at currentIndex and the first threatList entry with the same sourceDir. It
     * records the entry in malwareApps, reports progress and advances currentIndex itself, so
     * callers must continue without advancing again.
     */
    private void markMalware(int totalCount, String detectionName) {
        appList.get(currentIndex).isMalware = true;
        appList.get(currentIndex).malwareType = detectionName;

        for (int i = 0; i < UILApplication.getInstance().threatList.size(); i++) {
            if (UILApplication.getInstance().threatList.get(i).sourceDir.equals(appList.get(currentIndex).sourceDir)) {
                UILApplication.getInstance().threatList.get(i).isMalware = true;
                UILApplication.getInstance().threatList.get(i).malwareType = detectionName;
                break;
            }
        }
        malwareApps.add(appList.get(currentIndex));
        ++malwareCount;
        sendProgress(false, false, null, percentage(totalCount, currentIndex), malwareCount, currentIndex + 1, currentIndex, appList.get(currentIndex).appName);
        ++currentIndex;
    }

    /**
     * Recurses depth-first through dir. Names starting with "Android" or "." are skipped with a
     * log line; files starting with "Folder" or "folder" are skipped silently. A file is kept when
     * either its name or its content check marks it as an APK.
     */
    private void scanDirectory(final File dir) {
        try {
            File[] contents = dir.listFiles();
            // listFiles returns null for an unreadable path or a non-directory, and such a
            // directory just contributes nothing.
            if (contents == null) {
                return;
            }
            for (int count = 0; count < contents.length; count++) {
                // Checked for each entry, so clearing running stops deep recursion at the next
                // entry of every level as it unwinds.
                if (!running) {
                    return;
                }
                if (!contents[count].getName().startsWith("Android") && !contents[count].getName().startsWith(".")) {
                    if (contents[count].isDirectory()) {
                        scanDirectory(contents[count]);
                    } else if (!contents[count].getName().startsWith("Folder") && !contents[count].getName().startsWith("folder")) {
                        // Treated as an APK when the check fails
                        boolean isApkFile = true;
                        try {
                            isApkFile = ApkParserTask.isApkFile(contents[count].getAbsolutePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Rejected only if both checks fail. Because isApkFile stays true when
                        // reading throws, an unreadable file is kept.
                        if (!apkValidator.isApkName(contents[count].getAbsolutePath()) && !isApkFile) {
                            AppHelper.writeLog(String.format("\tImage Invalid Scanned:\t%s", contents[count]));
                        } else {
                            AppHelper.writeLog(String.format("\tApk Valid Scanned:\t%s", contents[count]));
                            validApks.put(contents[count].getAbsolutePath(), contents[count]);
                        }
                    }
                } else {
                    AppHelper.writeLog(String.format("\tExclude folder/file name:\t%s", contents[count]));
                }
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Scans appList from the start. Each entry ends in one of four ways: skipped, whitelisted,
     * marked as malware, or passed with a progress update. The result is MALICIOUS if malwareCount
     * is above zero at the end, and INTERRUPTED as soon as running goes false.
     */
    private ScanStatus scanAppList() {
        currentIndex = 0;
        int totalCount = appList.size();
        while (currentIndex < totalCount) {
            // Type 0 scans installed apps only, so file entries are skipped without any progress
            // message.
            if (scanType == 0 && appList.get(currentIndex).isFile) {
                ++currentIndex;
                continue;
            }
            if (!isRunning()) {
                return ScanStatus.INTERRUPTED;
            }
            notificationBuilder.setContentText("Scanning..." + currentIndex + " Apps Malware..." + malwareCount);
            // Reuses the notification id from onCreate, so the ongoing notification is replaced
            // instead of stacking.
            notificationManager.notify(android.R.attr.id, notificationBuilder.build());

            // A storage file deleted since it was listed is skipped without a progress message.
            if (appList.get(currentIndex).isFile && !new File(appList.get(currentIndex).sourceDir).exists()) {
                ++currentIndex;
                continue;
            }

            //--------------------WHITELIST--------------------
            if (UILApplication.getInstance().database.isWhitelisted(appList.get(currentIndex).packageName, appList.get(currentIndex).appName)) {
                sendProgress(false, false, null, percentage(totalCount, currentIndex), malwareCount, currentIndex + 1, currentIndex, appList.get(currentIndex).appName);
                ++currentIndex;
                continue;
            }

            // Each manifest entry may carry a SHA1-Digest. The first one that matches the SD
            // signature list marks the app, and entries without a digest are ignored.
            Map<String, Attributes> attrib = UILApplication.getInstance().jarUtils.getManifestEntries(appList.get(currentIndex).sourceDir);
            boolean found = false;

            Iterator<Attributes> itr = attrib.values().iterator();
            while (itr.hasNext()) {
                Attributes attr = itr.next();
                try {
                    final String hash = attr.getValue("SHA1-Digest");
                    if (TextUtils.isEmpty(hash)) {
                        continue;
                    }
                    found = UILApplication.getInstance().appData.matchesSignature(hash, signatureMap.get(Constants.Category.SD));
                    if (found) {
                        break;
                    }
                } catch (Throwable throwable) {
                    throw throwable;
                }
            }

            // Cleared after use; the map is not read again.
            attrib.clear();
            if (found) {
                markMalware(totalCount, detectionName);
                continue;
            }

            //--------------------VIRUS SCAN--------------------
            Cursor dexCursor = UILApplication.getInstance().appData.queryEntry(appList.get(currentIndex).sourceDir, "classes.dex");
            if (dexCursor != null) {
                dexCursor.close();
                Cursor cursor = UILApplication.getInstance().appData.queryEntry(appList.get(currentIndex).sourceDir, "resources.arsc");
                if (cursor == null) {
                    sendProgress(false, false, null, percentage(totalCount, currentIndex), malwareCount, currentIndex + 1, currentIndex, appList.get(currentIndex).appName);
                    ++currentIndex;
                    continue;
                }
                // Only the first row is read; further rows do not change the label.
                cursor.moveToPosition(0);
                markMalware(totalCount, cursor.getString(cursor.getColumnIndex("mt")));
                cursor.close();
                continue;
            }
            sendProgress(false, false, null, percentage(totalCount, currentIndex), malwareCount, currentIndex + 1, currentIndex, appList.get(currentIndex).appName);
            ++currentIndex;
        }
        AppHelper.writeLog(" ==================== SCAN COMPLETED ====================  ");
        // Reached when the index passes the size captured at entry, so entries appended later are
        // not scanned.
        return malwareCount > 0 ? ScanStatus.MALICIOUS : ScanStatus.SUCCESS;
    }

    /**
     * Snapshot of threatList source paths; scanFoundApks uses it to skip storage files already
     * listed.
     */
    private ArrayList<String> getSourceDirs() {
        ArrayList<String> sourceList = new ArrayList<>();
        for (int i = 0; i < UILApplication.getInstance().threatList.size(); i++) {
            sourceList.add(UILApplication.getInstance().threatList.get(i).sourceDir);
        }
        return sourceList;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void prepareScan() {
    }

    /**
     * Appends threatList entries to appList, skipping file entries unless includeFiles is set. It
     * does not clear appList first, and it stops with INTERRUPTED when running goes false.
     */
    public ScanStatus queueApps(boolean includeFiles) {
        final int size = UILApplication.getInstance().threatList.size();
        for (int i = 0; i < size; i++) {
            if (!running) {
                return ScanStatus.INTERRUPTED;
            }
            if (UILApplication.getInstance().threatList.get(i).isFile) {
                if (!includeFiles) {
                    continue;
                }
                appList.add(UILApplication.getInstance().threatList.get(i));
            } else {
                appList.add(UILApplication.getInstance().threatList.get(i));
            }
        }
        return ScanStatus.SUCCESS;
    }

    /**
     * Gets the app list in one of two ways. If an APPSINFO cache exists and yields a non-empty
     * threatList, that list is queued and scanned directly. Otherwise installed launchable
     * packages are listed through the pm command, saved, queued and then scanned.
     */
    public ScanStatus startScan(boolean includeFiles) {
        notifyProgressStopped(this);
        scanStarting = false;

        if (AppHelper.fileExists(this, Constants.PrefKey.APPSINFO.name())) {
            try {
                // The cache is only loaded into an empty threatList. After scanFoundApks has
                // filled it, the list in memory is used as it is.
                if (UILApplication.getInstance().threatList.size() == 0) {
                    UILApplication.getInstance().threatList.addAll((List<AppInfo>) AppHelper.loadObject(this, Constants.PrefKey.APPSINFO.name()));
                }
                if (UILApplication.getInstance().threatList != null && UILApplication.getInstance().threatList.size() > 0) {
                    sendProgress(false, true, null, 0, 0, 0, 0, "");
                    ScanStatus status = queueApps(includeFiles);
                    switch (status) {
                        case SUCCESS:
                            return scanAppList();
                        case INTERRUPTED:
                            return ScanStatus.INTERRUPTED;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        BufferedReader bin = null;
        List<AppInfo> installedAppsList = new ArrayList<AppInfo>();
        try {
            AppHelper.writeLog(" ==================== SCAN STARTED ====================  ");
            // Each output line has the form "package:com.example.app", and the substring after the
            // first colon is the package name.
            Process process = Runtime.getRuntime().exec("pm list packages");
            bin = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            int appCount = 0;
            while ((line = bin.readLine()) != null) {
                // An interrupted timer thread returns here before anything is added to threatList.
                if (Thread.interrupted()) {
                    return ScanStatus.INTERRUPTED;
                }
                try {
                    AppInfo item = new AppInfo();
                    String packageName = line.substring(line.indexOf(":") + 1);
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES);
                    Intent intent = packageManager.getLaunchIntentForPackage(packageInfo.applicationInfo.packageName);
                    // Packages without a launch intent are dropped silently. Those whose intent
                    // does not resolve to an activity are logged and dropped.
                    if (intent != null) {
                        AppHelper.logFormatted("Package found:%s, Started to scan it", packageName);
                        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
                        if (resolveInfo != null) {
                            item.isMalware = false;
                            item.version = packageInfo.versionName;
                            item.isFile = false;
                            item.sourceDir = packageInfo.applicationInfo.sourceDir;
                            item.packageName = packageName;
                            item.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                            item.permissions = packageInfo.requestedPermissions;
                            Signature[] signatures = packageInfo.signatures;
                            try {
                                item.signature = signatures == null ? null : UILApplication.getInstance().appData.computeSignatureHash(signatures);
                            } catch (Throwable throwable) {
                                throw throwable;
                            }
                            installedAppsList.add(item);
                            ++appCount;
                        } else {
                            AppHelper.logFormatted("Package found:%s, ERROR - Resolve Info NOT found", packageName);
                        }
                    }
                } catch (Throwable throwable) {
                    throw throwable;
                }
            }
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (installedAppsList.size() > 0) {
                try {
                    // The merged list is persisted as the APPSINFO cache before queueApps runs.
                    // After queueing, threatList is replaced by only the installed apps found in
                    // this pass.
                    UILApplication.getInstance().threatList.addAll(installedAppsList);
                    AppHelper.saveObject(UILApplication.getInstance().getApplicationContext(), Constants.PrefKey.APPSINFO.name(), UILApplication.getInstance().threatList);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                queueApps(includeFiles);
                UILApplication.getInstance().threatList = installedAppsList;
                sendProgress(false, true, null, 0, 0, 0, 0, "");
            }
        }

        // Also reached when nothing new was listed; it then scans whatever appList already holds.
        return scanAppList();
    }

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through Messenger messages handled by IncomingHandler.
        return messenger.getBinder();
    }

    /**
     * Sets up everything except the scan type: start broadcasts, the running flag in preferences,
     * the ongoing notification and the elapsed-time ticks. It then schedules the scan task, which
     * cannot begin scanning until onStartCommand supplies scanType.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent localIntent = new Intent("progress");
        localIntent.putExtra("scan_started", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

        scanStarting = true;
        notifyProgressStarted(this);

        PreferenceStore.setRunning(true);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, TabsFragment.class);

        notificationIntent.setAction(getString(R.string.notification_action));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Tapping the ongoing notification opens TabsFragment, brought to the front with the
        // single-top flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notificationBuilder = new NotificationCompat.Builder(this);
        String notificationTitle = getString(R.string.notification_schedule_started);
        // Scheduled scans get a different title. onDestroy reads the same preference and then
        // clears it.
        if (PreferenceStore.isScheduled()) {
            notificationBuilder.setContentTitle(notificationTitle);
        } else {
            notificationTitle = getString(R.string.notification_title);
            notificationBuilder.setContentTitle(notificationTitle);
        }
        notificationBuilder.setContentText(getString(R.string.notification_content))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true).setAutoCancel(true);

        notificationManager.notify(android.R.attr.id, notificationBuilder.build());

        // Uptime is used rather than wall time, so clock changes do not affect the displayed
        // duration.
        startTime = SystemClock.uptimeMillis();
        timerHandler.postDelayed(elapsedUpdater, 0);

        // Drops the previous scan's malware list; onDestroy writes a new one only if something is
        // found.
        AppHelper.deleteFile(getApplicationContext(), Constants.PrefKey.SAVEMALWARES.name());
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Waits on the timer thread until onStartCommand writes scanType. That works
                // because the field is volatile.
                while (scanType == -1) {
                }
                prepareScan();
                // Type 0 scans installed apps and type 1 also searches storage; any other value
                // runs no scan.
                switch (scanType) {
                    case 0:
                        runScan(false);
                        break;
                    case 1:
                        runScan(true);
                        break;
                }
            }
        };
        taskTimer.schedule(task, 0);
        Intent intent = new Intent("com.systweak.ScanFragment.Update");
        intent.putExtra("scan_started", true);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs after stopSelf or an external stop. It clears running so background loops end, then
     * sends the malware count to the result receiver and a local broadcast, and rewrites the
     * notification as finished. Last it stores the history row.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        destroyed = true;
        if (taskTimer != null) {
            // Cancels the timer so a task not yet started will not run; a scan already running
            // stops through the running flag.
            taskTimer.cancel();
        }
        if (timerHandler != null) {
            timerHandler.removeCallbacks(elapsedUpdater);
        }
        PreferenceStore.setRunning(false);
        Log.i("AlarmService", "Service Stopped.  ");

        running = false;
        // A copy taken before reporting; the later branches base the notification text and the
        // result record on it.
        int malCount = malwareCount;
        PreferenceStore.setScanTime(System.currentTimeMillis());
        resultReceiver = UILApplication.getInstance().getResultReceiver();

        Bundle bundle = new Bundle();
        bundle.putBoolean(Constants.ExtraKey.STOP_SCAN.name(), true);
        bundle.putInt(Constants.ExtraKey.MALWARE_COUNT.name(), malwareCount);
        if (resultReceiver != null) {
            resultReceiver.send(0, bundle);
        }

        //--------------------Store Malware Count--------------------

        Intent intent = new Intent("com.systweak.ScanFragment.Update");
        intent.putExtra("update", true);
        intent.putExtra("malware_count", malwareCount);
        broadcastManager.sendBroadcast(intent);

        // currentIndex is how far the scan got, so a stopped scan stores a partial count.
        PreferenceStore.setFilesCount(currentIndex);
        if (malCount > 0) {
            String contentTitle = "";
            if (PreferenceStore.isScheduled()) {
                contentTitle = getString(R.string.notification_title_scheduled_scan_completed);
                notificationBuilder.setContentTitle(contentTitle);
            } else {
                contentTitle = getString(R.string.notification_title_scan_completed);
                notificationBuilder.setContentTitle(contentTitle);
            }
            // The plural form is chosen by malCount, for example one text for 1 issue and another
            // for 3.
            String contentText = getResources().getQuantityString(R.plurals.notification_content_having_issue, malCount);
            notificationBuilder.setContentText(contentText);
        } else {
            String contentTitle = "";
            if (PreferenceStore.isScheduled()) {
                contentTitle = getString(R.string.notification_title_scheduled_scan_completed);
                notificationBuilder.setContentTitle(contentTitle);
            } else {
                contentTitle = getString(R.string.notification_title_scan_completed);
                notificationBuilder.setContentTitle(contentTitle);
            }
            String contentText = getResources().getString(R.string.notification_content_now_safe);
            notificationBuilder.setContentText(contentText);
        }
        // No longer ongoing, so the user can dismiss the finished notification.
        notificationBuilder.setOngoing(false);
        notificationManager.notify(android.R.attr.id, notificationBuilder.build());
        PreferenceStore.setScheduled(false);

        if (malCount > 0) {
            //Converting into string and storing dataStore
            StringBuilder appName = new StringBuilder();
            StringBuilder path = new StringBuilder();
            try {
                // The full AppInfo list is saved, while the names and paths are also joined into
                // strings for the history row.
                AppHelper.saveObject(this, Constants.PrefKey.SAVEMALWARES.name(), malwareApps);
            } catch (IOException e) {
                e.printStackTrace();
            }
            int size = malwareApps.size();
            // Each value is followed by a comma, so two apps "A" and "B" give "A,B," with a
            // trailing comma.
            for (int i = 0; i < size; ++i) {
                appName.append(malwareApps.get(i).appName);
                appName.append(",");
                path.append(malwareApps.get(i).sourceDir);
                path.append(",");
            }
            String appNames = appName.toString();
            String pathList = path.toString();
            saveScanResult(malCount, currentIndex, appNames, pathList);
        } else {
            saveScanResult(malCount, currentIndex, null, null);
            currentIndex = 0;
        }
    }

    /**
     * A null intent comes from a restart with nothing to redeliver and starts no scan. Otherwise
     * running is set before the waiting task reads scanType, and START_REDELIVER_INTENT asks for
     * the same intent again if the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        } else {
            running = true;
            scanType = intent.getIntExtra(Constants.ExtraKey.SCANTYPE.name(), -1);
            resultReceiver = UILApplication.getInstance().getResultReceiver();
            return Service.START_REDELIVER_INTENT;
        }
    }

    /**
     * Replaces the in-memory threatList with the cached APPSINFO list, then adds each APK found on
     * storage whose path is not already in it. String.valueOf on the File gives its path, which is
     * the same string as the map key. When a cached list exists, the list is saved in the finally
     * block after every file, so entries added so far persist if the loop returns early or throws.
     */
    public ScanStatus scanFoundApks() throws IOException {
        boolean hasCache = AppHelper.fileExists(this, Constants.PrefKey.APPSINFO.name());
        if (hasCache) {
            try {
                UILApplication.getInstance().threatList = new ArrayList<>();
                UILApplication.getInstance().threatList.clear();
                UILApplication.getInstance().threatList.addAll((List<AppInfo>) AppHelper.loadObject(this, Constants.PrefKey.APPSINFO.name()));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Taken before the loop, so it holds only paths already in threatList; validApks keys are
        // unique anyway.
        ArrayList<String> sourceList = getSourceDirs();
        int size = validApks.size();
        if (size > 0) {
            PackageManager manager = getPackageManager();
            for (Map.Entry<String, File> entry : validApks.entrySet()) {
                try {
                    if (!running) {
                        return ScanStatus.INTERRUPTED;
                    }
                    AppInfo appInfo = new AppInfo();
                    // The same string as entry.getKey(), because the key is the absolute path of
                    // this File.
                    String filePath = String.valueOf(validApks.get(entry.getKey()));
                    if (sourceList.contains(filePath)) {
                        continue;
                    }
                    AppHelper.writeLog(entry.getKey() + " = " + entry.getValue());
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = manager.getPackageArchiveInfo(String.valueOf(validApks.get(entry.getKey())), PackageManager.GET_ACTIVITIES);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // packageInfo is null on this branch, so both lookups below fall to their
                    // catch. The package name becomes the last path segment, e.g.
                    // /sdcard/Download/a.apk gives a.apk. The app name is parsed again through
                    // getAppLabel and falls back to the same segment.
                    if (packageInfo == null) {
                        appInfo.isMalware = false;
                        appInfo.isFile = true;
                        appInfo.sourceDir = filePath;

                        try {
                            appInfo.packageName = packageInfo.applicationInfo.packageName;
                        } catch (Exception e) {
                            e.printStackTrace();
                            String pathParts[] = filePath.split("/");
                            appInfo.packageName = pathParts[pathParts.length - 1];
                        }
                        try {
                            appInfo.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                        } catch (Exception e) {
                            appInfo.appName = getAppLabel(appInfo.sourceDir);
                            if (appInfo.appName == null) {
                                String[] pathParts = filePath.split("/");
                                appInfo.appName = pathParts[pathParts.length - 1];
                            }
                        } finally {
                            // In a finally block, so the entry is added whichever way the name was
                            // set.
                            UILApplication.getInstance().threatList.add(appInfo);
                        }
                        continue;
                    }
                    // getLaunchIntentForPackage looks at installed packages, so this intent is
                    // non-null only when an installed package with the archive's name has a
                    // launcher activity.
                    Intent intent = manager.getLaunchIntentForPackage(packageInfo.applicationInfo.packageName);
                    if (intent != null) {
                        ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
                        // When the intent exists but does not resolve, the file is not added to
                        // threatList.
                        if (resolveInfo != null) {
                            appInfo.isMalware = false;
                            appInfo.version = packageInfo.versionName;
                            appInfo.isFile = true;
                            appInfo.sourceDir = filePath;
                            appInfo.packageName = packageInfo.applicationInfo.packageName;
                            appInfo.permissions = packageInfo.requestedPermissions;
                            Signature[] signatures = packageInfo.signatures;
                            try {
                                if (!running) {
                                    return ScanStatus.INTERRUPTED;
                                }
                                appInfo.signature = signatures == null ? null : UILApplication.getInstance().appData.computeSignatureHash(signatures);
                            } catch (Throwable throwable) {
                                throw throwable;
                            }
                            try {
                                appInfo.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                            } catch (Exception e) {
                                appInfo.appName = getAppLabel(appInfo.sourceDir);
                            } finally {
                                UILApplication.getInstance().threatList.add(appInfo);
                            }
                        }
                        continue;
                    } else {
                        // An archive whose package has no launcher intent is still listed as a
                        // file, without version, permissions or signature.
                        appInfo.isMalware = false;
                        appInfo.isFile = true;
                        appInfo.sourceDir = filePath;
                        appInfo.packageName = packageInfo.applicationInfo.packageName;
                        try {
                            appInfo.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                        } catch (Exception e) {
                            appInfo.appName = getAppLabel(appInfo.sourceDir);
                        } finally {
                            UILApplication.getInstance().threatList.add(appInfo);
                        }
                    }
                } finally {
                    // Without a cached app list, storage files alone are not saved as one.
                    if (UILApplication.getInstance().threatList.size() > 0 && hasCache) {
                        AppHelper.saveObject(UILApplication.getInstance().getApplicationContext(), Constants.PrefKey.APPSINFO.name(), UILApplication.getInstance().threatList);
                    }
                }
            }
        }
        return ScanStatus.SUCCESS;
    }

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // What 1 registers msg.replyTo for progress messages, what 2 removes it, and what 3
            // stores arg1 in replyMode; other codes go to the default Handler.
            switch (msg.what) {
                case 1:
                    // Locks the same monitor as sendProgress, so the list doesn't change while
                    // progress is being sent.
                    synchronized (ScannerService.this) {
                        clients.add(msg.replyTo);
                    }
                    break;
                case 2:
                    synchronized (ScannerService.this) {
                        clients.remove(msg.replyTo);
                    }
                    break;
                case 3:
                    replyMode = msg.arg1;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
