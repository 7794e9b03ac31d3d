package com.talvivo.gloantivirus;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.talvivo.UIHelper.SwipeMenuListView;
import com.systweak.androidantimalware.ViewUtils;

/**
 * Fills WhiteList's malwareList and emptyTxt with the views found by id in source.
 */
public class WhiteList_ViewBinding implements Unbinder {
  private WhiteList target;

  public WhiteList_ViewBinding(WhiteList target, View source) {
    this.target = target;

    target.malwareList = ViewUtils.findViewAsType(source, R.id.white_list, "field 'malwareList'", SwipeMenuListView.class);
    target.emptyTxt = ViewUtils.findViewAsType(source, R.id.empty_text, "field 'emptyTxt'", TextView.class);
  }

}
