/*
 * Shows the about screen through BaseActivity, which sets the layout and a toolbar with an up
 * arrow from the two overrides. onCreate then fills the version line from the package manager's
 * record of this app.
 */
package com.talvivo.gloantivirus;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and installed version.
 */
public class About extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.about;
    }

    @Override
    protected boolean hasBackNavigation() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.about_title));
        TextView versionTxt = (TextView) findViewById(R.id.about_version);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionTxt.setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
