package com.talvivo.gloantivirus;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.systweak.androidantimalware.ViewUtils;

/**
 * Binds PrivacyScanFragment's views by id. Every lookup is required, so a layout lacking one of
 * these ids fails at bind time.
 */
public class PrivacyScanFragment_ViewBinding implements Unbinder {
    private PrivacyScanFragment target;

    public PrivacyScanFragment_ViewBinding(PrivacyScanFragment target, View source) {
        this.target = target;


        // Field and id names cross over: timerProgress uses progressbar1_timerview, and
        // timerProgress1 uses progressbar_timerview.
        target.timerProgress = ViewUtils.findRequiredViewAsType(source, R.id.progressbar1_timerview, "field 'timerProgress'",  ProgressBar.class);
        target.timerProgress1 = ViewUtils.findRequiredViewAsType(source, R.id.progressbar_timerview, "field 'timerProgress1'",  ProgressBar.class);
        target.mPercentText = ViewUtils.findRequiredViewAsType(source, R.id.percent, "field 'mPercentText'",   TextView.class);
        target.appImageview = ViewUtils.findRequiredViewAsType(source, R.id.app_icon, "field 'appImageview'",   ImageView.class);
    }

}
