/*
 * Looks up the scan screen's views inside a given root view and stores them in fields of a
 * ScanFragment, then wires four of them to fragment methods through debouncing click listeners.
 * The constructor does every lookup at once, so each listed id must exist in the layout with the
 * expected type, or the Utils lookup throws. unbind reverses this work by nulling the fragment's
 * fields and detaching the four listeners. It may run once only, because it clears target and
 * throws on a second call.
 */
package com.talvivo.gloantivirus;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ScanFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind; a null value marks the bindings as already cleared.
   */
  private ScanFragment target;

  /**
   * Kept, like the three view fields below, so that unbind can detach the click listener attached
   * to this view.
   */
  private View scanNowView;

  private View fixNowView;

  private View scanProgressView;

  private View notificationLayoutView;

  public ScanFragment_ViewBinding(final ScanFragment target, View source) {
    this.target = target;

    View view;
    target.protectTxt = Utils.findRequiredViewAsType(source, R.id.protect_txt, "field 'protectTxt'", TextView.class);
    target.bgLinear = Utils.findRequiredViewAsType(source, R.id.bg, "field 'bgLinear'", ImageView.class);
    target.versionTxt = Utils.findRequiredViewAsType(source, R.id.version_txt, "field 'versionTxt'", TextView.class);
    target.dbVersionTxt = Utils.findRequiredViewAsType(source, R.id.db_version, "field 'dbVersionTxt'", TextView.class);
    target.protectionImg = Utils.findRequiredViewAsType(source, R.id.protect_img, "field 'protectionImg'", ImageView.class);
    // One view object serves both the field and the click handler, which is why the description
    // string names both of them.
    view = Utils.findRequiredView(source, R.id.scan_now, "field 'scanNow' and method 'startScan'");
    target.scanNow = Utils.castView(view, R.id.scan_now, "field 'scanNow'", Button.class);
    scanNowView = view;
    // DebouncingOnClickListener ignores further clicks until it re-enables itself on the main
    // thread, so a fast double tap calls startScan once rather than twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.startScan();
      }
    });
    view = Utils.findRequiredView(source, R.id.fix_now, "field 'fixNow' and method 'fixNow'");
    target.fixNow = Utils.castView(view, R.id.fix_now, "field 'fixNow'", Button.class);
    fixNowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.fixNow();
      }
    });
    view = Utils.findRequiredView(source, R.id.scan_progress, "field 'scanProgress' and method 'scanProgress'");
    target.scanProgress = Utils.castView(view, R.id.scan_progress, "field 'scanProgress'", Button.class);
    scanProgressView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.scanProgress();
      }
    });
    target.scanTimeTxt = Utils.findRequiredViewAsType(source, R.id.last_scan_time, "field 'scanTimeTxt'", TextView.class);
    target.realTimeTxt = Utils.findRequiredViewAsType(source, R.id.rtp_status, "field 'realTimeTxt'", TextView.class);
    target.NotificationIcon = Utils.findRequiredViewAsType(source, R.id.img_notification, "field 'NotificationIcon'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.notification_icon_layout, "field 'NotificationLayout' and method 'NotificationIcon'");
    target.NotificationLayout = Utils.castView(view, R.id.notification_icon_layout, "field 'NotificationLayout'", LinearLayout.class);
    notificationLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.NotificationIcon();
      }
    });
  }

  @Override
  public void unbind() {
    ScanFragment target = this.target;
    // A second call throws here rather than nulling fields on a fragment that has already been
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.protectTxt = null;
    target.bgLinear = null;
    target.versionTxt = null;
    target.dbVersionTxt = null;
    target.protectionImg = null;
    target.scanNow = null;
    target.fixNow = null;
    target.scanProgress = null;
    target.scanTimeTxt = null;
    target.realTimeTxt = null;
    target.NotificationIcon = null;
    target.NotificationLayout = null;

    // Each listener is cleared before its reference is dropped, so the views no longer hold the
    // anonymous listeners, which capture the fragment.
    scanNowView.setOnClickListener(null);
    scanNowView = null;
    fixNowView.setOnClickListener(null);
    fixNowView = null;
    scanProgressView.setOnClickListener(null);
    scanProgressView = null;
    notificationLayoutView.setOnClickListener(null);
    notificationLayoutView = null;
  }

}
