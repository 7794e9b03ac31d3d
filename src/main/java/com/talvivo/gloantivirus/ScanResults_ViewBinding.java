/*
 * Finds the result screen's four views in a root view, stores them on a ScanResults, and routes
 * taps on the clean_now view to cleanNow through a debouncing listener. unbind clears those fields
 * and the listener. It may be called once; a second call throws because target is already null.
 */
package com.talvivo.gloantivirus;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.talvivo.UIHelper.SwipeMenuListView;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ScanResults_ViewBinding implements Unbinder {
  private ScanResults target;

  private View cleanNowView;

  public ScanResults_ViewBinding(final ScanResults target, View source) {
    this.target = target;

    View view;
    target.objectScanTxt = Utils.findRequiredViewAsType(source, R.id.object_scanned, "field 'objectScanTxt'", TextView.class);
    target.malwareFoundTxt = Utils.findRequiredViewAsType(source, R.id.malware_found, "field 'malwareFoundTxt'", TextView.class);
    target.malwareList = Utils.findRequiredViewAsType(source, R.id.malware_list, "field 'malwareList'", SwipeMenuListView.class);
    target.objectScannedLinear = Utils.findRequiredViewAsType(source, R.id.object_scanned_linear, "field 'objectScannedLinear'", LinearLayout.class);
    // clean_now is not stored on the fragment because only its click handler is bound; the view is
    // kept here so unbind can detach that handler.
    view = Utils.findRequiredView(source, R.id.clean_now, "method 'cleanNow'");
    cleanNowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.cleanNow();
      }
    });
  }

  @Override
  public void unbind() {
    ScanResults target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.objectScanTxt = null;
    target.malwareFoundTxt = null;
    target.malwareList = null;
    target.objectScannedLinear = null;

    cleanNowView.setOnClickListener(null);
    cleanNowView = null;
  }

}
