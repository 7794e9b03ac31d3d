/*
 * Runs the scan screen: it starts and binds the scanner service, shows its live progress in wave
 * rings, counters and an icon cover flow, and then draws a completed or stopped result. Live
 * updates arrive as Messenger messages with code 4, which ScanMessageHandler reads. The end of a
 * scan arrives through updateReceiver in onReceiveResult, and a local "progress" broadcast
 * switches between a loading spinner and the scan area. The scanRunning flag decides whether
 * onResume restarts the binding, and the static serviceStopped flag picks the stopped or completed
 * result. onCreate starts the service before views are bound, so the view setup must tolerate null
 * views.
 */
package com.talvivo.gloantivirus;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvivo.UIHelper.FancyCoverFlow;
import com.talvivo.UIHelper.WaveProgressView;
import com.talvivo.services.ScannerService;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppIconCoverFlowAdapter;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.BaseFragment;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.CrashHandler;
import android.support.v4.content.LocalBroadcastManager;
import com.systweak.androidantimalware.OscillateInterpolator;
import com.systweak.androidantimalware.PreferenceStore;
import com.systweak.androidantimalware.ResultCallbackReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ResultListener so that updateReceiver hands scan results to onReceiveResult, where
 * the end of a scan is drawn.
 */
public class StartScanFrag extends BaseFragment implements ResultCallbackReceiver.ResultListener {



