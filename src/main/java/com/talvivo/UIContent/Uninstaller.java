/*
 * Shows a flagged app's details and lets the user remove the app or dismiss the warning. onCreate
 * reads the extras once, resolves the icon, and gives fixed labels and values to
 * AppDetailsAdapter, and both buttons route to onClick. An uninstall either finishes at once when
 * the package is already absent, or launches the system uninstaller and waits for
 * onActivityResult. packageName is the one piece of state shared by setup, the click path and the
 * returned result.
 */
package com.talvivo.UIContent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.talvivo.UIHelper.ParallaxRecyclerView;
import com.talvivo.gloantivirus.R;
import com.talvivo.gloantivirus.UILApplication;
import com.systweak.androidantimalware.ApkParserTask;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.Constants;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Offers to uninstall a flagged app. AppsReceiver opens it for a malicious app just installed;
 * a privacy card's app row opens it for result 34. The extras (Constants.ExtraKey names) are PN
 * (the package), APPNAME, MT (the threat), VERSION and PATH. Uninstall hands the package to the
 * system uninstaller; once it is gone the screen returns RESULT_OK with the package under
 * APPNAME. Ignore closes the screen with RESULT_CANCELED.
 */
public class Uninstaller extends AppCompatActivity implements View.OnClickListener {

    /**
     * Ties the uninstaller's answer back to this screen in onActivityResult; results with any
     * other request code are ignored there.
     */
    private static final int REQUEST_UNINSTALL = 1001;

    /**
     * Kept from the launching intent because the click handler and the returned result both need
     * it after onCreate.
     */
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uninstaller);

        Intent intent = getIntent();
        packageName = intent.getStringExtra(Constants.ExtraKey.PN.name());
        String appName = intent.getStringExtra(Constants.ExtraKey.APPNAME.name());
        String malwareType = intent.getStringExtra(Constants.ExtraKey.MT.name());
        String version = intent.getStringExtra(Constants.ExtraKey.VERSION.name());
        String path = intent.getStringExtra(Constants.ExtraKey.PATH.name());

        // Stays null when the package is not found, and AppDetailsAdapter then shows the default
        // app icon.
        Drawable icon = null;
        try {
            icon = AppHelper.getAppIcon(this, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The order here must match values below (type, version, package, path), giving one detail
        // row each.
        String[] labels = {getString(R.string.uninstaller_type), getString(R.string.uninstaller_version),
                getString(R.string.uninstaller_package), getString(R.string.uninstaller_path)};
        String[] values = {malwareType, version, packageName, path};
        ParallaxRecyclerView details = (ParallaxRecyclerView) findViewById(R.id.app_details);
        details.setLayoutManager(new LinearLayoutManager(this));
        details.setAdapter(new AppDetailsAdapter(this, icon, appName, labels, values));

        findViewById(R.id.uninstaller_uninstall).setOnClickListener(this);
        findViewById(R.id.uninstaller_ignore).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.uninstaller_uninstall) {
            // A package that is already gone needs no uninstaller.
            if (!ApkParserTask.isPackageInstalled(this, packageName)) {
                finishUninstalled();
            } else {
                Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                // The package: scheme URI names the app the system should uninstall.
                uninstallIntent.setData(Uri.parse("package:" + packageName));
                // Asks the system uninstaller to report its outcome, so onActivityResult can tell
                // a completed uninstall from a cancelled one.
                uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                startActivityForResult(uninstallIntent, REQUEST_UNINSTALL);
            }
        } else {
            // Ignore: the caller receives RESULT_CANCELED with no data.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled uninstall keeps the screen open.
        if (requestCode == REQUEST_UNINSTALL && resultCode == Activity.RESULT_OK) {
            finishUninstalled();
        }
    }

    private void finishUninstalled() {
        Intent result = new Intent();
        // The package name, not the display name, travels under the APPNAME key, and callers read
        // it from there.
        result.putExtra(Constants.ExtraKey.APPNAME.name(), packageName);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Drops the entries of packageName from a malware list loaded from SAVEMALWARES. With save,
     * the list is written back; an emptied list deletes the file, which ends the "unprotected"
     * state.
     */
    public static void removeAndSave(List malwares, String packageName, boolean save) throws IOException {
        // Every entry with the package is removed, so duplicates all go; each element must be an
        // AppInfo for the cast to succeed.
        Iterator iterator = malwares.iterator();
        while (iterator.hasNext()) {
            AppInfo info = (AppInfo) iterator.next();
            // Calling equals on the argument means a null packageName throws, while entries whose
            // packageName is null are simply kept.
            if (packageName.equals(info.packageName)) {
                iterator.remove();
            }
        }
        // Without save, only the list in memory changes.
        if (save) {
            UILApplication context = UILApplication.getInstance();
            // An emptied list is deleted rather than saved, so a later load finds no file at all.
            if (malwares.isEmpty()) {
                AppHelper.deleteFile(context, Constants.PrefKey.SAVEMALWARES.name());
            } else {
                AppHelper.saveObject(context, Constants.PrefKey.SAVEMALWARES.name(), malwares);
            }
        }
    }
}
