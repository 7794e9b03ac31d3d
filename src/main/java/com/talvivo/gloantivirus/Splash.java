/*
 * Shows the launch screen and holds it until storage and SMS read permissions are granted.
 * onCreate builds a retry dialog and the parsing task, then requests the three permissions under
 * code 145; once they are held, either at once, in onRequestPermissionsResult or on return from
 * the app's system settings in onResume, animateLogo slides the icon. When that animation ends the
 * texts fade in and the parsing task starts. The flags awaitingSettingsReturn and initialized
 * steer onResume between restarting the animation after a settings visit and showing the retry
 * dialog, and lifecycle work is wrapped so failures are logged, not thrown.
 */
package com.talvivo.gloantivirus;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.ActivityCompat;
import com.systweak.androidantimalware.ApkParserTask;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.CrashHandler;
import com.systweak.androidantimalware.DeviceUtils;
import com.systweak.androidantimalware.PreferenceStore;
import com.systweak.androidantimalware.Removable;

public class Splash extends AppCompatActivity implements Removable {

    TextView splashText, poweredText;
    ApkParserTask apkParserTask;
    private Animation fadeInAnimation;
    ImageView splashIcon;
    ImageView systweakLogo;
    AlertDialog permissionDialog;
    boolean permissionGranted = false;
    /**
     * Set when the app's settings page was opened because the system will no longer show the
     * request; onResume then starts the animation once all three are granted.
     */
    boolean awaitingSettingsReturn = false;
    /**
     * True only from the end of onCreate until the first onResume, so that resume does not show
     * the retry dialog over the system request.
     */
    boolean initialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, this.getClass()));

            // The status bar is colored only on Lollipop and later, where setStatusBarColor
            // exists.
            if (DeviceUtils.isLollipopOrLater()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(getResources().getColor(R.color.background));
            }

            // Built before any permission result can arrive, since onResume and the retry flow use
            // it.
            buildPermissionDialog();
            apkParserTask = new ApkParserTask(this);


            setContentView(R.layout.activity_splash);
            splashText = (TextView) findViewById(R.id.splash_text);
            splashIcon = (ImageView) findViewById(R.id.splash_icon);
            systweakLogo = (ImageView) findViewById(R.id.systweak);
            poweredText = (TextView) findViewById(R.id.powered);
            // A true result means all three are already held, so the animation starts at once;
            // otherwise the outcome arrives in onRequestPermissionsResult.
            if (UILApplication.getInstance().checkAndRequestPermissions(this, 145, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_SMS))
                animateLogo();

            initialized = true;
        }catch (Exception e){
            e.printStackTrace();
            AppHelper.writeLog("Splash: onCreate catch block " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running parse is cancelled with interruption when the screen is destroyed.
        if(apkParserTask != null && apkParserTask.getStatus() == AsyncTask.Status.RUNNING)
            apkParserTask.cancel(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            switch (requestCode) {
                case 145: {
                    if(UILApplication.getInstance().allGranted(grantResults)) {
                        animateLogo();
                    } else {
                        // If any permission can still be asked for, the user is only told it was
                        // denied; the retry dialog appears on a later resume.
                        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)) {
                            permissionGranted = false;
                            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                        } else{
                            // No rationale for any of the three means the request won't show
                            // again, so the app details page opens and onResume checks again on
                            // return.
                            awaitingSettingsReturn = true;
                            Intent myAppSettings = new Intent();
                            myAppSettings.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                            myAppSettings.setData(Uri.parse("package:" + getPackageName()));
                            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(myAppSettings);
                        }
                    }
                    break;
                }
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
            AppHelper.writeLog("Splash: onRequestPermissionsResult catch block " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Returning from settings with all three granted starts the animation after 500 ms and
            // closes the retry dialog.
            if (awaitingSettingsReturn && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateLogo();
                    }
                }, 500);
                if (permissionDialog != null && permissionDialog.isShowing())
                    permissionDialog.dismiss();

                awaitingSettingsReturn = false;
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                // Reached when any of the three is still denied.
                if (permissionDialog != null && !permissionDialog.isShowing() && !initialized)
                    permissionDialog.show();

                // Trace: after onCreate initialized is true, so the first resume with a permission
                // missing shows nothing and clears it; a later resume with one still missing shows
                // the dialog.
                initialized = false;
            }
        }
        catch (Exception e){
            e.printStackTrace();
            AppHelper.writeLog("Splash: onResume catch block " + e.getMessage());
        }
    }

    private AnimatorListenerAdapter animationEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            AppHelper.writeLog("Splash: onAnimationEnd catch block ");
            // All three views share one one-second fade-in.
            fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
            fadeInAnimation.setDuration(1000);

            splashText.setAnimation(fadeInAnimation);
            splashText.setVisibility(View.VISIBLE);

            poweredText.setAnimation(fadeInAnimation);
            poweredText.setVisibility(View.VISIBLE);

            systweakLogo.setAnimation(fadeInAnimation);
            systweakLogo.setVisibility(View.VISIBLE);

            // Parsing starts only after the logo animation ends.
            startApkParsing();
        }
    };

    @Override
    public void remove() {
        // The EULA is recorded as accepted and the animation started only when all three
        // permissions are already held; otherwise the request result follows the usual path.
        if (UILApplication.getInstance().checkAndRequestPermissions(this, 145, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_SMS)) {
            PreferenceStore.setEulaAccepted(true);
            animateLogo();
        }
    }

    void animateLogo() {
        // The icon moves down by the anim integer resource's value; animationEndListener then
        // continues the splash flow.
        float translationY = UILApplication.getInstance().getDimensionValue(R.integer.anim);
        splashIcon.animate()
                .translationY(translationY)
                .setDuration(1000)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(animationEndListener);
    }

    void startApkParsing() {
        AppHelper.writeLog("Apk parser: now executing ");
        // An AsyncTask can be executed only once, so this may run at most once per Splash
        // instance.
        apkParserTask.execute();
    }

    public void buildPermissionDialog(){
        AlertDialog.Builder builder;
        // Lollipop and later use the platform Material alert theme; older versions use the app's
        // own dialog style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this, R.style.yourDialog);
        }
        builder.setTitle(getString(R.string.security_risk));
        builder.setMessage(getString(R.string.permission_denied_hint));
        builder.setIcon(R.mipmap.ic_launcher);
        // Back and outside taps can't dismiss the dialog; Retry closes it and requests the three
        // permissions again.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                UILApplication.getInstance().checkAndRequestPermissions(Splash.this, 145, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_SMS);
            }
        });
        permissionDialog = builder.create();
    }
}
