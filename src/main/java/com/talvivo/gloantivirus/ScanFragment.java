/*
 * Dashboard showing protection state, real-time protection, last scan time and database version,
 * with entry points to scan, fix and notifications. onCreate starts UpdateService with a result
 * receiver unless it is already running, and onReceiveResult shows the outcome. onResume tints the
 * tabs and status bar by whether a saved malware file exists, animates the notification icon,
 * registers statusReceiver and refreshes status; onPause unregisters it. The scan and fix buttons
 * replace this fragment in the parent container with StartScanFrag or FixNow.
 */
package com.talvivo.gloantivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvivo.services.ScannerService;
import com.talvivo.services.UpdateService;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppUtils;
import com.systweak.androidantimalware.BaseFragment;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.CrashHandler;
import com.systweak.androidantimalware.DeviceUtils;
import android.support.v4.content.LocalBroadcastManager;
import com.systweak.androidantimalware.OscillateInterpolator;
import com.systweak.androidantimalware.PreferenceStore;
import com.systweak.androidantimalware.ResultCallbackReceiver;

public class ScanFragment extends BaseFragment implements ResultCallbackReceiver.ResultListener{
    @BindView(R.id.notification_icon_layout)
    LinearLayout NotificationLayout;
    @BindView(R.id.img_notification)
    ImageView NotificationIcon;
    @BindView(R.id.bg)
    ImageView bgLinear;

    @BindView(R.id.protect_img)
    ImageView protectionImg;

    @BindView(R.id.protect_txt)
    TextView protectTxt;

    @BindView(R.id.last_scan_time)
    TextView scanTimeTxt;

    @BindView(R.id.scan_now)
    Button scanNow;

    @BindView(R.id.rtp_status)
    TextView realTimeTxt;

    @BindView(R.id.version_txt)
    TextView versionTxt;

    @BindView(R.id.db_version)
    TextView dbVersionTxt;

    @BindView(R.id.scan_progress)
    Button scanProgress;

    @BindView(R.id.fix_now)
    Button fixNow;

    /**
     * Built on a Handler in onCreate, so UpdateService results arrive on the main thread. It goes
     * out in the service intent and is re-set on the application in every onResume.
     */
    private ResultCallbackReceiver updateReceiver;
    private TabsFragment tabsFragment;
    private Animation rotateAnimation;

    private int scanType;

