/*
 * An activity that hosts four paged containers (home, security, privacy, more) under a TabLayout
 * and keeps the tab, header and status bar colours in step with the selected page. onCreate builds
 * the pager, links the tabs to it, replaces each tab's view with a custom one and installs a
 * selection listener; on each selection the listener recolours the screen and refreshes the scan
 * or privacy child of the selected container. Activity results are passed to a child fragment of
 * the selected container, picked by request code and a fixed child index. Back presses pop the
 * home container's back stack before falling back to the default behaviour, and update results
 * install an APK. viewPager, tabLayout and headerLayout are shared state, set up in onCreate and
 * read by every other method.
 */
package com.talvivo.gloantivirus;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.systweak.androidantimalware.BaseFragment;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.CrashHandler;
import com.systweak.androidantimalware.DeviceUtils;
import android.support.v4.app.FragmentManager;
import com.systweak.androidantimalware.FragmentPagerAdapter;
import com.systweak.androidantimalware.InsecureItemAdapter;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppListCardContent;
import com.systweak.androidantimalware.PreferenceStore;
import com.systweak.androidantimalware.ResultCallbackReceiver;

import java.util.ArrayList;
import java.util.List;

public class TabsFragment extends AppCompatActivity implements ResultCallbackReceiver.ResultListener {

    private Toolbar toolbar;
    private ViewPager viewPager;
    /**
     * Read by updateTabBackground and the selection listener; it is null until onCreate runs,
     * which is why updateTabBackground checks it.
     */
    public TabLayout tabLayout;
    public LinearLayout headerLayout;
    private ResultCallbackReceiver resultReceiver;
    /**
     * Count label inside the security tab's custom view; assigned in setupTabs, so it stays null
     * until onCreate finishes.
     */
    public TextView securityCountText;
    public boolean[] tabStates = {false, false, false, false};

    /**
     * The order of addFragment calls fixes the positions 0 to 3 that onActivityResult, the
     * selection listener, updateTabBackground and handleBackPress switch on.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new ScanContainer(), getString(R.string.home));
        adapter.addFragment(new SecurityContainer(), getString(R.string.security));
        adapter.addFragment(new PrivacyContainer(), getString(R.string.privacy));
        adapter.addFragment(new MoreContainer(), getString(R.string.more));
        viewPager.setAdapter(adapter);
    }

    /**
     * Only logs the click; the null checks let a launch with no intent action pass silently.
     */
    private void handleNotificationIntent() {
        if (getIntent() !=null && getIntent().getAction()!=null && getIntent().getAction().equals(getString(R.string.notification_action))) {
            AppHelper.writeLog( "Notification click action");
        }
    }

    /**
     * Relies on the four tabs that setupWithViewPager has already created from the adapter,
     * because getTabAt would return null for missing tabs. Positions 0, 2 and 3 reuse one text
     * layout with a top drawable, while the security tab uses a separate layout holding a label, a
     * count and its own image.
     */
    private void setupTabs() {
        TextView scanTab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        scanTab.setText(getString(R.string.home));
        scanTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.scan_tab_selector, 0, 0);
        scanTab.setCompoundDrawablePadding(15);
        scanTab.setPadding(0,15,0,0);
        tabLayout.getTabAt(0).setText(getString(R.string.home));
        tabLayout.getTabAt(0).setCustomView(scanTab);

        //For Security Tab
        View securityCountView = LayoutInflater.from(this).inflate(R.layout.custom_tab_security, null);
        TextView securityTabText = securityCountView.findViewById(R.id.tab);
        securityCountText = securityCountView.findViewById(R.id.count);
        ImageView securityImg = securityCountView.findViewById(R.id.img_security);
        securityTabText.setText(getString(R.string.security));
        securityImg.setBackgroundResource(R.drawable.security_tab_selector);
        securityTabText.setCompoundDrawablePadding(15);
        tabLayout.getTabAt(1).setText(getString(R.string.security));
        tabLayout.getTabAt(1).setCustomView(securityCountView);

