/*
 * Runs on each scheduled alarm when scanning is enabled: it starts a scan directly, or starts
 * UpdateService and scans once the update reports that it is no longer running. A
 * ResultCallbackReceiver is created for each broadcast and registered with the application object
 * so the update can call back into onReceiveResult. The context is kept in a field because
 * startScan runs later from that callback.
 */
package com.talvivo.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.talvivo.gloantivirus.UILApplication;
import com.talvivo.services.ScannerService;
import com.talvivo.services.UpdateService;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.Constants.ExtraKey;
import com.systweak.androidantimalware.PreferenceStore;
import com.systweak.androidantimalware.ResultCallbackReceiver;

public class AlarmReciever extends WakefulBroadcastReceiver implements ResultCallbackReceiver.ResultListener {
    private Context context;
    private ResultCallbackReceiver resultReceiver;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context=context;
        resultReceiver=new ResultCallbackReceiver(new Handler());

        // From KitKat on, the next schedule time is refreshed on every alarm.
        if (PreferenceStore.isScanEnabled()) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                AppHelper.updateScheduleTime();
            }
            // When offline and the stored database version equals 9, it scans right away unless
            // ScannerService is already running.
            if(!AppHelper.isNetworkConnected(context) && PreferenceStore.getDbVersion()==9){
                if(!AppHelper.isServiceRunning(context, ScannerService.class))
                startScan();
            }
            else {
                // If either service is already running, no service is started; only a running
                // update gets the listener, so a scan follows when it finishes.
                if (AppHelper.isServiceRunning(context, UpdateService.class) || AppHelper.isServiceRunning(context, ScannerService.class)) {
                    if (AppHelper.isServiceRunning(context, UpdateService.class)) {
                        listenForUpdate();
                    }
                } else {

                    // When offline, it scans and returns.
                    if (!AppHelper.isNetworkConnected(context)) {
                        startScan();
                        return;
                    }
                    listenForUpdate();
                    Intent mIntent = new Intent(context, UpdateService.class);
                    // The update service gets the receiver so it can report its state back.
                    mIntent.putExtra(ExtraKey.UPDATERECEIVERTAG.name(), resultReceiver);
                    context.startService(mIntent);
                }
            }
        }



    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Starts the scan once the result bundle says the update is no longer running.
        if (!resultData.getBoolean(ExtraKey.ISUPDATERUNNING.name()))
            startScan();
    }
    void listenForUpdate(){
        resultReceiver.setResultListener(this);
        UILApplication.getInstance().setResultReceiver(resultReceiver);
    }
    void startScan(){
        if (!AppHelper.isServiceRunning(context, ScannerService.class)) {
            // Detaches the listener and clears the app-level receiver so later update results
            // cannot start a second scan.
            resultReceiver.setResultListener(null);
            UILApplication.getInstance().setResultReceiver(null);
            // Flags the scan as scheduled before it starts, using the default scan type.
            PreferenceStore.setScheduled(true);
            Intent mIntent = new Intent(context,ScannerService.class);
            mIntent.putExtra(ExtraKey.SCANTYPE.name(), PreferenceStore.getDefaultScan());
            mIntent.putExtra(ExtraKey.UPDATERECEIVERTAG.name(), resultReceiver);
            context.startService(mIntent);
        }

    }
}
