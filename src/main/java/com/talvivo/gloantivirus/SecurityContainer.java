/*
 * Hosts a SecurityFragment inside the container layout and adds it when the activity is created.
 * The fragmentAdded flag stops later onActivityCreated calls on the same instance from replacing
 * it again.
 */
package com.talvivo.gloantivirus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SecurityContainer extends BaseContainerFragment {

  private boolean fragmentAdded;

  private void addSecurityFragment() {
    replaceFragment(new SecurityFragment(), false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (!fragmentAdded) {
      fragmentAdded = true;
      addSecurityFragment();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.container_fragment, null);
  }

}
