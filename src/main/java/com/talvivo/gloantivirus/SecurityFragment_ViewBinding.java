/*
 * Finds the five views of the security screen in a root view and stores them in a
 * SecurityFragment's fields; no click handlers are wired. Each lookup requires its id to be
 * present with the expected type. unbind sets those fields back to null and clears its own target,
 * so a second call throws instead of running twice.
 */
package com.talvivo.gloantivirus;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

public class SecurityFragment_ViewBinding implements Unbinder {
  private SecurityFragment target;

  public SecurityFragment_ViewBinding(SecurityFragment target, View source) {
    this.target = target;

    target.header = Utils.findRequiredViewAsType(source, R.id.non_secure_header, "field 'header'", TextView.class);
    target.insercureListView = Utils.findRequiredViewAsType(source, R.id.in_secure_list, "field 'insercureListView'", ListView.class);
    target.secureListView = Utils.findRequiredViewAsType(source, R.id.secure_list, "field 'secureListView'", ListView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    target.linear = Utils.findRequiredViewAsType(source, R.id.linear, "field 'linear'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SecurityFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.header = null;
    target.insercureListView = null;
    target.secureListView = null;
    target.scrollView = null;
    target.linear = null;
  }

}
