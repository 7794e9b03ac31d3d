/*
 * Runs the privacy scan screen, then hands off to PrivacyFragment. loadOrScan either parses APKs
 * through ApkParserTask when no stored app list exists, or goes straight to startScan.
 * ApkParserTask's EOF_SUCCESS reloads the list and calls startScan. startScan opens results at
 * once if the database already has apps; otherwise it starts the looping countdown bar and a
 * ScanTask, whose SUCCESS opens results. onDestroy cancels the current timer and any running task.
 */
package com.talvivo.gloantivirus;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.ApkParserTask;
import com.systweak.androidantimalware.BaseFragment;
import com.systweak.androidantimalware.CrashHandler;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.FeedbackListener;
import com.systweak.androidantimalware.ScanTask;
import com.systweak.androidantimalware.ScanThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrivacyScanFragment extends BaseFragment implements FeedbackListener {
    @BindView(R.id.app_icon)
    ImageView appImageview;
    @BindView(R.id.progressbar1_timerview)
    ProgressBar timerProgress;
    @BindView(R.id.progressbar_timerview)
    ProgressBar timerProgress1;
    @BindView(R.id.percent)
    TextView mPercentText;

    boolean scanStarted = false;

    /**
     * Non-null once a countdown has started. startScan uses it as a guard, so repeated calls do
     * not start a second timer or scan.
     */
    private CountDownTimer countDownTimer;
    private int timeoutMillis;

    /**
     * The bar's max equals the 5000 ms period, so tick values map straight onto it.
     */
    private void resetTimer() {
        timeoutMillis = 5000;
        timerProgress.setMax(timeoutMillis);
    }

    // Restarts itself when finished, so the progress bar keeps cycling
    private void startCountdown() {
        timerProgress1.setVisibility(View.VISIBLE);
        timerProgress.setVisibility(View.VISIBLE);
        // A 1 ms interval asks for ticks as often as possible, and each tick sets the bar to the
        // remaining milliseconds, so it drains from full. onFinish builds a new timer and
        // reassigns countDownTimer, so onDestroy cancels the latest one.
        countDownTimer = new CountDownTimer(timeoutMillis,1) {
            @Override
            public void onFinish() {
                startCountdown();
            }
            @Override
            public void onTick(long millisUntilFinished) {
                timerProgress.setProgress((int) millisUntilFinished);
            }
        }.start();
    }

    @Override
    public void onScanProgress(final int percent, final Drawable drawable) {
        // Progress may arrive off the UI thread, so view updates are posted to it; getActivity()
        // must be non-null when this runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPercentText.setText(String.valueOf(percent));
                appImageview.setImageDrawable(drawable);
            }
        });
    }

    private ScanTask scanTask = null;
    private List<AppInfo> appInfos = new ArrayList<>();

    /**
     * EOF_SUCCESS means parsing finished: reload the stored list and scan it. SUCCESS means the
     * scan finished: open the results. A failed reload is only logged, and no scan starts.
     */
    public void onLoadResult(ScanThread.ScanStatus result) {
        switch (result) {
            case EOF_SUCCESS:
                try {
                    appInfos = (List<AppInfo>) AppHelper.loadObject(getActivity(), Constants.PrefKey.APPSINFO.name());
                    startScan();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case SUCCESS:
                openResults();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResult(Object result) {
        onLoadResult((ScanThread.ScanStatus) result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getActivity(), getClass()));
        try {
            // If loading fails, appInfos keeps its empty list, and loadOrScan then takes the
            // parsing path.
            appInfos = (List<AppInfo>) AppHelper.loadObject(getActivity(), Constants.PrefKey.APPSINFO.name());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.activity_privacy_scanner, container, false);
        ButterKnife.bind(this, fragmentView);
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(countDownTimer!=null){
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Only a task still RUNNING is cancelled, with interruption allowed.
        if(scanTask!=null && scanTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            scanTask.cancel(true);
            scanTask = null;
        }
    }

    public void loadOrScan() {
        if(appInfos.size()==0) {
            // Inside this branch the second argument is always true.
            new ApkParserTask(getActivity(), appInfos.size()==0, this).execute();
        } else {
            startScan();
        }
    }

    public void startScan() {
        if(countDownTimer==null) {
            // Only the row count is needed, and the cursor is closed right after. Any stored app
            // means results exist, so no new scan is started.
            Cursor apps = UILApplication.getInstance().database.getAppsCursor();
            int appCount = apps.getCount();
            apps.close();
            if (appCount > 0) {
                openResults();
            } else {
                resetTimer();
                startCountdown();
                scanTask = new ScanTask(getActivity(), this, appInfos);
                scanTask.execute();
            }
        }
    }

    void openResults() {
        BaseFragment fragmentForTab = new PrivacyFragment();
        Bundle args = new Bundle();
        // PrivacyFragment divides by this count for its group percentages.
        args.putInt(Constants.ExtraKey.APPS_COUNT.name(), appInfos.size());
        fragmentForTab.setArguments(args);
        ((BaseContainerFragment) getParentFragment()).replaceFragment(fragmentForTab, true);
    }
}
