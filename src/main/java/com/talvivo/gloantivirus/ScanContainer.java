/*
 * Tab container that shows a ScanFragment as its first child the first time its activity is
 * created.
 */
package com.talvivo.gloantivirus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ScanContainer extends BaseContainerFragment {

    /**
     * Stays true for this instance's life, so a later onActivityCreated does not replace a child
     * screen the user has navigated to.
     */
    private boolean initialized;

    private void showScanFragment() {
        replaceFragment(new ScanFragment(), false);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container_fragment, null);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!initialized) {
            initialized = true;
            showScanFragment();
        }
    }


}
