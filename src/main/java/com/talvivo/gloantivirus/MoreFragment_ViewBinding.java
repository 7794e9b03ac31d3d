/*
 * Assigns MoreFragment's eight card fields from its layout and clears them on unbind. Unlike the
 * activity binding it installs no click listeners, since MoreFragment sets itself as the listener
 * of every card in onActivityCreated.
 */
package com.talvivo.gloantivirus;

import android.support.v7.widget.CardView;
import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Utils;

/**
 * The id numbers do not follow the field order. card_view1 is moreCard (Settings), card_view2
 * whiteListCard, card_view3 history, card_view4 shareCard, card_view5 feedback, card_view6
 * aboutCard, card_view7 privacy_policy, card_view8 check_for_udpate.
 */
public class MoreFragment_ViewBinding implements Unbinder {
  private MoreFragment target;

  /**
   * Each lookup throws if its id is missing or the view is not a CardView, so a layout change
   * shows up as an error when MoreFragment binds in onCreateView.
   */
  public MoreFragment_ViewBinding(MoreFragment target, View source) {
    this.target = target;

    target.shareCard = Utils.findRequiredViewAsType(source, R.id.card_view4, "field 'shareCard'", CardView.class);
    target.whiteListCard = Utils.findRequiredViewAsType(source, R.id.card_view2, "field 'whiteListCard'", CardView.class);
    target.aboutCard = Utils.findRequiredViewAsType(source, R.id.card_view6, "field 'aboutCard'", CardView.class);
    target.moreCard = Utils.findRequiredViewAsType(source, R.id.card_view1, "field 'moreCard'", CardView.class);
    target.history = Utils.findRequiredViewAsType(source, R.id.card_view3, "field 'history'", CardView.class);
    target.feedback = Utils.findRequiredViewAsType(source, R.id.card_view5, "field 'feedback'", CardView.class);
    target.privacy_policy = Utils.findRequiredViewAsType(source, R.id.card_view7, "field 'privacy_policy'", CardView.class);
    target.check_for_udpate = Utils.findRequiredViewAsType(source, R.id.card_view8, "field 'check_for_udpate'", CardView.class);
  }

  @Override
  public void unbind() {
    MoreFragment target = this.target;
    // Calling unbind twice throws, since the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.shareCard = null;
    target.whiteListCard = null;
    target.aboutCard = null;
    target.moreCard = null;
    target.history = null;
    target.feedback = null;
    target.privacy_policy = null;
    // After unbind every card field is null, so the identity checks in MoreFragment.onClick no
    // longer match any card.
    target.check_for_udpate = null;
  }
}
