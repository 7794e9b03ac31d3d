/*
 * Connects a StartScanFrag to the views inside a given root view and routes clicks on five of
 * those views to methods on the fragment. The constructor fills every view field of the fragment
 * by looking up its id and casting it to the field's type. For each clickable view it also keeps a
 * private reference, so that unbind can later remove the listener it installed. unbind is the only
 * teardown: it empties the fragment's fields and detaches the listeners, and a second call throws
 * because the target has already been cleared.
 */
package com.talvivo.gloantivirus;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.talvivo.UIHelper.FancyCoverFlow;
import com.talvivo.UIHelper.WaveProgressView;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class StartScanFrag_ViewBinding implements Unbinder {
  /**
   * Holds the bound fragment until unbind runs; null afterwards, which is how a repeated unbind is
   * detected.
   */
  private StartScanFrag target;

  /**
   * Each of these private references points to a view that received a click listener, kept only so
   * unbind can reset that listener without another id lookup.
   */
  private View viewStartScan;

  private View viewScanSecurity;

  private View viewScanResult;

  private View viewStopScan;

  private View viewNotificationIconLayout;

  /**
   * Every lookup is required, and the quoted description names the field or method concerned, so a
   * layout lacking one of these ids fails at binding time rather than later with a null field.
   */
  public StartScanFrag_ViewBinding(final StartScanFrag target, View source) {
    this.target = target;

    // Scratch variable reused for each view that both fills a field and gets a click listener.
    View view;
    target.progressTxt = Utils.findRequiredViewAsType(source, R.id.progress_txt, "field 'progressTxt'", TextView.class);
    target.loadingRefresh = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'loadingRefresh'", ImageView.class);
    target.protectLinear = Utils.findRequiredViewAsType(source, R.id.protect_img, "field 'protectLinear'", LinearLayout.class);
    target.scanProgress = Utils.findRequiredViewAsType(source, R.id.scan_progress, "field 'scanProgress'", WaveProgressView.class);
    target.scanProgress_yellow = Utils.findRequiredViewAsType(source, R.id.scan_progress_yellow, "field 'scanProgress_yellow'", WaveProgressView.class);
    target.fancyCoverFlow = Utils.findRequiredViewAsType(source, R.id.fancyCoverFlow, "field 'fancyCoverFlow'", FancyCoverFlow.class);
    // The view is found once and then cast, so the fragment's field and the listener share the
    // same view instance.
    view = Utils.findRequiredView(source, R.id.stop_scan, "field 'stopScan' and method 'stopScan'");
    target.stopScan = Utils.castView(view, R.id.stop_scan, "field 'stopScan'", Button.class);
    // Kept for unbind, which needs the same view to reset its listener.
    viewStopScan = view;
    // Clicks go through DebouncingOnClickListener, so the handler overrides doClick rather than
    // onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.stopScan();
      }
    });
    target.malwareFound = Utils.findRequiredViewAsType(source, R.id.malware_found, "field 'malwareFound'", TextView.class);
    target.timeElpased = Utils.findRequiredViewAsType(source, R.id.time_elapsed, "field 'timeElpased'", TextView.class);
    target.scanCount = Utils.findRequiredViewAsType(source, R.id.scan_count, "field 'scanCount'", TextView.class);
    target.appNameTxt = Utils.findRequiredViewAsType(source, R.id.app_name, "field 'appNameTxt'", TextView.class);
    target.scanArea = Utils.findRequiredViewAsType(source, R.id.scan_area, "field 'scanArea'", ImageView.class);
    target.scanCompletedTxt = Utils.findRequiredViewAsType(source, R.id.scan_completed_txt, "field 'scanCompletedTxt'", TextView.class);
    target.threatsTxt = Utils.findRequiredViewAsType(source, R.id.no_threads_txt, "field 'threatsTxt'", TextView.class);
    target.noThreadYellow = Utils.findRequiredViewAsType(source, R.id.yellow_no_threads, "field 'noThreadYellow'", ImageView.class);
    target.interuuptImg = Utils.findRequiredViewAsType(source, R.id.interrupt, "field 'interuuptImg'", ImageView.class);
    target.noThreadsImg = Utils.findRequiredViewAsType(source, R.id.no_threads, "field 'noThreadsImg'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.scan_security, "field 'scanSecurity' and method 'scanSecurity'");
    target.scanSecurity = Utils.castView(view, R.id.scan_security, "field 'scanSecurity'", Button.class);
    viewScanSecurity = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.scanSecurity();
      }
    });
    // The field is called scanResult, but a click calls viewResults, so renaming either side must
    // keep this pairing.
    view = Utils.findRequiredView(source, R.id.scan_result, "field 'scanResult' and method 'viewResults'");
    target.scanResult = Utils.castView(view, R.id.scan_result, "field 'scanResult'", Button.class);
    viewScanResult = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.viewResults();
      }
    });
    view = Utils.findRequiredView(source, R.id.start_scan, "field 'startScan' and method 'setStartScan'");
    target.startScan = Utils.castView(view, R.id.start_scan, "field 'startScan'", Button.class);
    viewStartScan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.setStartScan();
      }
    });
    target.scanningLinear = Utils.findRequiredViewAsType(source, R.id.scaning_bg, "field 'scanningLinear'", LinearLayout.class);
    // The image field and the clickable layout below are two separate views; clicks are wired to
    // the layout, and the handler is the fragment method that shares this field's name.
    target.NotificationIcon = Utils.findRequiredViewAsType(source, R.id.img_notification, "field 'NotificationIcon'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.notification_icon_layout, "field 'notification_icon_layout' and method 'NotificationIcon'");
    target.notification_icon_layout = Utils.castView(view, R.id.notification_icon_layout, "field 'notification_icon_layout'", LinearLayout.class);
    viewNotificationIconLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.NotificationIcon();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied and nulled before any clearing happens, so a second unbind fails fast
    // at the check.
    StartScanFrag target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are nulled so the fragment holds no view references once it is unbound.
    target.progressTxt = null;
    target.loadingRefresh = null;
    target.protectLinear = null;
    target.scanProgress = null;
    target.scanProgress_yellow = null;
    target.fancyCoverFlow = null;
    target.stopScan = null;
    target.malwareFound = null;
    target.timeElpased = null;
    target.scanCount = null;
    target.appNameTxt = null;
    target.scanArea = null;
    target.scanCompletedTxt = null;
    target.threatsTxt = null;
    target.noThreadYellow = null;
    target.interuuptImg = null;
    target.noThreadsImg = null;
    target.scanSecurity = null;
    target.scanResult = null;
    target.startScan = null;
    target.scanningLinear = null;
    target.NotificationIcon = null;
    target.notification_icon_layout = null;

    // Removing the listeners stops the views from calling back into a fragment that no longer has
    // its views.
    viewStartScan.setOnClickListener(null);
    viewStartScan = null;
    viewScanSecurity.setOnClickListener(null);
    viewScanSecurity = null;
    viewScanResult.setOnClickListener(null);
    viewScanResult = null;
    viewStopScan.setOnClickListener(null);
    viewStopScan = null;
    viewNotificationIconLayout.setOnClickListener(null);
    viewNotificationIconLayout = null;
  }

}
