/*
 * Fills MainActivity's view fields from the inflated layout and routes the start and stop button
 * clicks to its startScan and stopScan methods. The constructor does every lookup and unbind
 * undoes them. The two clickable views are kept in fields so that unbind can clear their
 * listeners.
 */
package com.talvivo.gloantivirus;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View startScanView;
  private View stopScanView;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is absent or the view has another type, so a
    // layout lacking one of these ids fails at bind time rather than later.
    target.scaningProgressBar = Utils
            .findRequiredViewAsType(source, R.id.scaning_progress, "field 'scaningProgressBar'",
                    ProgressBar.class);
    target.scanningPathTxt = Utils
            .findRequiredViewAsType(source, R.id.scanning_path, "field 'scanningPathTxt'",
                    TextView.class);
    target.filesCountTxt = Utils
            .findRequiredViewAsType(source, R.id.files_count, "field 'filesCountTxt'",
                    TextView.class);
    target.malwareCountTxt = Utils
            .findRequiredViewAsType(source, R.id.malware_count, "field 'malwareCountTxt'",
                    TextView.class);
    // Each button is looked up once as a plain View so the same object can both be cast into the
    // field and receive the listener.
    view = Utils.findRequiredView(source, R.id.start_scan, "field 'startScan' and method 'startScan'");
    target.startScan = Utils
            .castView(view, R.id.start_scan, "field 'startScan'",
                    Button.class);
    startScanView = view;
    // DebouncingOnClickListener collapses rapid repeat taps into one call, on top of the throttle
    // check inside startScan.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.startScan();
      }
    });
    view = Utils.findRequiredView(source, R.id.stop_scan, "field 'stopScan' and method 'stopScan'");
    target.stopScan = Utils
            .castView(view, R.id.stop_scan, "field 'stopScan'",
                    Button.class);
    stopScanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.stopScan();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scaningProgressBar = null;
    target.scanningPathTxt = null;
    target.filesCountTxt = null;
    target.malwareCountTxt = null;
    target.startScan = null;
    target.stopScan = null;

    // Clearing the listeners drops the anonymous classes that hold target, so the views no longer
    // keep the activity reachable.
    startScanView.setOnClickListener(null);
    startScanView = null;
    stopScanView.setOnClickListener(null);
    stopScanView = null;
  }
}
