package com.talvivo.gloantivirus;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.talvivo.UIHelper.FancyCoverFlow;
import com.talvivo.UIHelper.WaveProgressView;
import com.systweak.androidantimalware.DebouncingClickListener;
import com.systweak.androidantimalware.ViewUtils;

/**
 * Puts each view from source into the matching field on target, and makes five of those views call
 * a method on target when clicked.
 */
public class StartScanFrag_ViewBinding implements Unbinder {
  private StartScanFrag target;

  /**
   * Each view that gets a click listener is also held in its own field here, apart from the field
   * on target.
   */
  private View viewStartScan;

  private View viewScanSecurity;

  private View viewScanResult;

  private View viewStopScan;

  private View viewNotificationIconLayout;

  /**
   * Every view id looked up below has to be present in source. The listeners hold target, so each
   * click calls whatever target instance was bound here.
   */
  public StartScanFrag_ViewBinding(final StartScanFrag target, View source) {
    this.target = target;

    View view;
    target.progressTxt = ViewUtils.findRequiredViewAsType(source, R.id.progress_txt, "field 'progressTxt'", TextView.class);
    target.loadingRefresh = ViewUtils.findRequiredViewAsType(source, R.id.refresh, "field 'loadingRefresh'", ImageView.class);
    target.protectLinear = ViewUtils.findRequiredViewAsType(source, R.id.protect_img, "field 'protectLinear'", LinearLayout.class);
    target.scanProgress = ViewUtils.findRequiredViewAsType(source, R.id.scan_progress, "field 'scanProgress'", WaveProgressView.class);
    target.scanProgress_yellow = ViewUtils.findRequiredViewAsType(source, R.id.scan_progress_yellow, "field 'scanProgress_yellow'", WaveProgressView.class);
    target.fancyCoverFlow = ViewUtils.findRequiredViewAsType(source, R.id.fancyCoverFlow, "field 'fancyCoverFlow'", FancyCoverFlow.class);
    // A single lookup feeds both the stopScan field and the click listener, so the Button stored
    // on target is the same object that receives the clicks.
    view = ViewUtils.findRequiredView(source, R.id.stop_scan, "field 'stopScan' and method 'stopScan'");
    target.stopScan = ViewUtils.castView(view, R.id.stop_scan, "field 'stopScan'", Button.class);
    viewStopScan = view;
    // Clicks go through DebouncingClickListener, so the handler overrides doClick rather than
    // onClick.
    view.setOnClickListener(new DebouncingClickListener() {
      @Override
      public void doClick(View view) {
        target.stopScan();
      }
    });
    target.malwareFound = ViewUtils.findRequiredViewAsType(source, R.id.malware_found, "field 'malwareFound'", TextView.class);
    target.timeElpased = ViewUtils.findRequiredViewAsType(source, R.id.time_elapsed, "field 'timeElpased'", TextView.class);
    target.scanCount = ViewUtils.findRequiredViewAsType(source, R.id.scan_count, "field 'scanCount'", TextView.class);
    target.appNameTxt = ViewUtils.findRequiredViewAsType(source, R.id.app_name, "field 'appNameTxt'", TextView.class);
    target.scanArea = ViewUtils.findRequiredViewAsType(source, R.id.scan_area, "field 'scanArea'", ImageView.class);
    target.scanCompletedTxt = ViewUtils.findRequiredViewAsType(source, R.id.scan_completed_txt, "field 'scanCompletedTxt'", TextView.class);
    target.threadsTxt = ViewUtils.findRequiredViewAsType(source, R.id.no_threads_txt, "field 'threadsTxt'", TextView.class);
    target.noThreadYellow = ViewUtils.findRequiredViewAsType(source, R.id.yellow_no_threads, "field 'noThreadYellow'", ImageView.class);
    target.interuuptImg = ViewUtils.findRequiredViewAsType(source, R.id.interrupt, "field 'interuuptImg'", ImageView.class);
    target.noThreadsImg = ViewUtils.findRequiredViewAsType(source, R.id.no_threads, "field 'noThreadsImg'", ImageView.class);
    view = ViewUtils.findRequiredView(source, R.id.scan_security, "field 'scanSecurity' and method 'scanSecurity'");
    target.scanSecurity = ViewUtils.castView(view, R.id.scan_security, "field 'scanSecurity'", Button.class);
    viewScanSecurity = view;
    view.setOnClickListener(new DebouncingClickListener() {
      @Override
      public void doClick(View view) {
        target.scanSecurity();
      }
    });
    view = ViewUtils.findRequiredView(source, R.id.scan_result, "field 'scanResult' and method 'viewResults'");
    target.scanResult = ViewUtils.castView(view, R.id.scan_result, "field 'scanResult'", Button.class);
    viewScanResult = view;
    view.setOnClickListener(new DebouncingClickListener() {
      @Override
      public void doClick(View view) {
        target.viewResults();
      }
    });
    view = ViewUtils.findRequiredView(source, R.id.start_scan, "field 'startScan' and method 'setStartScan'");
    target.startScan = ViewUtils.castView(view, R.id.start_scan, "field 'startScan'", Button.class);
    viewStartScan = view;
    view.setOnClickListener(new DebouncingClickListener() {
      @Override
      public void doClick(View view) {
        target.setStartScan();
      }
    });
    target.scanningLinear = ViewUtils.findRequiredViewAsType(source, R.id.scaning_bg, "field 'scanningLinear'", LinearLayout.class);
    target.NotificationIcon = ViewUtils.findRequiredViewAsType(source, R.id.img_notification, "field 'NotificationIcon'", ImageView.class);
    // The click handler here is the method NotificationIcon(), not the ImageView field of the same
    // name bound above. The clickable view is the enclosing LinearLayout.
    view = ViewUtils.findRequiredView(source, R.id.notification_icon_layout, "field 'notification_icon_layout' and method 'NotificationIcon'");
    target.notification_icon_layout = ViewUtils.castView(view, R.id.notification_icon_layout, "field 'notification_icon_layout'", LinearLayout.class);
    viewNotificationIconLayout = view;
    view.setOnClickListener(new DebouncingClickListener() {
      @Override
      public void doClick(View view) {
        target.NotificationIcon();
      }
    });
  }

}
