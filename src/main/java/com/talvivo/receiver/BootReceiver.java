/*
 * On a broadcast, logs its action and, when scanning is enabled and the application reports no
 * alarm scheduled, calls AppHelper.getNextScheduleTime.
 */
package com.talvivo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvivo.gloantivirus.UILApplication;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.PreferenceStore;

public class BootReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppHelper.writeLog("Getting boot intent=========="+intent.getAction());
        if (!UILApplication.getInstance().isAlarmScheduled() && PreferenceStore.isScanEnabled()) {
            AppHelper.getNextScheduleTime();
        }
    }

}