    /**
     * Listens for the local update action registered in onResume. A scan_started broadcast shows
     * only the progress button. Otherwise it acts only when the update extra is true: it refreshes
     * status, and a positive malware_count switches to the red unprotected look.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("scan_started") && intent.getBooleanExtra("scan_started", false)) {
                UILApplication.getInstance().scanTracker.setVisibility(View.VISIBLE, scanProgress);
                UILApplication.getInstance().scanTracker.setVisibility(View.GONE, fixNow, scanNow);
            } else {
                // A missing malware_count reads as 0, so no red state is set.
                int count = intent.getIntExtra("malware_count", 0);
                boolean isScanUpdate = intent.getBooleanExtra("update", false);
                if (isScanUpdate) {
                    updateProtectionStatus();
                    if (count > 0) {
                        // Assumes the hosting activity is a TabsFragment.
                        TabsFragment tabsFragment = (TabsFragment) getActivity();
                        bgLinear.setBackgroundResource(R.mipmap.red_bg);
                        protectionImg.setImageResource(R.mipmap.unprotected);
                        protectTxt.setText(getString(R.string.un_protect_txt));
                        UILApplication.getInstance().scanTracker.setVisibility(View.VISIBLE, fixNow);
                        UILApplication.getInstance().scanTracker.setVisibility(View.GONE, scanNow, scanProgress);
                        tabsFragment.updateTabBackground(false, false);
                    }
                }
            }

        }
    };

    @OnClick
    void NotificationIcon(){
        // Stops the wobble before opening the notification screen; onResume restarts it if
        // permission items remain.
        NotificationIcon.clearAnimation();
        startActivity(new Intent(getActivity(),Notification.class));
    }

    private void updateScanTime() {
        // A stored scan time of 0 means no scan is recorded and is shown as never.
        if (PreferenceStore.getScanTime() == 0) {
            scanTimeTxt.setText(getString(R.string.never));
        } else {
            scanTimeTxt.setText(AppUtils.formatDate(getActivity(), PreferenceStore.getScanTime()));
        }
    }

    @OnClick
    void fixNow() {
        if(AppHelper.throttleAllows()) {
            BaseFragment fragmentForTab = new FixNow();
            // FixNow receives an empty arguments bundle.
            Bundle args = new Bundle();//pack bundle
            fragmentForTab.setArguments(args);
            ((BaseContainerFragment) getParentFragment()).replaceFragment(fragmentForTab, true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getActivity(), getClass()));

        // The Handler binds to the thread running onCreate, the main thread, where onReceiveResult
        // will run.
        updateReceiver = new ResultCallbackReceiver(new Handler());
        updateReceiver.setResultListener(this);
        tabsFragment = (TabsFragment) getActivity();
        // The update service starts only if neither the static flag nor the running-service check
        // reports it running; otherwise the in-progress text is shown when possible.
        if (!UpdateService.isRunning && !AppHelper.isServiceRunning(getActivity(),
                        UpdateService.class)) {
            Intent startIntent = new Intent(getActivity(), UpdateService.class);
            startIntent.putExtra(Constants.ExtraKey.UPDATERECEIVERTAG.name(), updateReceiver);
            getActivity().startService(startIntent);
        } else {
            if (getActivity() != null
                    && isAdded() && dbVersionTxt != null) {
                dbVersionTxt
                        .setText(getString(R.string.db_update_process));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.frag_scan, container, false);
        ButterKnife.bind(this, fragmentView);

        // Swings 0 to -20 degrees around a pivot at the horizontal centre and 30% down, for 500 ms
        // with an oscillating curve, repeating forever and holding its last frame.
        rotateAnimation = new RotateAnimation(0, -20,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.3f);
        OscillateInterpolator oscillateInterpolator = new OscillateInterpolator();
        rotateAnimation.setInterpolator(oscillateInterpolator);
        rotateAnimation.setDuration(500);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so status broadcasts update the views only
        // between resume and pause.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Missing keys read as false, which is treated as a finished update that is not up to
        // date.
        boolean isUpdateRunning = resultData
                .getBoolean(Constants.ExtraKey.ISUPDATERUNNING.name());
        boolean isUptoDate = resultData
                .getBoolean(Constants.ExtraKey.ISUPTODATE.name());

        if (getActivity() != null
                && isAdded()) {
            if (isUpdateRunning) {
                dbVersionTxt.setText(getString(R.string.db_update_process));

            } else {
                // Once the update is no longer running, both listener links are dropped so later
                // results no longer reach this screen.
                updateReceiver.setResultListener(null);
                UILApplication.getInstance().setResultReceiver(null);
                int currentVersion = PreferenceStore.getDbVersion();
                versionTxt.setText(getString(R.string.db_version) + " - "
                        + currentVersion);
                if (isUptoDate) {
                    dbVersionTxt
                            .setTextColor(getResources().getColor(
                                    R.color.dashboard_status_value_color));
                    dbVersionTxt.setText(getString(R.string.up_to_date));
                } else {
                    // A stored version of exactly 9 is shown as an old database in the error
                    // colour, as in onResume.
                    if (currentVersion == 9) {
                        dbVersionTxt.setTextColor(getResources().getColor(
                                R.color.error_txt_color));
                        dbVersionTxt.setText(getString(R.string.db_old));
                    } else {
                        // Negative versions also show the old-database text but keep whatever
                        // colour the text already has.
                        if (currentVersion < 0) {
                            dbVersionTxt.setText(getString(R.string.db_old));
                        } else {
                            dbVersionTxt
                                    .setTextColor(getResources().getColor(
                                            R.color.dashboard_status_value_color));
                            dbVersionTxt.setText(String.valueOf(currentVersion));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The saved-malware file marks unresolved threats: it gives red tab, header and status
        // bar; otherwise they are green.
        if (AppHelper.fileExists(getActivity(), Constants.PrefKey.SAVEMALWARES.name())) {
            tabsFragment.tabLayout.setBackgroundResource(R.mipmap.red_bg_tab);
            tabsFragment.headerLayout.setBackgroundResource(R.mipmap.red_bg_tab);
            if(DeviceUtils.isLollipopOrLater()) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.red_background));
            }

        } else {
            tabsFragment.tabLayout.setBackgroundResource(R.mipmap.green_bg_tab);
            tabsFragment.headerLayout.setBackgroundResource(R.mipmap.green_bg_tab);
            if(DeviceUtils.isLollipopOrLater()) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.background));
            }
        }
        // The notification bell is shown and wobbles only while the application holds at least one
        // permission item.
        if (rotateAnimation != null && UILApplication.getInstance().getPermissionItems().size() > 0 ) {
            NotificationLayout.setVisibility(View.VISIBLE);
            NotificationIcon.startAnimation(rotateAnimation);
        } else {
            NotificationLayout.setVisibility(View.GONE);
            NotificationIcon.clearAnimation();
        }
        // Registered on every resume and removed in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter(
                "com.systweak.ScanFragment.Update"));
        updateProtectionStatus();
        versionTxt.setText(getString(R.string.db_version) + " - "
                + PreferenceStore.getDbVersion());
        // Text set by onReceiveResult or the layout stays unless the version is 9.
        if (PreferenceStore.getDbVersion() == 9) {
            dbVersionTxt.setTextColor(getResources().getColor(
                    R.color.error_txt_color));
            dbVersionTxt.setText(getString(R.string.db_old));
        }
        // Re-attached on every resume so UpdateService results reach this fragment;
        // onReceiveResult clears it once the update is done.
        UILApplication.getInstance().setResultReceiver(updateReceiver);
    }

    @OnClick
    void scanProgress(){
        // Reopens the scan screen from the progress button without deleting saved malware results.
        if (AppHelper.throttleAllows()){
            openStartScan();
        }
    }

    @OnClick
    void startScan(){
        Log.e("click","click");
        // A new scan is blocked only when both the static flag and the service check say an update
        // is running. The saved malware file is deleted first, so the new scan starts clean and
        // the dashboard leaves the red state.
        if(AppHelper.throttleAllows() && (!UpdateService.isRunning || !AppHelper.isServiceRunning(getActivity(),
                UpdateService.class))){

            AppHelper.deleteFile(getActivity(), Constants.PrefKey.SAVEMALWARES.name());
            openStartScan();

        }
    }
    void openStartScan(){
        // The user's default scan type travels to StartScanFrag under SCANTYPE.
        scanType = PreferenceStore.getDefaultScan();
        BaseFragment fragmentForTab = new StartScanFrag();
        Bundle args = new Bundle();//pack bundle
        args.putInt(Constants.ExtraKey.SCANTYPE.name(),scanType);
        fragmentForTab.setArguments(args);
        ((BaseContainerFragment) getParentFragment()).replaceFragment(fragmentForTab, true);
    }


    void updateRealTimeStatus() {
        // On is shown in the status colour; off is shown in yellow.
        if (PreferenceStore.isRealProtection()) {
            realTimeTxt.setTextColor(getResources().getColor(
                    R.color.dashboard_status_value_color));
            realTimeTxt.setText(getString(R.string.status_on));
        } else {
            realTimeTxt.setText(getString(R.string.status_off));
            realTimeTxt.setTextColor(getResources().getColor(R.color.yellow_background));
        }
    }

    void updateProtectionStatus() {
        if (getActivity() != null
                || isAdded()) {
            updateRealTimeStatus();
            updateScanTime();
            TabsFragment tabsFragment = (TabsFragment) getActivity();

            // Checked in priority order: first run shows the yellow warning with Fix Now; saved
            // malware shows red with Fix Now; otherwise green. In the green case the progress
            // button shows while ScannerService is running by both checks, and the scan button
            // shows otherwise.
            if(PreferenceStore.isFirstRun()) {
                protectionImg.setImageResource(R.mipmap.warning_yellwo);
                bgLinear.setBackgroundResource(R.mipmap.warning_bg);
                protectTxt.setText(getString(R.string.un_protect_txt));
                UILApplication.getInstance().scanTracker.setVisibility(View.VISIBLE, fixNow);
                UILApplication.getInstance().scanTracker.setVisibility(View.GONE, scanNow, scanProgress);
                tabsFragment.updateTabBackground(false, false);
            } else if (AppHelper.fileExists(getActivity(),
                    Constants.PrefKey.SAVEMALWARES.name())) {
                bgLinear.setBackgroundResource(R.mipmap.red_bg);
                protectionImg.setImageResource(R.mipmap.unprotected);
                protectTxt.setText(getString(R.string.un_protect_txt));
                UILApplication.getInstance().scanTracker.setVisibility(View.VISIBLE, fixNow);
                UILApplication.getInstance().scanTracker.setVisibility(View.GONE, scanNow, scanProgress);
                tabsFragment.updateTabBackground(false, false);

            } else {
                protectionImg.setImageResource(R.mipmap.protect);
                bgLinear.setBackgroundResource(R.mipmap.green_bg);
                protectTxt.setText(getString(R.string.device_safe));
                if(ScannerService.running && AppHelper
                        .isServiceRunning(getActivity(), ScannerService.class)) {
                    UILApplication.getInstance().scanTracker.setVisibility(View.VISIBLE, scanProgress);
                    UILApplication.getInstance().scanTracker.setVisibility(View.GONE, fixNow, scanNow);
                } else {
                    UILApplication.getInstance().scanTracker.setVisibility(View.VISIBLE, scanNow);
                    UILApplication.getInstance().scanTracker.setVisibility(View.GONE, fixNow, scanProgress);
                }
                // Every branch ends with the same updateTabBackground(false, false) call.
                tabsFragment.updateTabBackground(false, false);
            }
        }
    }
}
