/*
 * Assigns Notification's list and empty-text views from its layout and clears them on unbind.
 * Binding throws if either id is missing or of another type, and a second unbind throws because
 * target is already null.
 */
package com.talvivo.gloantivirus;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

public class Notification_ViewBinding implements Unbinder {
  private Notification target;

  public Notification_ViewBinding(Notification target, View source) {
    this.target = target;

    target.listView = Utils
            .findRequiredViewAsType(source, R.id.listView, "field 'listView'",
                    ListView.class);
    target.txt_not_found = Utils
            .findRequiredViewAsType(source, R.id.txt_not_found, "field 'txt_not_found'",
                    TextView.class);
  }

  @Override
  public void unbind() {
    Notification target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
    target.txt_not_found = null;
  }
}
