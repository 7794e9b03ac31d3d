/*
 * Shows the scan tab's list of problems and the one action that fixes them. showIssues rebuilds
 * the list from saved state each time the page resumes or is shown again, and it chooses which
 * button is visible. A click that the app's tap throttle lets through either starts a fresh scan
 * or opens the saved results. Both actions push the next page on the parent
 * BaseContainerFragment's child stack, so this fragment must live inside one.
 */
package com.talvivo.gloantivirus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvivo.services.UpdateService;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.BaseFragment;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.PreferenceStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Opened by the dashboard's Fix Now inside the scan tab. Lists what is wrong (never scanned,
 * threats saved by the last scan) and leads on to the fix: a new scan (StartScanFrag) or the
 * saved results (ScanResults), both pushed on the tab's child stack.
 */
public class FixNow extends BaseFragment implements View.OnClickListener {

    /**
     * Filled anew by showIssues with one TextView per problem.
     */
    private LinearLayout issuesLayout;
    private Button scanBtn;
    private Button viewThreatsBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fix_now, container, false);
        issuesLayout = (LinearLayout) root.findViewById(R.id.fix_now_issues);
        scanBtn = (Button) root.findViewById(R.id.fix_now_scan);
        viewThreatsBtn = (Button) root.findViewById(R.id.fix_now_view_threats);
        scanBtn.setOnClickListener(this);
        viewThreatsBtn.setOnClickListener(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        showIssues();
    }

    /**
     * The fragment is only hidden while a later step of the stack is on top; coming back to it
     * shows the state as it is now.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showIssues();
        }
    }

    /**
     * Example: on a first run with three saved threats, the list gets two rows and only View
     * threats is visible. With neither, the single fix_now_none row shows and only Scan is
     * visible.
     */
    private void showIssues() {
        // Cleared first, so repeated calls from onResume and onHiddenChanged don't stack duplicate
        // rows.
        issuesLayout.removeAllViews();
        boolean firstRun = PreferenceStore.isFirstRun();
        List<AppInfo> threats = loadSavedMalware();

        if (firstRun) {
            addIssue(getString(R.string.fix_now_first_run));
        }
        if (!threats.isEmpty()) {
            addIssue(getString(R.string.fix_now_threats, threats.size()));
        }
        // Counts the rows just added, so the all-clear row appears only when neither check added
        // one.
        if (issuesLayout.getChildCount() == 0) {
            addIssue(getString(R.string.fix_now_none));
        }

        // Saved threats are removed from the results; without them a scan is the fix.
        viewThreatsBtn.setVisibility(threats.isEmpty() ? View.GONE : View.VISIBLE);
        scanBtn.setVisibility(threats.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void addIssue(String text) {
        TextView issue = new TextView(getActivity());
        issue.setText(text);
        issuesLayout.addView(issue);
    }

    /**
     * The malware list saved by the last scan, empty when there is none.
     */
    private List<AppInfo> loadSavedMalware() {
        List<AppInfo> list = null;
        if (AppHelper.fileExists(getActivity(), Constants.PrefKey.SAVEMALWARES.name())) {
            try {
                // The cast is unchecked: the file holds whatever object was saved under this key.
                list = (List<AppInfo>) AppHelper.loadObject(getActivity(), Constants.PrefKey.SAVEMALWARES.name());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // A missing file, a failed read or a null object all give an empty list, so callers never
        // see null.
        return list != null ? list : new ArrayList<AppInfo>();
    }

    @Override
    public void onClick(View view) {
        // A tap that comes too soon after the previous one is dropped without any action.
        if (!AppHelper.throttleAllows()) {
            return;
        }
        if (view == scanBtn) {
            startScan();
        } else if (view == viewThreatsBtn) {
            viewResults();
        }
    }

    /**
     * As the dashboard's Scan Now: refused while the update service runs; the old results are
     * deleted and StartScanFrag opens with the preferred scan type.
     */
    private void startScan() {
        // Blocked only while both the static flag and the service lookup say UpdateService runs;
        // if either one says it is stopped, the scan starts.
        if (!UpdateService.isRunning || !AppHelper.isServiceRunning(getActivity(), UpdateService.class)) {
            // The old results are removed before the new scan, so showIssues and Home no longer
            // report the earlier threats.
            AppHelper.deleteFile(getActivity(), Constants.PrefKey.SAVEMALWARES.name());
            BaseFragment fragment = new StartScanFrag();
            Bundle args = new Bundle();
            args.putInt(Constants.ExtraKey.SCANTYPE.name(), PreferenceStore.getDefaultScan());
            fragment.setArguments(args);
            ((BaseContainerFragment) getParentFragment()).replaceFragment(fragment, true);
        }
    }

    /**
     * Opens ScanResults with the saved malware list.
     */
    private void viewResults() {
        BaseFragment fragment = new ScanResults();
        Bundle args = new Bundle();
        // Read from the file again at click time, and copied into an ArrayList because
        // putSerializable needs a Serializable type.
        args.putSerializable(Constants.ExtraKey.INFO_LIST.name(), new ArrayList<AppInfo>(loadSavedMalware()));
        fragment.setArguments(args);
        ((BaseContainerFragment) getParentFragment()).replaceFragment(fragment, true);
    }
}
