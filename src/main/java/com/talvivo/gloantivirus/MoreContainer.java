/*
 * Hosts MoreFragment inside a container layout, adding it once when the activity is first created.
 */
package com.talvivo.gloantivirus;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MoreContainer extends BaseContainerFragment {

    private boolean initialized;

    private void initTabView() {
        Log.e("test", "tab 1 init view");
        replaceFragment(new MoreFragment(), false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The flag lives on the fragment instance, so if onActivityCreated runs again for the same
        // instance, MoreFragment is not added a second time.
        if (!initialized) {
            initialized = true;
            initTabView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //note the view stored in the fragment is the container view
        return inflater.inflate(R.layout.container_fragment, null);
    }
}