        TextView privacyTab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        privacyTab.setText(getString(R.string.privacy));
        privacyTab.setPadding(0,15,0,0);
        privacyTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.privacy_tab_selector, 0, 0);
        privacyTab.setCompoundDrawablePadding(15);
        tabLayout.getTabAt(2).setText(getString(R.string.privacy));
        tabLayout.getTabAt(2).setCustomView(privacyTab);

        TextView moreTab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        moreTab.setText(getString(R.string.more));
        moreTab.setPadding(0,15,0,0);
        moreTab.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.more_tab_selector, 0, 0);
        moreTab.setCompoundDrawablePadding(15);
        tabLayout.getTabAt(3).setText(getString(R.string.more));
        tabLayout.getTabAt(3).setCustomView(moreTab);
    }

    public void selectTab(int position) {
        // Because the tabs are linked to the pager, moving the pager also selects the matching
        // tab.
        viewPager.setCurrentItem(position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        int tabPos = tabLayout.getSelectedTabPosition();
        BaseFragment baseFrag;
        SecurityFragment securityFrag;
        PrivacyFragment privacyFrag;

        // getItem on this adapter returns the stored container instance, so the child managers
        // read below belong to the containers that were added in setupViewPager.
        FragmentPagerAdapter frContainer = (FragmentPagerAdapter)viewPager.getAdapter();

        if(requestCode==InsecureItemAdapter.REQUEST_FIX_SETTING){
            baseFrag = frContainer.getItem(tabPos);

            securityFrag = (SecurityFragment)baseFrag.getChildFragmentManager().getFragments().get(0);

            if(securityFrag !=null)
                securityFrag.onActivityResult(requestCode,resultCode,data);
        }

        else if(requestCode==5421){
            // Request code 5421 is routed exactly like REQUEST_FIX_SETTING.
            baseFrag = frContainer.getItem(tabPos);

            securityFrag = (SecurityFragment)baseFrag.getChildFragmentManager().getFragments().get(0);

            if(securityFrag !=null)
                securityFrag.onActivityResult(requestCode,resultCode,data);
        }

        else if (requestCode == AppListCardContent.REQUEST_UNINSTALL) {
            baseFrag = frContainer.getItem(tabPos);

            try{
                // A ClassCastException here is only logged, so the uninstall result is dropped
                // when child 1 is not a PrivacyFragment.
                privacyFrag = (PrivacyFragment)baseFrag.getChildFragmentManager().getFragments().get(1);
                privacyFrag.onActivityResult(requestCode, resultCode, data);
            }catch(ClassCastException e) {
                e.printStackTrace();
            }
        }

        else{

            baseFrag = frContainer.getItem(tabPos);

            // For other request codes the ScanResults child is looked up at index 2, then 3, then
            // 1. For example, if index 2 holds another fragment type and there are only three
            // children, get(3) throws and index 1 is used. When none of them is a ScanResults,
            // scanResults stays null.
            ScanResults scanResults = null;
            try {
                scanResults = (ScanResults) baseFrag.getChildFragmentManager().getFragments().get(2);

            } catch (ClassCastException | IndexOutOfBoundsException e) {
                e.printStackTrace();
                try{
                    scanResults = (ScanResults) baseFrag.getChildFragmentManager().getFragments().get(3);
                }catch(Exception e1) {
                    e1.printStackTrace();
                    try {
                        scanResults = (ScanResults) baseFrag.getChildFragmentManager().getFragments().get(1);
                    } catch (ClassCastException | IndexOutOfBoundsException e2) {
                        e2.printStackTrace();
                    }
                }
            }

            // Code 1001 is forwarded whatever the result code; code 4 is forwarded only on
            // RESULT_OK, so a cancelled request 4 never reaches ScanResults.
            if(requestCode == 1001 && scanResults !=null) {
                scanResults.onActivityResult(requestCode,resultCode,data);
            }

            if(resultCode == Activity.RESULT_OK && requestCode == 4 && scanResults !=null) {
                scanResults.onActivityResult(requestCode,resultCode,data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // All back handling lives in handleBackPress, which also decides whether to call the
        // default behaviour.
        handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed before the layout is inflated, so exceptions raised during inflation also go
        // to CrashHandler, on this thread and on any other thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, getClass()));

        setContentView(R.layout.tabs);

        // A Handler built on the main thread is tied to its looper; registering this activity as
        // listener routes update results to onReceiveResult.
        resultReceiver = new ResultCallbackReceiver(new Handler());
        resultReceiver.setResultListener(this);
       toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        // With four pages, a limit of 4 keeps all the other pages' fragments alive, so the
        // index-based child lookups in onActivityResult and the listener can find their fragments.
        viewPager.setOffscreenPageLimit(4);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        headerLayout = (LinearLayout)findViewById(R.id.header_layout);
        // Creates the tabs from the adapter's titles; setupTabs and updateTabBackground both rely
        // on those tabs existing.
        tabLayout.setupWithViewPager(viewPager);

        // On the very first launch the flag is false, so it is only set to true and no request is
        // made; on every later launch an update request goes out when a network is connected.
        if(PreferenceStore.isFirstInstallForUpdate()){
            if (AppHelper.isNetworkConnected(this)) {
                AppHelper.requestUpdateInfo(this, resultReceiver, false);
            }
        }else{
            PreferenceStore.setFirstInstallForUpdate(true);
        }

        // Colours the screen for the initially selected tab before any selection event occurs.
        updateTabBackground(false,false);
        // Extends the pager-aware listener so that calling super keeps the pager on the tapped tab
        // before the extra work below.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);

                // Recolours first; the per-tab cases then add child refreshes and status bar
                // changes on top.
                TabsFragment.this.updateTabBackground(true,false);

                BaseFragment baseFrag;
                FragmentPagerAdapter frContainer;
                frContainer = (FragmentPagerAdapter)viewPager.getAdapter();


                switch (tab.getPosition()) {

                    case 0:
                        if(frContainer != null) {
                            baseFrag = frContainer.getItem(tab.getPosition());

                            // The home container's first child is cast to ScanFragment so its
                            // real-time protection status is refreshed each time the tab is shown.
                            ScanFragment scanFragment = (ScanFragment)baseFrag.getChildFragmentManager().getFragments().get(0);

                            scanFragment.updateRealTimeStatus();
                        }
                        break;
                    case 1:
                        tabLayout.setBackgroundResource(R.mipmap.green_bg_tab);
                        headerLayout.setBackgroundResource(R.mipmap.green_bg_tab);
                        if(DeviceUtils.isLollipopOrLater()) {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            getWindow().setStatusBarColor(getResources().getColor(R.color.background));
                        }

                        break;

                    case 2:
                        baseFrag = frContainer.getItem(tab.getPosition());
                        PrivacyScanFragment privacyScanFragment = (PrivacyScanFragment)baseFrag.getChildFragmentManager().getFragments().get(0);

                        // The privacy load or scan runs only while that child is on screen, which
                        // avoids starting it from a fragment that is hidden.
                        if(privacyScanFragment !=null && privacyScanFragment.isVisible()){
                            privacyScanFragment.loadOrScan();
                        }
                        if(DeviceUtils.isLollipopOrLater()) {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            getWindow().setStatusBarColor(getResources().getColor(R.color.background));
                        }

                        break;

                    case 3:
                        if(DeviceUtils.isLollipopOrLater()) {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            getWindow().setStatusBarColor(getResources().getColor(R.color.background));
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        setupTabs();
        handleNotificationIntent();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // The result code is ignored; the APK path is read from the bundle under the enum
        // constant's name and handed to installApk.
        AppHelper.installApk(this, resultData.getString(Constants.ExtraKey.UPDATEAPKPATH.name()));
    }

    /**
     * Colours depend only on the selected tab. Tab 0 is yellow on the first run, red when the
     * saved-malware file exists, and green otherwise; tabs 1 to 3 are always green. For example,
     * tab 0 with the first run over and the file present gives a red tab, a red header and a red
     * status bar. The check argument is not read.
     */
    public void updateTabBackground(boolean tabSelected,boolean check){
        if(tabLayout!=null) {
            switch (tabLayout.getSelectedTabPosition()) {
                case 0:

                    if (PreferenceStore.isFirstRun()) {

                        tabLayout.setBackgroundResource(R.mipmap.yellow_bg_tab);
                        // setStatusBarColor exists only from Lollipop onward, and it takes effect
                        // only when the window draws the system bar backgrounds, hence this flag.
                        if (DeviceUtils.isLollipopOrLater()) {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            getWindow().setStatusBarColor(getResources().getColor(R.color.yellow_background));
                        }

                    } else if (AppHelper.fileExists(this, Constants.PrefKey.SAVEMALWARES.name())) {
                        // In this branch the tab and the header end up red whichever value
                        // tabSelected has, because the header is set again after the if.
                        if (!tabSelected) {
                            tabLayout.setBackgroundResource(R.mipmap.red_bg_tab);
                            headerLayout.setBackgroundResource(R.mipmap.red_bg_tab);
                        } else {
                            tabLayout.setBackgroundResource(R.mipmap.red_bg_tab);
                        }
                        headerLayout.setBackgroundResource(R.mipmap.red_bg_tab);
                        if (DeviceUtils.isLollipopOrLater()) {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            getWindow().setStatusBarColor(getResources().getColor(R.color.red_background));

                        }

                    } else {

                        tabLayout.setBackgroundResource(R.mipmap.green_bg_tab);
                        headerLayout.setBackgroundResource(R.mipmap.green_bg_tab);
                        if (DeviceUtils.isLollipopOrLater()) {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            getWindow().setStatusBarColor(getResources().getColor(R.color.background));

                        }

                    }
                    break;
                case 1:
                    tabLayout.setBackgroundResource(R.mipmap.green_bg_tab);
                    headerLayout.setBackgroundResource(R.mipmap.green_bg_tab);
                    if (DeviceUtils.isLollipopOrLater()) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        getWindow().setStatusBarColor(getResources().getColor(R.color.background));
                    }

                    break;

                case 2:
                    tabLayout.setBackgroundResource(R.mipmap.green_bg_tab);
                    headerLayout.setBackgroundResource(R.mipmap.green_bg_tab);

                    if (DeviceUtils.isLollipopOrLater()) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        getWindow().setStatusBarColor(getResources().getColor(R.color.background));
                    }

                    break;

                case 3:
                    tabLayout.setBackgroundResource(R.mipmap.green_bg_tab);
                    headerLayout.setBackgroundResource(R.mipmap.green_bg_tab);

                    if (DeviceUtils.isLollipopOrLater()) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        getWindow().setStatusBarColor(getResources().getColor(R.color.background));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void handleBackPress() {
        // Only the home tab (position 0) pops anything; on every other tab isBack stays false and
        // the default back behaviour runs.
        int tabPos = tabLayout.getSelectedTabPosition();

        boolean isBack =false;

        FragmentPagerAdapter frContainer = (FragmentPagerAdapter)viewPager.getAdapter();
        BaseContainerFragment container;
        int count;

        switch (tabPos) {
            case 0:
                container = (BaseContainerFragment) frContainer.getItem(tabPos);
                count = container.getChildFragmentManager().getBackStackEntryCount();

                AppHelper.writeLog("Stack count========" + count);

                // Extra pops before the final one: a count of 2 gives two pops in total and a
                // count of 3 gives three. The default behaviour runs only when the last pop
                // reports that nothing was popped.
                if (count == 2) {
                    container.popBackStackIfPossible();
                }
                if (count == 3) {
                    container.popBackStackIfPossible();
                    container.popBackStackIfPossible();

                }
                isBack = container.popBackStackIfPossible();

                break;

            case 1:

                break;

            case 2:

                break;

            default:
                break;
        }

        if(!isBack){
            super.onBackPressed();
        }
    }

    //Show rating popup dialog
    void showRateDialog(){

        // Back dismisses the dialog, but a tap outside it does not.
        final Dialog rateDialog = new Dialog(TabsFragment.this, R.style.DialogTheme);
        rateDialog.setContentView(R.layout.rate_app);
        Button rateUs = (Button) rateDialog.findViewById(R.id.btn_rate_us);


        rateDialog.setCancelable(true);
        rateDialog.setCanceledOnTouchOutside(false);
        rateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tries the store app's market scheme first; if no activity handles it, the web
                // listing for the same package opens instead.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // These flags open the store listing as a separate document and task and keep it
                // out of this app's history.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }

                // Reached after either launch path succeeds, so one tap both opens the listing and
                // closes the dialog.
                rateDialog.dismiss();


            }
        });
        rateDialog.show();

    }

    /**
     * Fragments and titles are kept in parallel lists, so index i in each describes the same page.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<BaseFragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public BaseFragment getItem(int position) {
            // Returns the stored instance rather than a new one, so repeated calls give the same
            // fragment object.
            return fragments.get(position);
        }

        public void addFragment(BaseFragment fragment, String title) {
            // Both lists are always appended together, keeping positions aligned for getPageTitle
            // and getItem.
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            // Counts fragments only, which stays equal to the title count because addFragment
            // appends to both lists.
            return fragments.size();
        }
    }

}
