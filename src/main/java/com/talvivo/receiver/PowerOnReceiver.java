/*
 * On a broadcast, logs it and schedules the application alarm at the time
 * AppHelper.getNextScheduleTime returns, whether or not scanning is enabled.
 */
package com.talvivo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talvivo.gloantivirus.UILApplication;
import com.systweak.androidantimalware.AppHelper;

public class PowerOnReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Reched"," Power BroadCast");
        UILApplication.getInstance().scheduleAlarm(AppHelper.getNextScheduleTime());

    }
}
