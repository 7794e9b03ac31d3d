/*
 * Binds the four child views of a malware list row to a ViewLog.ViewHolder, and later clears them.
 * The constructor looks up each view by id and throws if one is missing or has the wrong type.
 * unbind nulls the fields and the stored target.
 */
package com.talvivo.UIContent;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.talvivo.gloantivirus.R;
import butterknife.internal.Utils;

public class ViewLog$ViewHolder_ViewBinding implements Unbinder {
  private ViewLog.ViewHolder target;

  public ViewLog$ViewHolder_ViewBinding(ViewLog.ViewHolder target, View source) {
    this.target = target;

    target.appName = Utils.findRequiredViewAsType(source, R.id.app_name, "field 'appName'", TextView.class);
    target.appIcon = Utils.findRequiredViewAsType(source, R.id.app_icon, "field 'appIcon'", ImageView.class);
    target.malwareType = Utils.findRequiredViewAsType(source, R.id.malware_type, "field 'malwareType'", TextView.class);
    target.path = Utils.findRequiredViewAsType(source, R.id.path, "field 'path'", TextView.class);
  }

  @Override
  public void unbind() {
    ViewLog.ViewHolder target = this.target;
    // A second unbind finds the target already null and throws here, so each binding can be
    // cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.appName = null;
    target.appIcon = null;
    target.malwareType = null;
    target.path = null;
  }
}