    /**
     * Receives scan status broadcasts
     */
    private BroadcastReceiver scanStatusReceiver=new BroadcastReceiver() {
        // Picks one of three cases from the broadcast extras. A true scan_started re-registers the
        // receiver, turns the background green and restarts the service. A true progress extra
        // shows the loading spinner, and anything else brings back the scan area and clears
        // scanRunning.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent!=null){
                // The hasExtra check and the false default mean a missing or false scan_started
                // extra falls through to the next two cases.
                if(intent.hasExtra("scan_started") && intent.getBooleanExtra("scan_started", false)){
                    /**
                     * Scan has been started, register for the updates
                     * and start the scan service
                     */
                    UILApplication.getInstance().setResultReceiver(updateReceiver);
                    scanningLinear.setBackgroundResource(R.mipmap.green_bg);
                    tabsFragment.updateTabBackground(false, false);
                    // startScanService resets the counters and rebinds, so a restarted scan begins
                    // from zeroed views.
                    startScanService();
                }else if(intent.getBooleanExtra("progress",false)){
                    showDialog();
                }else {
                    showScanArea();
                    // Clearing the flag lets the next onResume rebind if it finds the service
                    // still running.
                    scanRunning=false;
                }
            }
        }
    };
    /**
     * Read from the arguments in onCreate, but startScanService overwrites it with the stored
     * default scan before passing it to the service.
     */
    int scanType=-1; // Type of the scan
    /**
     * Created at most once, either in ScanMessageHandler or in showScanArea. It wraps the shared
     * threatList, so notifyDataSetChanged is enough to show newly added threats.
     */
    AppIconCoverFlowAdapter coverFlowAdapter;
    /**
     * Animation for the notification icon
     */
    private Animation notificationAnimation;
    /**
     * Static, and true only when stopService reported that it stopped a running service.
     * startScanService resets it to false, and onReceiveResult reads it to choose between the
     * stopped and completed result.
     */
    public  static boolean serviceStopped=false;
    /**
     * True from startScanService until the scan ends, is stopped, the status broadcast reports no
     * scan, or the fragment is destroyed. While it is true, onResume does not rebind.
     */
    private boolean scanRunning=false;

    /**
     * Update receiver for getting updates from service
     */
    private ResultCallbackReceiver updateReceiver;
    /**
     * Animation used for rotating the loading indicator
     */
    private RotateAnimation loadingAnimation;
    /**
     * Holds the tab fragment instance
     */
    private TabsFragment tabsFragment;
    /**
     * Shows the threat result of the scan
     */
    @BindView(R.id.no_threads_txt)
    TextView threatsTxt;
    /**
     * Used for showing the scan status. Eg: Completed,Stopped
     */
    @BindView(R.id.app_name)
    TextView appNameTxt;
    @BindView(R.id.scan_completed_txt)
    TextView scanCompletedTxt;
    @BindView(R.id.progress_txt)
    TextView progressTxt;
    @BindView(R.id.time_elapsed)
    TextView timeElpased;
    @BindView(R.id.malware_found)
    TextView malwareFound;
    /**
     * Holds the notification icon layout and the scan background layouts
     */
    @BindView(R.id.notification_icon_layout)
    LinearLayout notification_icon_layout;
    @BindView(R.id.protect_img)
    LinearLayout protectLinear;
    @BindView(R.id.scaning_bg)
    LinearLayout scanningLinear;

    @BindView(R.id.img_notification)
    ImageView NotificationIcon;
    /**
     * Holds the green and yellow wave progress views
     */
    @BindView(R.id.scan_progress)
    WaveProgressView scanProgress;
    @BindView(R.id.scan_progress_yellow)
    WaveProgressView scanProgress_yellow;
    /**
     * Holds the scan action buttons
     */
    @BindView(R.id.start_scan)
    Button startScan;
    @BindView(R.id.scan_result)
    Button scanResult;
    @BindView(R.id.stop_scan)
    Button stopScan;
    @BindView(R.id.scan_security)
    Button scanSecurity;
    /**
     * Holds the cover flow or cloud flow instance used for showing the scanned
     * apps that contains malware
     */
    @BindView(R.id.fancyCoverFlow)
            FancyCoverFlow fancyCoverFlow;

    /**
     * Holds the file count of the current scan
     */
    @BindView(R.id.scan_count)
    TextView scanCount;

    /**
     * Comma separated source dirs and package names of the saved malwares,
     * collected only once per started scan
     */
            String sourceDirs;
    /**
     * Built together with sourceDirs by loadSavedMalware, as package names each followed by a
     * comma.
     */
    String appNames;
    /**
     * Stays true until loadSavedMalware first runs; setStartScan sets it back so the strings are
     * rebuilt for the next scan.
     */
    private boolean firstScanList=true;


    /**
     * Holds the image views of the scan area
     */
    @BindView(R.id.refresh)
    ImageView loadingRefresh;
    @BindView(R.id.scan_area)
    ImageView scanArea;
    @BindView(R.id.no_threads)
    ImageView noThreadsImg;
    @BindView(R.id.yellow_no_threads)
    ImageView noThreadYellow;
    @BindView(R.id.interrupt)
    ImageView interuuptImg;

    /**
     * Accent color in hex, depending on the first run state
     */
    private String accentColor;

    /**
     * Set to true right after bindService, before any connection exists. unbindScanner checks it
     * so that unbindService runs only after a bind.
     */
    boolean serviceBound;
    /**
     * Messenger for sending messages to the scanner service
     */
    Messenger serviceMessenger=null;

    /**
     * Reply messenger used as relay for the Response to Request messages
     */
    final Messenger replyMessenger=new Messenger(new ScanMessageHandler());
    /**
     * Connection to the scanner service
     */
    private ServiceConnection scannerConnection=new ServiceConnection() {
        // Wraps the binder in a Messenger and sends code 1 with replyMessenger attached, which
        // tells the service where to send its code 4 updates. If sending fails, the error is
        // ignored and the binding stays in place.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger=new Messenger(service);
            try {
                Message bindMessage=Message.obtain(null, 1);
                bindMessage.replyTo=replyMessenger;
                serviceMessenger.send(bindMessage);
            } catch(RemoteException e) {
                //Do nothing
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the messenger stops unbindScanner from sending code 2 to a lost service,
            // while serviceBound stays true so unbindService is still called.
            serviceMessenger=null;
        }
    };

    /**
     * Handles scanner messages that are relayed from the reply messenger
     */
    class ScanMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Code 3 is ignored, code 4 carries an update bundle, and any other code goes to the
            // default Handler behaviour.
            switch(msg.what) {
                case 3:
                    break;
                case 4:
                    /**
                     * Receives and parses update message from Scanner service and
                     * updates the views accordingly
                     */
                    Bundle updateBundle=msg.getData();
                    // An UNBIND flag ends handling here: the fragment unbinds and the rest of the
                    // bundle is ignored.
                    if(updateBundle.getBoolean(Constants.ExtraKey.UNBIND.name())){
                        unbindScanner();
                        return;
                    }
                    // Keys missing from the bundle read as false, 0 or null, and each check below
                    // treats those values as "leave the view unchanged".
                    boolean setCover=updateBundle.getBoolean(Constants.ExtraKey.SETCOVER.name());
                    int coverIndex=updateBundle.getInt(Constants.ExtraKey.COVERINDEX.name());
                    int filesCount=updateBundle.getInt(Constants.ExtraKey.FILESCOUNT.name());
                    int malwareCount=updateBundle.getInt(Constants.ExtraKey.MALWARECOUNT.name());
                    int percentage=updateBundle.getInt(Constants.ExtraKey.PERCENTAGE.name());
                    String appName=updateBundle.getString(Constants.ExtraKey.APPNAME.name());
                    /**
                     * As the number of apps identified as malwares increase, we be notified
                     * with the incrementing index.
                     *
                     * Instead of creating the adapter for each index, we create the adapter
                     * only once and then notify the adapter for the data updation.
                     */
                    if (coverFlowAdapter == null
                            && UILApplication.getInstance().threatList.size() > 0 && setCover) {
                        // The adapter is built only once threatList has entries and the service
                        // asks for covers with SETCOVER; until then updates skip the cover flow.
                        coverFlowAdapter = new AppIconCoverFlowAdapter(getActivity(),
                                UILApplication.getInstance().threatList);
                        // A break here skips every counter and progress update in this message,
                        // not just the cover flow.
                        if (fancyCoverFlow == null || coverFlowAdapter == null) {
                            break;
                        }
                        fancyCoverFlow.setAdapter(coverFlowAdapter);
                    }
                    // Each later update only notifies the existing adapter, because it shares the
                    // same threatList instance.
                    if (coverFlowAdapter != null) {
                        coverFlowAdapter.notifyDataSetChanged();
                    }

                    String scanningTimer=updateBundle.getString(Constants.ExtraKey.SCANNINGTIMER.name());
                    if (!TextUtils.isEmpty(scanningTimer)) {
                        // The isAdded guard keeps updates that arrive after the fragment has
                        // detached from touching views or resources.
                        if (getActivity() != null && isAdded()) {
                            timeElpased.setText(scanningTimer);
                        }
                    }
                    // A count of 0 leaves the previous text and color, so the counter keeps what
                    // resetScanView wrote.
                    if (malwareCount > 0) {
                        if (getActivity() != null && isAdded()) {
                            malwareFound.setText(String.valueOf(malwareCount));
                            malwareFound.setTextColor(Color.parseColor("#C81A41"));
                        }
                    }
                    /**
                     * Update the scan progress
                     */
                    if (percentage > 0) {
                        // The ring is never filled below 20, but its label shows the real value.
                        // At 7 percent the fill is 20 and the label reads "7%"; at 45 percent both
                        // show 45.
                        if (percentage > 20) {
                            scanProgress.setProgress(percentage, String.valueOf(percentage) + "%");
                            scanProgress_yellow.setProgress(percentage, String.valueOf(percentage) + "%");
                        } else {
                            scanProgress.setProgress(20, String.valueOf(percentage) + "%");
                            scanProgress_yellow.setProgress(20, String.valueOf(percentage) + "%");
                        }
                        // Wave shape and colors are applied again on every update for both rings,
                        // whichever one is visible.
                        scanProgress.setWave(10, 70);
                        scanProgress.setWaveColor("#2cffc9");
                        scanProgress_yellow.setWave(10, 70);
                        scanProgress_yellow.setWaveColor("#ebaf1f");
                        if (getActivity() != null && isAdded()) {
                            if (getActivity() != null && isAdded()) {
                                scanProgress.setTextStyle("#FFFFFF",
                                        (int) getResources().getDimension(R.dimen.wave_text_size));
                                scanProgress_yellow.setTextStyle("#FFFFFF",
                                        (int) getResources().getDimension(R.dimen.wave_text_size));
                            }
                        }
                    }
                    // An index of 0 is not applied, so the cover selection moves only for later
                    // entries.
                    if (coverIndex > 0) {
                        fancyCoverFlow.setSelection(coverIndex);
                    }
                    // Zero file counts are skipped, so the "0" set by resetScanView stays until
                    // the first real count arrives.
                    if (filesCount > 0) {
                        if (getActivity() != null && isAdded()) {
                            scanCount.setText(String.valueOf(filesCount));
                        }
                    }
                    if (!TextUtils.isEmpty(appName)) {
                        if (getActivity() != null && isAdded()) {
                            appNameTxt.setText(appName);
                        }
                    }
                    break;
                // Messages other than codes 3 and 4 fall through to the base Handler.
                default:super.handleMessage(msg);
            }
        }
    }

    /**
     * Fragment lifecycle methods
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The third argument is false because the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.start_scan, container,
                false);
        // The @BindView fields are null until this runs, which is why methods reached from
        // onCreate check views for null.
        ButterKnife.bind(this,view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Shows the yellow ring and warning backgrounds on the first run, and the green ring
        // otherwise; resetScanView makes the same choice.
        super.onActivityCreated(savedInstanceState);
        if (PreferenceStore.isFirstRun()) {
            scanProgress.setVisibility(View.GONE);
            scanProgress_yellow.setVisibility(View.VISIBLE);
            protectLinear.setBackgroundResource(R.mipmap.scan_back_yellow);
            scanningLinear.setBackgroundResource(R.mipmap.warning_bg);
        } else {
            scanProgress.setVisibility(View.VISIBLE);
            scanProgress_yellow.setVisibility(View.GONE);
        }
        if (savedInstanceState != null) {
            // A restored instance is only logged; no scan state is read back from the bundle.
            AppHelper.writeLog(getClass().getName()+" Restore Instance");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the default uncaught exception handler for every thread in the process, not
        // only for this fragment.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getActivity(), getClass()));
        // getArguments must not be null here, otherwise the call throws a NullPointerException.
        scanType=getArguments().getInt(Constants.ExtraKey.SCANTYPE.name());
        /**
         * Initializing update receiver for getting updates from service
         */
        updateReceiver=new ResultCallbackReceiver(new Handler());
        updateReceiver.setResultListener(this);
        // The host activity must be a TabsFragment, or this cast throws ClassCastException.
        tabsFragment=(TabsFragment)getActivity();
        tabsFragment.updateTabBackground(false,true);
        // Uses the same two hex values as the yellow and green wave colors set in
        // ScanMessageHandler.
        if (PreferenceStore.isFirstRun()) {
            accentColor="#ebaf1f";
        } else {
            accentColor="#2cffc9";
        }
        // Swings the bell icon from 0 to -20 degrees around its horizontal center and 30 percent
        // of its height, every 500 ms. It repeats forever and holds its last frame.
        notificationAnimation=new RotateAnimation(0, -20,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.3f);
        notificationAnimation.setInterpolator(new OscillateInterpolator());
        notificationAnimation.setDuration(500);
        notificationAnimation.setFillAfter(true);
        notificationAnimation.setRepeatCount(Animation.INFINITE);
        // Every create starts or rejoins a scan, including a recreate after a configuration
        // change.
        startScanService();
    }

    /**
     * Switches the background to the red warning state
     *
     * @param bool
     */
    public void showRedWarning(boolean bool) {
        // Sets the red background and updates the tab background with the same flags used for the
        // green state.
        scanningLinear.setBackgroundResource(R.mipmap.red_bg);
        tabsFragment.updateTabBackground(false,false);
    }

    /**
     * Shows the animated notification icon while permission items exist,
     * registers for scan status broadcasts and restarts the scan view
     * if the scanner service is running
     */
    @Override
    public void onResume() {
        super.onResume();
        // The animated icon appears only when there are pending permission items; otherwise it is
        // hidden and its animation cleared.
        if (notificationAnimation != null && UILApplication.getInstance().getPermissionItems().size()>0) {
            notification_icon_layout.setVisibility(View.VISIBLE);
            NotificationIcon.startAnimation(notificationAnimation);
        }else{
            notification_icon_layout.setVisibility(View.GONE);
            NotificationIcon.clearAnimation();
        }
        // Registered here and unregistered in onPause, so status broadcasts reach the fragment
        // only while it is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(scanStatusReceiver, new IntentFilter("progress"));
        // While the service is still starting, the spinner replaces the scan area.
        if(ScannerService.scanStarting){
            showDialog();
        }else {
            showScanArea();
        }
        // Points the application's result receiver back at this fragment's receiver each time it
        // resumes.
        UILApplication.getInstance().setResultReceiver(updateReceiver);
        // Rebinds only when no scan is tracked locally but the service is found running, such as a
        // scan that continued while the fragment was away.
        if (!scanRunning) {
            if(AppHelper.isServiceRunning(getActivity(), ScannerService.class)) {
                scanningLinear.setBackgroundResource(R.mipmap.green_bg);
                startScanService();
            }
        }
    }

    @OnClick
        void NotificationIcon(){
        /**
         * Clearing the animation
         */
        NotificationIcon.clearAnimation();
        // Opening the notification screen stops the bell animation first, so it stays cleared
        // until onResume restarts it.
        startActivity(new Intent(getActivity(),Notification.class));

    }

    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the registration in onResume; unregistering a receiver that was never
        // registered has no effect in LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scanStatusReceiver);
        // Stops the spinner and restores the scan area if the service is still running, so
        // returning shows progress rather than a stale loader.
        showScanArea();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag means a new instance rebinds in onResume if the service outlives this
        // fragment.
        scanRunning=false;
        try {
            // Any failure during unbinding is logged rather than allowed to interrupt destruction.
            unbindScanner();
        } catch(Throwable t) {
            Log.e("MainActivity", "Failed to unbind from the service", t);
        }
    }

    /**
     * Unbinds from the scanner service
     */
    void unbindScanner() {
        // Without a prior bind, this method does nothing, so calling it twice is harmless.
        if(serviceBound) {
            /**
             * Clearing the service connection for service if, if service connection is established
             * and msngr reference exists to the service
             * */
            if (serviceMessenger != null) {
                try {
                    // Code 2 goes out with the reply messenger before unbinding, so the service
                    // can drop that messenger from its clients.
                    Message unbindMessage = Message.obtain(null, 2);
                    unbindMessage.replyTo = replyMessenger;
                    serviceMessenger.send(unbindMessage);
                }catch (RemoteException e) {
                    //
                }
            }
            // Needs an attached activity; getActivity() returning null here would throw.
            getActivity().unbindService(scannerConnection);
            serviceBound = false;
        }
    }
    /**
     * Starts the scanner service if it is not running and binds to it
     */
    public void startScanService(){
        // Marks a scan as running and reloads the scan type from preferences before the view is
        // reset.
        scanRunning=true;
        scanType=PreferenceStore.getDefaultScan();
        serviceStopped=false;
        resetScanView();
        Log.e("isRunning","isRunning  "+ScannerService.running);
        // Starts the service only if its static running flag is false or the service cannot be
        // found running. The intent carries the scan type and updateReceiver; otherwise the
        // fragment just rebinds to the existing scan.
        if(ScannerService.running==false||AppHelper.isServiceRunning(getActivity(), ScannerService.class)==false){
            PreferenceStore.setScheduled(false);
            Intent scannerService=new Intent(getActivity(),ScannerService.class);
            scannerService.putExtra(Constants.ExtraKey.SCANTYPE.name(),scanType);
            scannerService.putExtra(Constants.ExtraKey.UPDATERECEIVERTAG.name(),updateReceiver);
            getActivity().startService(scannerService);
        }
        // Set again after the start, so updates from a service that was already running also reach
        // this fragment.
        UILApplication.getInstance().setResultReceiver(updateReceiver);
        // Binding happens on every call, whether or not the service was started here.
        bindScanner();
        // Creates the shared threat list on first use so the adapters and the service have a list
        // to fill.
        if(UILApplication.getInstance().threatList==null){
            UILApplication.getInstance().threatList = new ArrayList<AppInfo>();
        }
    }
    /**
     * Resets the layout to the initial scan state.
     */
    void resetScanView() {
        /**
         * Reset the progress ring
         */
        if (scanProgress != null) {
            // Chooses the yellow or green ring from the first-run flag, matching
            // onActivityCreated.
            if (PreferenceStore.isFirstRun()) {
                scanProgress_yellow.setVisibility(View.VISIBLE);
                scanProgress.setVisibility(View.GONE);
            } else {
                scanProgress_yellow.setVisibility(View.GONE);
                scanProgress.setVisibility(View.VISIBLE);
            }
        }
        // These views are null when this is reached from onCreate before onCreateView, so the
        // counters are only reset once views exist.
        if (scanCount != null && timeElpased != null && malwareFound != null && scanProgress != null) {
            scanCount.setText("0");
            timeElpased.setText("0:00");
            malwareFound.setText("0");
            scanProgress.setProgress(0, String.valueOf(0) + "%");
        }
        // Shows the live-scan views and hides every result view, putting the screen back to its
        // scanning layout.
        if (getActivity() != null || isAdded()) {
            UILApplication.getInstance().scanTracker.setVisibility(View.VISIBLE,
                    fancyCoverFlow, scanArea,stopScan , appNameTxt);
            UILApplication.getInstance().scanTracker.setVisibility(View.GONE, scanCompletedTxt,
                    threatsTxt, interuuptImg, scanResult, startScan, noThreadsImg
            ,noThreadYellow,scanSecurity);
            if (appNameTxt != null) {
                appNameTxt.setText("");
            }
        }
    }
    /**
     * Binds to the scanner service that runs in the background
     */
    void bindScanner(){
        // BIND_AUTO_CREATE creates the service if it isn't running; onServiceConnected then sends
        // the code 1 registration.
        getActivity().bindService(new Intent(getActivity(),ScannerService.class), scannerConnection,
                Context.BIND_AUTO_CREATE);

        // Marked bound right after the call, before the connection callback has run.
        serviceBound=true;
    }

    @butterknife.OnClick
    void scanSecurity(){
        // Throttling ignores rapid repeat taps; this one switches to the tab at index 1.
        if(AppHelper.throttleAllows()){
            tabsFragment.selectTab(1);
        }
    }
    @butterknife.OnClick
    void setStartScan(){
        if(AppHelper.throttleAllows()) {
            // Clearing the cached strings and resetting firstScanList makes the next
            // loadSavedMalware rebuild them for the new scan.
            firstScanList = true;
            appNames = null;
            sourceDirs = null;
            startScanService();
        }
    }

    @butterknife.OnClick
    void stopScan(){
        if(AppHelper.throttleAllows()) {
            // Unbinds first, then cancels the notification and stops the service. serviceStopped
            // takes stopService's result, true only if a running service was stopped, and
            // onReceiveResult later reads it to show the stopped result.
            scanRunning=false;
            unbindScanner();
            serviceStopped = false;
            AppHelper.cancelNotification(getActivity());
            serviceStopped = getActivity().stopService(
                    new Intent(getActivity(), ScannerService.class));
            AppHelper.writeLog("Stop======" + serviceStopped);
        }
    }

    /**
     * Recevies update from the scanner service
     * @param resultCode
     * @param resultData
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Only a result whose STOP_SCAN flag is true changes the screen, and only while the
        // fragment is attached; other results are ignored.
        boolean scanEnded=resultData.getBoolean(
                Constants.ExtraKey.STOP_SCAN.name());
        int malwareCount=resultData.getInt(
                Constants.ExtraKey.MALWARE_COUNT.name());
        if(getActivity() != null && isAdded() && scanEnded){
            /**
             * The scan has ended, show the final state
             * with the appropriate icon to the user
             */
            scanRunning=false;
            appNameTxt.setVisibility(View.GONE);
            // Hides the live views, including both rings, the spinner and its label, before
            // showing the result views.
            UILApplication.getInstance().scanTracker.setVisibility(View.GONE, fancyCoverFlow,
                    scanArea, scanProgress, scanProgress_yellow, stopScan,loadingRefresh,
                    progressTxt);
            // A stop by the user resets the cover selection and both rings to 0. It then shows
            // either a stopped result, or on the first run a yellow-themed result. For example,
            // stopping after 3 threats outside the first run shows "scan stopped", "malware
            // detected", the red background, the interrupt image and the results button.
            if (serviceStopped) {
                fancyCoverFlow.setSelection(0);
                /**
                 * Change the scan progress
                 */
                scanProgress.setProgress(0, String.valueOf(0) + "%");
                scanProgress_yellow.setProgress(0, String.valueOf(0) + "%");
                if (coverFlowAdapter != null) {
                    coverFlowAdapter.notifyDataSetChanged();
                }
                // On the first run, scanCompletedTxt keeps whatever text it already had. With no
                // threats, start is offered again; with threats, the results button is shown.
                if (PreferenceStore.isFirstRun()) {
                    if (getActivity() != null && isAdded()) {
                        if(malwareCount==0){
                            if (getActivity()!=null&&isAdded()){
                                threatsTxt.setText(getString(R.string.no_threats));
                            }
                            UILApplication.getInstance().scanTracker.setVisibility(View.VISIBLE,
                                    scanCompletedTxt, threatsTxt, noThreadYellow, startScan);
                        }else {
                            if (getActivity()!=null&&isAdded()){
                                threatsTxt.setText(getString(R.string.malware_detected));
                            }
                            UILApplication.getInstance().scanTracker.setVisibility(View.VISIBLE,
                                    scanCompletedTxt, threatsTxt, noThreadYellow, scanResult);

                        }
                    }
                } else {
                    if (getActivity()!=null&&isAdded()){
                        scanCompletedTxt.setText(getString(R.string.scan_stopped));
                    }
                    if(malwareCount==0){
                        if (getActivity()!=null&&isAdded()){
                            threatsTxt.setText(getString(R.string.no_threats));
                        }
                        UILApplication.getInstance().scanTracker.setVisibility(View.VISIBLE,
                                scanCompletedTxt, threatsTxt, noThreadsImg, startScan);

                    }else {

                        if (getActivity()!=null&&isAdded()){
                            threatsTxt.setText(getString(R.string.malware_detected));
                        }
                        showRedWarning(true);
                        UILApplication.getInstance().scanTracker.setVisibility(View.VISIBLE,
                                scanCompletedTxt, threatsTxt, interuuptImg, scanResult);

                    }
                }
            } else {
                // A scan that finishes on its own ends the first-run state, so later screens use
                // the green theme.
                PreferenceStore.setFirstRun(false);
                if (getActivity()!=null&&isAdded()){
                    scanCompletedTxt.setText(getString(R.string.scan_completed));
                }
                // Zero threats gives the green background and the security button; any threats
                // give the red background and the results button.
                if(malwareCount==0){
                    scanningLinear.setBackgroundResource(R.mipmap.green_bg);
                    tabsFragment.updateTabBackground(false,false);
                    if (getActivity()!=null&&isAdded()){
                        threatsTxt.setText(getString(R.string.no_threats));
                    }
                    UILApplication.getInstance().scanTracker.setVisibility(View.VISIBLE,
                            scanCompletedTxt, threatsTxt, noThreadsImg, scanSecurity);

                }else {
                    if (getActivity()!=null&&isAdded()){
                        threatsTxt.setText(getString(R.string.malware_detected));
                    }
                    showRedWarning(true);
                    UILApplication.getInstance().scanTracker.setVisibility(View.VISIBLE,
                            scanCompletedTxt, threatsTxt, interuuptImg, scanResult);

                }
            }
        }
    }

    void showDialog(){
        // Does nothing unless the service is running. It then hides the scan area, cover flow and
        // green ring and shows the spinning loader with its text.
        if(AppHelper.isServiceRunning(getActivity(), ScannerService.class)) {
            progressTxt.setVisibility(View.VISIBLE);
            loadingRefresh.setVisibility(View.VISIBLE);
            scanArea.setVisibility(View.GONE);
            scanProgress.setVisibility(View.GONE);
            fancyCoverFlow.setVisibility(View.GONE);
            startLoadingAnimation();
        }
    }

    void startLoadingAnimation() {
        // Created once and reconfigured on each call: a counterclockwise turn from 360 to 0
        // degrees around the view's center, every 3000 ms at constant speed, forever.
        if(loadingAnimation == null){
            loadingAnimation = new RotateAnimation(360,0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        }

        loadingAnimation.setDuration(3000);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loadingAnimation.setRepeatMode(Animation.RESTART);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingRefresh.startAnimation(loadingAnimation);
    }

    void showScanArea(){
        // Reverses showDialog when the service is running. It stops the spinner, shows the ring
        // that matches the first-run state, and creates the cover flow adapter if none exists yet.
        if(AppHelper.isServiceRunning(getActivity(), ScannerService.class)) {
            loadingRefresh.clearAnimation();
            progressTxt.setVisibility(View.GONE);
            loadingRefresh.setVisibility(View.GONE);
            scanArea.setVisibility(View.VISIBLE);
            fancyCoverFlow.setVisibility(View.VISIBLE);
            (PreferenceStore.isFirstRun() ? scanProgress_yellow : scanProgress).setVisibility(View.VISIBLE);
            if (coverFlowAdapter == null) {
                coverFlowAdapter = new AppIconCoverFlowAdapter(getActivity(), UILApplication.getInstance().threatList);
                if (fancyCoverFlow != null && coverFlowAdapter != null) {
                    fancyCoverFlow.setAdapter(coverFlowAdapter);
                }
            }
        }
    }

    /**
     * Sets the green ring to a fixed 50 percent and gives the cover flow a new adapter over a copy
     * of threatList, so later additions don't show until it is replaced.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            scanProgress.setProgress(50, "50%");
            scanProgress.setWave(10, 70);

            scanProgress.setWaveColor("#2cffc9");
            scanProgress.setTextStyle("#FFFFFF", (int) getResources().getDimension(R.dimen.wave_text_size));

            fancyCoverFlow.setAdapter(new AppIconCoverFlowAdapter(getActivity(), new ArrayList<AppInfo>(UILApplication.getInstance().threatList)));
        }
    };

    /**
     * Loads the malwares saved in a local file
     * for passing them to the scan results
     */
    private List<AppInfo> loadSavedMalware() {
        // Stays null when the saved file is missing or can't be read; the end of the method turns
        // that into an empty list.
        List<AppInfo> dataList=null;
        StringBuilder appName=new StringBuilder();
        StringBuilder sourceDir=new StringBuilder();
        try {
            // The saved malware list is read back as a serialized object from the file named by
            // the SAVEMALWARES key; the unchecked cast assumes it holds AppInfo entries.
            if (AppHelper.fileExists(getActivity(),
                    Constants.PrefKey.SAVEMALWARES.name())) {
                dataList = (List<AppInfo>) AppHelper
                        .loadObject(getActivity(),
                                Constants.PrefKey.SAVEMALWARES
                                        .name());
            }
            int size=dataList != null ? dataList.size() : 0;
            for (int i = 0; i < size; i++) {
                // Only the first load after a scan start fills the strings; later calls leave
                // appNames and sourceDirs unchanged. With two saved apps a and b, appNames becomes
                // "a,b," with a trailing comma.
                if (firstScanList) {
                    appName.append(dataList.get(i).packageName).append(",");
                    sourceDir.append(dataList.get(i).sourceDir).append(",");
                }
            }
            if (firstScanList) {
                appNames = appName.toString();
                sourceDirs = sourceDir.toString();
            }
            // Cleared even when the list was empty, so an empty first load is not retried.
            firstScanList = false;
        } catch (IOException e) {
            // Read failures are only printed; the caller still gets an empty list.
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if(dataList==null){
            dataList=new ArrayList<AppInfo>();
        }
        return dataList;
    }

    /**
     * Opens up the scan results with the saved malwares
     */
    @OnClick
   void viewResults(){
        // Copies the loaded list into an ArrayList so it can go into the bundle as a Serializable.
        // The results fragment is swapped in only if the fragment is attached, and its parent must
        // be a BaseContainerFragment.
        if(AppHelper.throttleAllows()){
            BaseFragment scanresultFrag=new ScanResults();
            Bundle data = new Bundle();
            ArrayList<AppInfo> apps=new ArrayList<>(loadSavedMalware());
            data.putSerializable(Constants.ExtraKey.INFO_LIST.name(), apps);
            scanresultFrag.setArguments(data);
            if (getActivity()!=null&&isAdded()){
                ((BaseContainerFragment) getParentFragment())
                        .replaceFragment(scanresultFrag, true);
            }
        }
    }



}
