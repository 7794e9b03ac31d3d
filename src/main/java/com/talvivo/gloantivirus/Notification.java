/*
 * Lists protection switches loaded from UILApplication and keeps each switch, PreferenceStore and
 * the real system state in step. Every list item is a HashMap holding at least a permission_type,
 * a title and an is_permission_given string. The adapter's callback saves the new switch value and
 * writes the stored value back into the row. Scan links needs the two SMS permissions, so its
 * final value may arrive later in onRequestPermissionsResult; safe browse needs the accessibility
 * service, whose state is read again in onResume. selectedIndex ties a toggle to the row that
 * these later callbacks update.
 */
package com.talvivo.gloantivirus;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import android.support.v4.app.ActivityCompat;
import com.systweak.androidantimalware.AppHelper;
import android.support.v4.content.ContextCompat;
import com.systweak.androidantimalware.PermissionSwitchAdapter;
import com.systweak.androidantimalware.PreferenceStore;
import com.systweak.androidantimalware.ScanProgressListener;
import com.systweak.androidantimalware.StateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Notification extends AppCompatActivity {

    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.txt_not_found)
    TextView txt_not_found;

    private Bundle savedState;
    private final String TAG = "NotificationActivity";
    private List<HashMap<String, String>> items = new ArrayList<>();
    private PermissionSwitchAdapter adapter;
    /**
     * Row index of the last toggled switch; onRequestPermissionsResult and onResume update this
     * row, so it is set before any permission request or settings screen is opened.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getClass().getSimpleName());
        ButterKnife.bind(this);
        savedState = savedInstanceState;
        adapter = new PermissionSwitchAdapter(Notification.this, items, new ScanProgressListener() {
            @Override
            public void onScanProgress(boolean isChecked, int position) {
                selectedIndex = position;
                // data is the same map held in items, so the puts below change the list entry
                // directly, and items.set stores that same map back.
                HashMap<String, String> data = items.get(selectedIndex);

                // A row without permission_type makes this switch throw NullPointerException; an
                // unknown type changes nothing, but the row is still set and the list refreshed.
                switch (items.get(position).get("permission_type"))
                {
                    case "1":
                        PreferenceStore.setRealProtection(isChecked);
                        // The row shows the value read back from PreferenceStore, not isChecked,
                        // so the switch matches what was saved.
                        data.put("is_permission_given", "" + PreferenceStore.isRealProtection());
                        break;

                    case "2": //Scan Links
                        if(isChecked) {
                            // When the permissions are not yet granted, the request goes out with
                            // code 145 and nothing is saved here; the row keeps the old stored
                            // value until onRequestPermissionsResult sets it.
                            if (UILApplication.getInstance().checkAndRequestPermissions(Notification.this, 145, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)) {
                                PreferenceStore.setScanLinks(true);
                            }
                        }
                        else {
                            PreferenceStore.setScanLinks(false);
                        }
                        data.put("is_permission_given", "" + PreferenceStore.isScanLinks());
                        break;

                    case "3": //Safe Browse
                        // Turning safe browse on while the accessibility service is off only shows
                        // the dialog; the pref is not set here, and onResume later copies the real
                        // accessibility state into it.
                        if (isChecked && !AppHelper.isAccessibilityEnabled(Notification.this)) {
                            final String message = getResources().getString(R.string.accessibility_service_des);
                            AppHelper.showSafeBrowsingDialog(Notification.this, message, "", true, new StateListener() {
                                @Override
                                public void onStateChanged(boolean enabled) {
                                    if(enabled){
                                        // Create Transparent View
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                startActivity(new Intent(Notification.this, ShowViewTransparent.class));
                                            }
                                        }, 700);
                                        startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
                                    }
                                    else
                                    {
                                        PreferenceStore.setSafeBrowse(false);
                                    }
                                }
                            });
                        } else{
                            PreferenceStore.setSafeBrowse(isChecked);
                        }
                        data.put("is_permission_given", "" + PreferenceStore.isSafeBrowse());
                        break;
                }
                items.set(selectedIndex, data);
                adapter.notifyDataSetChanged();
            }
        });
        listView.setAdapter(adapter);
    }

    private void loadItems(){
        items.clear();
        items.addAll(UILApplication.getInstance().getPermissionItems());
        // An empty result shows txt_not_found in place of the list, and onResume then tries
        // loading again on each resume.
        if(items.size() > 0)
        {
            listView.setVisibility(View.VISIBLE);
            txt_not_found.setVisibility(View.GONE);
        }
        else
        {
            listView.setVisibility(View.GONE);
            txt_not_found.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 145: {
                if (UILApplication.getInstance().allGranted(grantResults)) {
                    PreferenceStore.setScanLinks(true);
                } else {
                    // After a plain denial Android still allows a rationale for both permissions,
                    // so only the switch is turned off; otherwise the app details settings screen
                    // is opened.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)) {
                        PreferenceStore.setScanLinks(false);
                    } else {
                        //Never Ask Again selected, or device policy prohibits the app from having that permission.
                        Intent i = new Intent();
                        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.setData(Uri.parse("package:" + getPackageName()));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(i);

                        PreferenceStore.setScanLinks(false);
                    }
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // This runs for every request code and writes isScanLinks into the row at selectedIndex,
        // the row whose toggle started the request.
        HashMap<String, String> data = items.get(selectedIndex);
        data.put("is_permission_given", "" + PreferenceStore.isScanLinks());
        items.set(selectedIndex, data);
        adapter.notifyDataSetChanged();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Items are loaded only on a resume that finds the list empty; later resumes refresh the
        // selected row instead of reloading.
        if(items.size() > 0) {
            HashMap<String, String> data = items.get(selectedIndex);
            // Only the safe browse row takes the accessibility state, matched by comparing its
            // title with the string resource.
            if(data.get("title").equals(getResources().getString(R.string.safe_browse))) {
                data.put("is_permission_given", "" + AppHelper.isAccessibilityEnabled(this));
                items.set(selectedIndex, data);
                adapter.notifyDataSetChanged();
            }
            // The pref follows the accessibility state on every such resume, whichever row is
            // selected.
            PreferenceStore.setSafeBrowse(AppHelper.isAccessibilityEnabled(this));
        }
        else
        {
            if(!AppHelper.isAccessibilityEnabled(this))
            {
                PreferenceStore.setSafeBrowse(false);
            }

            // Before the first load, scan links is switched off unless both SMS permissions are
            // granted, so the loaded rows start from the real permission state.
            if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)) {
                PreferenceStore.setScanLinks(false);
            }
            loadItems();
            adapter.notifyDataSetChanged();
        }

    }
}
