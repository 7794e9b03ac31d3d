/*
 * A container fragment that inflates the shared container layout and, the first time its activity
 * is created, places a PrivacyScanFragment inside it through replaceFragment.
 */
package com.talvivo.gloantivirus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PrivacyContainer extends BaseContainerFragment {

    /**
     * Stops onActivityCreated from adding another scan fragment when it runs again on the same
     * fragment instance.
     */
    private boolean scanStarted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!scanStarted) {
            scanStarted = true;
            addPrivacyScanFragment();
        }
    }

    private void addPrivacyScanFragment() {
        replaceFragment(new PrivacyScanFragment(), false);
    }
}
