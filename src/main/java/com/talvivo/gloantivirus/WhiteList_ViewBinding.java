/*
 * Assigns WhiteList's list and empty-text fields by view id from the given root view, and unbind
 * sets them back to null. Because unbind clears target first, a second call throws
 * IllegalStateException.
 */
package com.talvivo.gloantivirus;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.talvivo.UIHelper.SwipeMenuListView;
import butterknife.internal.Utils;

public class WhiteList_ViewBinding implements Unbinder {
  private WhiteList target;

  public WhiteList_ViewBinding(WhiteList target, View source) {
    this.target = target;

    // An optional lookup, so a missing id leaves the field null instead of failing.
    target.malwareList = Utils.findOptionalViewAsType(source, R.id.white_list, "field 'malwareList'", SwipeMenuListView.class);
    target.emptyTxt = Utils.findOptionalViewAsType(source, R.id.empty_text, "field 'emptyTxt'", TextView.class);
  }

  @Override
  public void unbind() {
    WhiteList target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.malwareList = null;
    target.emptyTxt = null;
  }

}
