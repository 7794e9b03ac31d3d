/*
 * Connects PrivacyScanFragment's four view fields to views in the inflated layout by id, and
 * clears them again on unbind. ButterKnife's findRequiredViewAsType throws if a view is missing or
 * has the wrong type. A second unbind throws because target is already null.
 */
package com.talvivo.gloantivirus;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

public class PrivacyScanFragment_ViewBinding implements Unbinder {
    private PrivacyScanFragment target;

    public PrivacyScanFragment_ViewBinding(PrivacyScanFragment target, View source) {
        this.target = target;


        target.timerProgress = Utils.findRequiredViewAsType(source, R.id.progressbar1_timerview, "field 'timerProgress'",  ProgressBar.class);
        target.timerProgress1 = Utils.findRequiredViewAsType(source, R.id.progressbar_timerview, "field 'timerProgress1'",  ProgressBar.class);
        target.mPercentText = Utils.findRequiredViewAsType(source, R.id.percent, "field 'mPercentText'",   TextView.class);
        target.appImageview = Utils.findRequiredViewAsType(source, R.id.app_icon, "field 'appImageview'",   ImageView.class);
    }

    @Override
    public void unbind() {
        PrivacyScanFragment target = this.target;
        // Guards against a double unbind, since target is nulled on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.timerProgress = null;
        target.timerProgress1 = null;
        target.mPercentText = null;
        target.appImageview = null;
    }

}
