/*
 * Consent screen with tappable EULA and privacy-policy texts that open their URLs in an external
 * viewer. The Next button stores EULA acceptance, then goes to OTP verification if the user is not
 * yet verified, or to the main tabs otherwise. It then finishes, so Back does not return to this
 * screen.
 */
package com.talvivo.gloantivirus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.DeviceUtils;
import com.systweak.androidantimalware.PreferenceStore;

public class PrivacyPolicy extends AppCompatActivity
        implements View.OnClickListener {

    TextView eulaText, privacyText;
    Button nextButton;

    /**
     * Sends a plain VIEW intent for the URL. startActivity throws ActivityNotFoundException if no
     * installed app handles it.
     */
    public static final void openUrl(Context context, String url) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (eulaText == v) {
            openUrl(PrivacyPolicy.this, Constants.EULA_URL);
        } else if (privacyText == v) {
            openUrl(PrivacyPolicy.this, Constants.PRIVACY_POLICY_URL);
        } else if (nextButton == v) {
            // Acceptance is stored before navigating, so the flag is already set when the next
            // screen starts.
            PreferenceStore.setEulaAccepted(true);
            if(!PreferenceStore.isVerified())
                startActivity(new Intent(this, OTPVerify.class));
            else
                startActivity(new Intent(this, TabsFragment.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);

        // setStatusBarColor exists only from Lollipop (API 21), hence the version check.
        if(DeviceUtils.isLollipopOrLater()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.background));
        }

        eulaText = (TextView) findViewById(R.id.eula_txt);
        privacyText = (TextView) findViewById(R.id.privacy_txt);
        nextButton = (Button) findViewById(R.id.next);

        eulaText.setOnClickListener(this);
        privacyText.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }
}
