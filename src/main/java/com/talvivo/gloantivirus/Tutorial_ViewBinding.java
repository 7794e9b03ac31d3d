/*
 * Binds the Tutorial fields to views found under a source view and routes clicks on the continue
 * button to btnContinue(). unbind reverses this once: it clears the fields and the click listener,
 * and a second call throws.
 */
package com.talvivo.gloantivirus;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;

import com.github.vivchar.viewpagerindicator.ViewPagerIndicator;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class Tutorial_ViewBinding implements Unbinder {
  private Tutorial target;

  private View continueView;

  public Tutorial_ViewBinding(Tutorial target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, and the
    // quoted text names the field in that error.
    target.viewpager_layout = Utils.findRequiredViewAsType(source, R.id.viewpager_layout, "field 'viewpager_layout'", FrameLayout.class);
    target.tutorial_first_screen = Utils.findRequiredViewAsType(source, R.id.tutorial_first_screen, "field 'tutorial_first_screen'", LinearLayout.class);
    View view;
    target.btnContinue = Utils.castView(view = Utils.findRequiredView(source, R.id.btn_continue, "field 'btnContinue' and method 'btnContinue'"), R.id.btn_continue, "field 'btnContinue'", Button.class);
    // The button view is kept so unbind can remove its listener later.
    continueView = view;
    // DebouncingOnClickListener drops further clicks until it resets, so one tap calls btnContinue
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnContinue();
      }
    });
    target.view_pager_indicator = Utils.findRequiredViewAsType(source, R.id.view_pager_indicator, "field 'view_pager_indicator'", ViewPagerIndicator.class);
    target.view_pager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'view_pager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    Tutorial target = this.target;
    // Clearing target marks the binding as used, so a second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewpager_layout = null;
    target.tutorial_first_screen = null;
    target.btnContinue = null;
    target.view_pager_indicator = null;
    target.view_pager = null;

    continueView.setOnClickListener(null);
    continueView = null;
  }
}
