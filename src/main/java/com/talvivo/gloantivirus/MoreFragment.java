/*
 * Shows a set of cards and turns each tap into an action: opening one of five screens, sharing the
 * app, opening the privacy policy page or checking for an update. onCreateView inflates the cards
 * and binds them. onActivityCreated then wires them and sets up the update-result receiver, and
 * onClick dispatches on which card was tapped. An update result arrives in onReceiveResult, which
 * hands the file path it carries to the installer.
 */
package com.talvivo.gloantivirus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.BaseFragment;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.CrashHandler;
import com.systweak.androidantimalware.ResultCallbackReceiver;
import com.systweak.androidantimalware.ScanHelper;
import com.systweak.androidantimalware.ScanHelperProvider;

public class MoreFragment extends BaseFragment implements View.OnClickListener, ResultCallbackReceiver.ResultListener{

    @BindView(R.id.card_view4)
    CardView shareCard;

    @BindView(R.id.card_view2)
    CardView whiteListCard;

    @BindView(R.id.card_view6)
    CardView aboutCard;

    @BindView(R.id.card_view1)
    CardView moreCard;

    @BindView(R.id.card_view3)
    CardView history;

    @BindView(R.id.card_view5)
    CardView feedback;

    @BindView(R.id.card_view7)
    CardView privacy_policy;

    @BindView(R.id.card_view8)
    CardView check_for_udpate;


    private ScanHelper scanHelper;
    ProgressDialog updateProgress;
    private ResultCallbackReceiver updateChecker;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so the ButterKnife-bound cards used below are already set.
        scanHelper = ScanHelperProvider.get(getHostContext());
        updateProgress = new ProgressDialog(getHostContext());
        updateProgress.setMessage(getResources().getString(R.string.checkingforudpate));
        updateProgress.setCancelable(true);
        updateProgress.setCanceledOnTouchOutside(false);
        // updateChecker is passed to requestUpdateInfo in onClick, and its results come back to
        // onReceiveResult because this fragment is its listener.
        updateChecker = new ResultCallbackReceiver(new Handler());
        updateChecker.setResultListener(this);

        whiteListCard.setOnClickListener(this);
        aboutCard.setOnClickListener(this);
        moreCard.setOnClickListener(this);
        history.setOnClickListener(this);
        feedback.setOnClickListener(this);
        shareCard.setOnClickListener(this);
        privacy_policy.setOnClickListener(this);
        check_for_udpate.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // Only the five navigation cards set intent. Share, privacy policy and update do their own
        // work and leave it null, so the final startActivity is skipped for them.
        Intent intent = null;
        if(view == whiteListCard)
        {
            intent = new Intent(getHostContext(), WhiteList.class);
        }
        else if(view == aboutCard)
        {
            intent = new Intent(getHostContext(), About.class);
        }
        else if(view == moreCard)
        {
            intent = new Intent(getHostContext(), Settings.class);
        }
        else if(view == history)
        {
            intent = new Intent(getHostContext(), History.class);
        }
        else if(view == feedback)
        {
            intent = new Intent(getHostContext(), Feedback.class);
        }
        else  if(view == shareCard)
        {
            AppHelper.shareApp(getHostContext());
        }
        else if(view == privacy_policy)
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.PRIVACY_POLICY_URL));
            startActivity(browserIntent);
        }
        else if(view == check_for_udpate){
            // Without a network the update request is not sent: the snackbar is shown instead and
            // the method returns early.
            if(!AppHelper.isNetworkConnected(getHostContext()))
            {
                Snackbar snackbar = Snackbar.make(check_for_udpate, getResources().getString(R.string.no_internet_available), Snackbar.LENGTH_SHORT);
                snackbar.show();
                return;
            }
            AppHelper.requestUpdateInfo(getHostContext(), updateChecker, true);
        }


        if(intent != null)
        {
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the process-wide default handler with one that records this fragment's class.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getHostContext(), this.getClass()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.more_tab, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // resultCode is not consulted: any result is treated as a ready update, and its
        // UPDATEAPKPATH value goes to installApk.
        String apkPath = resultData.getString(Constants.ExtraKey.UPDATEAPKPATH.name());
        AppHelper.installApk(getHostContext(), apkPath);
    }
}
