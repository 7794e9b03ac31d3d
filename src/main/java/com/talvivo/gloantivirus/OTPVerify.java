/*
 * Runs a two-step phone verification screen: the user types a mobile number, and the activity
 * generates a four-digit code, stores it in PreferenceStore, asks a remote SMS endpoint to text
 * it, and switches to a code-entry panel. Digits go into one hidden EditText, whose TextWatcher
 * copies each character into four display boxes. Focusing any box sends focus back to the hidden
 * field, and the delete key trims that field one character at a time. A fourth character, the
 * submit icon or an incoming "otp" local broadcast triggers a comparison with the stored code. A
 * match marks the user verified and moves to the next screen.
 */
package com.talvivo.gloantivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvivo.services.LocalTrackingService;
import android.support.v4.content.LocalBroadcastManager;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.PreferenceStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The activity is its own TextWatcher for the hidden field, its own focus listener for the four
 * display boxes, and its own key listener for all five fields, so every input path goes through
 * the methods below.
 */
public class OTPVerify extends AppCompatActivity implements TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {


    /**
     * Created by the first resend and reused after that. Calling start on the same instance
     * restarts the countdown from the full interval.
     */
    private CountDownTimer resendTimer;
    @BindView(R.id.pin_first_edittext)
    EditText mPinFirstDigitEditText;
    @BindView(R.id.pin_second_edittext)
    EditText mPinSecondDigitEditText;
    @BindView(R.id.pin_third_edittext)
    EditText mPinThirdDigitEditText;
    @BindView(R.id.pin_forth_edittext)
    EditText mPinForthDigitEditText;
    /**
     * Holds the real code string. The four boxes above only show its characters and are rewritten
     * from it in onTextChanged.
     */
    @BindView(R.id.pin_hidden_edittext)
    EditText mPinHiddenEditText;

    /**
     * Accepted as 10 characters not starting with '0', or 11 characters starting with '0'.
     * sendOtpSms strips that leading '0' before building the request.
     */
    @BindView(R.id.inputMobile)
    EditText inputMobile;

    @BindView(R.id.btn_request_sms)
    Button btn_request_sms;

    @BindView(R.id.submit_icon)
    ImageView submit_icon;

    @BindView(R.id.resend_otp)
    TextView resend_otp;

    @BindView(R.id.timer)
    TextView timer;

    @BindView(R.id.otp_layout)
    LinearLayout otp_layout;

    @BindView(R.id.layout_sms)
    LinearLayout layout_sms;


    private RequestQueue requestQueue;

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    /**
     * While the code panel is visible, back returns to the number panel instead of leaving the
     * activity. The keyboard is dismissed from every field so none stays open over the swapped
     * panel.
     */
    @Override
    public void onBackPressed() {

        if (otp_layout.getVisibility() == View.VISIBLE) {
            hideKeyboard(mPinHiddenEditText);
            hideKeyboard(mPinFirstDigitEditText);
            hideKeyboard(mPinSecondDigitEditText);
            hideKeyboard(mPinThirdDigitEditText);
            hideKeyboard(mPinForthDigitEditText);
            otp_layout.setVisibility(View.GONE);
            layout_sms.setVisibility(View.VISIBLE);
            hideKeyboard(inputMobile);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The order matters: ButterKnife.bind can only find the views after the content is set, and
     * setupListeners needs the fields that binding fills.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OtpLayout inflates otp_verify into itself, so this inner view is the content root and
        // its onMeasure runs on every layout pass.
        setContentView(new OtpLayout(this, null));
        ButterKnife.bind(this);
        setupListeners();
        requestQueue = Volley.newRequestQueue(this);
    }

    /**
     * Whichever display box gains focus, focus is moved to the hidden field and the keyboard opens
     * there, so every typed digit lands in one string.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.pin_first_edittext:
                if (hasFocus) {
                    requestFocusEditText(mPinHiddenEditText);
                    showKeyboard(mPinHiddenEditText);
                }
                break;
            case R.id.pin_second_edittext:
                if (hasFocus) {
                    requestFocusEditText(mPinHiddenEditText);
                    showKeyboard(mPinHiddenEditText);
                }
                break;
            case R.id.pin_third_edittext:
                if (hasFocus) {
                    requestFocusEditText(mPinHiddenEditText);
                    showKeyboard(mPinHiddenEditText);
                }
                break;
            case R.id.pin_forth_edittext:
                if (hasFocus) {
                    requestFocusEditText(mPinHiddenEditText);
                    showKeyboard(mPinHiddenEditText);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only a key-down of delete on the hidden field is handled, even though the four boxes also
     * register this listener. Other keys, key-ups and other views return false so normal handling
     * continues.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (view.getId()) {
                case R.id.pin_hidden_edittext:
                    if (keyCode == KeyEvent.KEYCODE_DEL) {


                        // The box cleared matches the current length. With "123", the third box is
                        // emptied and the hidden text then becomes "12".
                        if (mPinHiddenEditText.getText().length() == 4) {
                            mPinForthDigitEditText.setText("");
                        } else if (mPinHiddenEditText.getText().length() == 3) {
                            mPinThirdDigitEditText.setText("");
                        } else if (mPinHiddenEditText.getText().length() == 2) {
                            mPinSecondDigitEditText.setText("");
                        } else if (mPinHiddenEditText.getText().length() == 1) {

                            mPinFirstDigitEditText.setText("");
                        }

                        // Just to remove the last character
                        if (mPinHiddenEditText.length() > 0)
                            mPinHiddenEditText.setText(mPinHiddenEditText.getText().subSequence(0, mPinHiddenEditText.length() - 1));

                        // Returning true consumes the delete, so the EditText does not also remove
                        // a character through its default handling.
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * The receiver is registered here and unregistered in onPause, so a code broadcast while this
     * screen is not in front is never received.
     */
    @Override
    public void onResume() {
        // Register to receive OTP broadcasts.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(otpReceiver, new IntentFilter("otp"));
        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver);
        super.onPause();
    }

    /**
     * Called on every change to the hidden field. The text length decides which box gets the
     * newest character and which later boxes are blanked. For example, "47" sets box two to '7'
     * and clears boxes three and four. Box one keeps the '4' written on the earlier one-character
     * change, so the boxes depend on the text arriving one character at a time.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {


        resetDigitState(mPinFirstDigitEditText);
        resetDigitState(mPinSecondDigitEditText);
        resetDigitState(mPinThirdDigitEditText);
        resetDigitState(mPinForthDigitEditText);

        if (charSequence.length() == 0) {
            onDigitCleared(mPinFirstDigitEditText);
            mPinFirstDigitEditText.setText("");
        } else if (charSequence.length() == 1) {
            onDigitCleared(mPinSecondDigitEditText);
            mPinFirstDigitEditText.setText("" + charSequence.charAt(0));
            mPinSecondDigitEditText.setText("");
            mPinThirdDigitEditText.setText("");
            mPinForthDigitEditText.setText("");

        } else if (charSequence.length() == 2) {
            onDigitCleared(mPinThirdDigitEditText);
            mPinSecondDigitEditText.setText("" + charSequence.charAt(1));
            mPinThirdDigitEditText.setText("");
            mPinForthDigitEditText.setText("");

        } else if (charSequence.length() == 3) {
            onDigitCleared(mPinForthDigitEditText);
            mPinThirdDigitEditText.setText("" + charSequence.charAt(2));
            mPinForthDigitEditText.setText("");

        } else if (charSequence.length() == 4) {
            // Reaching four characters checks the code at once. When the broadcast receiver sets
            // all four characters in one call, this branch runs before the receiver fills boxes
            // one to three.
            mPinForthDigitEditText.setText("" + charSequence.charAt(3));
            hideKeyboard(mPinForthDigitEditText);
            checkEnteredOtp();
        }
    }

    /**
     * Compares the trimmed hidden text with the code sendOtpSms saved, using exact string
     * equality. On a match, it shows a confirmation, records the user as verified, and after 1.5 s
     * opens Tutorial if it has not been read. Otherwise it opens TabsFragment when the EULA is
     * accepted, or PrivacyPolicy if not, then finishes. On a mismatch, after 0.8 s it clears all
     * five fields and reports the failure.
     */
    private void checkEnteredOtp() {

        hideKeyboard(mPinHiddenEditText);

        String enteredOtp = mPinHiddenEditText.getText().toString().trim();
        if (!enteredOtp.isEmpty() && enteredOtp.equals(PreferenceStore.getOtp())) {

            Snackbar.make(submit_icon,
                    "Your mobile number verified successfully", Snackbar.LENGTH_LONG).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!PreferenceStore.isTutorialRead()) {
                        startActivity(new Intent(OTPVerify.this, Tutorial.class));
                    } else {
                        if (PreferenceStore.isEulaAccepted())
                            startActivity(new Intent(OTPVerify.this, TabsFragment.class));
                        else
                            startActivity(new Intent(OTPVerify.this, PrivacyPolicy.class));
                    }
                    finish();
                }
            }, 1500);


            // This runs right away, before the delayed navigation, so the verified flag is saved
            // even if the activity is closed during the 1.5 s wait.
            PreferenceStore.setVerified(true);

        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    mPinForthDigitEditText.setText("");
                    mPinThirdDigitEditText.setText("");
                    mPinSecondDigitEditText.setText("");
                    mPinFirstDigitEditText.setText("");
                    // Clearing the hidden field fires onTextChanged with length 0, which blanks
                    // box one a second time.
                    mPinHiddenEditText.setText("");
                    Snackbar.make(submit_icon, "OTP does not match", Snackbar.LENGTH_LONG).show();

                }
            }, 800);
        }

    }

    private void resetDigitState(EditText editText) {
    }

    // Get the Intent and message extra that includes the broadcast
    private BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("otp")) {
                String otp = intent.getStringExtra("message");


                mPinHiddenEditText.setText(otp);
                mPinFirstDigitEditText.setText("" + otp.charAt(0));
                mPinSecondDigitEditText.setText("" + otp.charAt(1));
                mPinThirdDigitEditText.setText("" + otp.charAt(2));
                mPinForthDigitEditText.setText("" + otp.charAt(3));
            }

        }
    };

    /**
     * Shows the timer label and counts down the resend interval in one-second ticks, then hides
     * the label and re-enables resend. The AsyncTask only posts the work back with runOnUiThread,
     * so the CountDownTimer is built and started on the main thread, where its callbacks change
     * views.
     */
    private void startResendTimer() {

        timer.setVisibility(View.VISIBLE);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resendTimer == null) {
                            resendTimer = new CountDownTimer(resendIntervalMillis, 1000) {

                                @Override
                                public void onTick(long millis) {
                                    // Integer division truncates, so 29 500 ms remaining shows 29.
                                    long seconds = millis / 1000;
                                    timer.setText("Resend otp in:    " + seconds);
                                }

                                @Override
                                public void onFinish() {
                                    timer.setVisibility(View.GONE);
                                    // Undoes the dimmed, disabled state that reSendOTP set before
                                    // sending.
                                    resend_otp.setAlpha(1f);
                                    resend_otp.setEnabled(true);
                                    resendTimer.cancel();
                                }
                            }.start();
                        } else {
                            resendTimer.start();
                        }
                    }
                });
                return null;
            }


            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        };
        task.execute();
    }

    /**
     * Uses the field's window token, so any attached field closes the keyboard for the whole
     * window. A null field is ignored.
     */
    public void hideKeyboard(EditText editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Makes the field focusable in both touch and non-touch modes before requesting focus, so the
     * request is not refused for a field laid out as non-focusable.
     */
    public static void requestFocusEditText(EditText editText) {
        if (editText != null) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
        }
    }


    private void onDigitCleared(EditText editText) {
    }

    /**
     * Must run after binding. The hidden field gets the activity's TextWatcher, and the mobile
     * field gets a watcher that enables or disables the request button on each edit.
     */
    private void setupListeners() {
        mPinHiddenEditText.addTextChangedListener(this);

        inputMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                String inputMsisdn = inputMobile.getText().toString().trim();
                // Only length and first character are checked. "5123456789" (10, no leading 0) and
                // "05123456789" (11, leading 0) enable the button. "0512345678" (10, leading 0)
                // does not.
                if ((inputMsisdn.length() > 0 && inputMsisdn.charAt(0) != '0' && inputMsisdn.length() == 10)
                        || (inputMsisdn.length() > 0 && inputMsisdn.charAt(0) == '0' && inputMsisdn.length() == 11)) {
                    btn_request_sms.setBackgroundColor(getResources().getColor(R.color.btn_back_color));
                    btn_request_sms.setTextColor(getResources().getColor(android.R.color.white));
                    btn_request_sms.setEnabled(true);
                } else {
                    btn_request_sms.setBackgroundColor(getResources().getColor(R.color.btn_disable_color));
                    btn_request_sms.setTextColor(getResources().getColor(R.color.text_disable_color));
                    btn_request_sms.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // Focus listeners go only on the display boxes. The key listener goes on all five fields,
        // though onKey acts only for the hidden one.
        mPinFirstDigitEditText.setOnFocusChangeListener(this);
        mPinSecondDigitEditText.setOnFocusChangeListener(this);
        mPinThirdDigitEditText.setOnFocusChangeListener(this);
        mPinForthDigitEditText.setOnFocusChangeListener(this);

        mPinFirstDigitEditText.setOnKeyListener(this);
        mPinSecondDigitEditText.setOnKeyListener(this);
        mPinThirdDigitEditText.setOnKeyListener(this);
        mPinForthDigitEditText.setOnKeyListener(this);
        mPinHiddenEditText.setOnKeyListener(this);
    }

    public void showKeyboard(EditText editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);

        }
    }

    /**
     * A non-static inner class, so onMeasure can reach the activity's fields. It inflates the
     * screen layout into itself and, on each measure, compares the offered height with its current
     * height.
     */
    public class OtpLayout extends LinearLayout {

        public OtpLayout(Context context, AttributeSet attrs) {
            super(context, attrs);

            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.otp_verify, this);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
            int actualHeight = getHeight();

            Log.d("TAG", "proposed: " + proposedheight + ", actual: " + actualHeight);
            // This runs before super.onMeasure, so getHeight is still the height from the previous
            // layout. When that height is at least the offered height, box one is passed to
            // onDigitCleared or resetDigitState depending on whether the hidden field is empty.
            if (actualHeight >= proposedheight) {
                if (OTPVerify.this.mPinHiddenEditText.length() == 0) {
                    OTPVerify.this.onDigitCleared(OTPVerify.this.mPinFirstDigitEditText);
                } else {
                    OTPVerify.this.resetDigitState(OTPVerify.this.mPinFirstDigitEditText);
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The countdown length used by startResendTimer. 30 000 ms gives thirty one-second ticks.
     */
    private long resendIntervalMillis = 30000;


    /**
     * When offline, it only shows a snackbar and leaves the resend control as it is. Otherwise it
     * dims and disables the control before sending, so taps are ignored until the timer's onFinish
     * restores it. The new send replaces the stored code, so only the latest code matches.
     */
    @OnClick(R.id.resend_otp)
    void reSendOTP() {

        if (!AppHelper.isNetworkConnected(this)) {
            Snackbar.make(submit_icon, getResources().getString(R.string.no_internet_available), Snackbar.LENGTH_LONG).show();
            return;
        }

        resend_otp.setEnabled(false);
        resend_otp.setAlpha(0.5f);
        sendOtpSms();
        startResendTimer();
    }

    /**
     * Normalizes the number, generates a new code and stores it with the number, then builds the
     * message. On first install with network, it starts LocalTrackingService. The request runs on
     * a new thread because Android forbids network calls on the main thread, and results come back
     * as toasts through runOnUiThread.
     */
    public void sendOtpSms() {
        String mobileNumber = inputMobile.getText().toString().trim();
        if (mobileNumber.length() == 11 && mobileNumber.charAt(0) == '0') {
            // An 11-character "05123456789" becomes "5123456789". Ten-character input is used as
            // typed.
            mobileNumber = mobileNumber.substring(1, mobileNumber.length());
        }

        String OTP = generateOtpCode();
        PreferenceStore.setOtp(OTP);
        PreferenceStore.setMobileNumber(mobileNumber);
        String SMS = "Dear User, " + OTP + " " + getResources().getString(R.string.sms_content);

        if (PreferenceStore.isFirstInstall()) {
            if (AppHelper.isNetworkConnected(this)) {
                // The first-install flag is cleared only when the service is actually started, so
                // an offline first send leaves it set for a later attempt.
                PreferenceStore.setFirstInstall(false);
                startService(new Intent(this, LocalTrackingService.class));
            }
        }

        // The number and message go in the query string. Only spaces are replaced with %20; other
        // characters pass into the URL unchanged.
        final String url = Constants.SMS_API_URL + mobileNumber + "&msg=" + SMS.replace(" ", "%20");


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL obj = new URL(url);
                    HttpURLConnection conn;

                    conn = (HttpURLConnection) obj.openConnection();

                    // The POST carries an empty body. Flushing the output stream sends the request
                    // before the response code is read.
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.getOutputStream().flush();


                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(conn.getInputStream()));
                        String inputLine;
                        String reply = "";
                        while ((inputLine = in.readLine()) != null)
                            reply += inputLine;
                        in.close();

                        System.out.println("Response message: " + reply);
                        final String response = reply;

                        OTPVerify.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A trimmed reply of "0" counts as success. Any other body, a
                                // non-200 status or an IOException shows the failure toast.
                                if (response.trim().equals("0"))
                                    Toast.makeText(OTPVerify.this, "OTP sent successfully.", Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(OTPVerify.this, "Failed to send OTP.", Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {
                        OTPVerify.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OTPVerify.this, "Failed to send OTP.", Toast.LENGTH_SHORT).show();
                            }
                        });


                    }
                    conn.disconnect();

                } catch (IOException e) {
                    e.printStackTrace();
                    OTPVerify.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(OTPVerify.this, "Failed to send OTP.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        thread.start();
    }

    /**
     * When online, it clears any earlier entry and switches to the code panel before sending, so
     * the number panel is hidden even if the SMS request later fails.
     */
    @OnClick(R.id.btn_request_sms)
    void sendOTP() {

        if (!AppHelper.isNetworkConnected(this)) {
            Snackbar.make(submit_icon, getResources().getString(R.string.no_internet_available), Snackbar.LENGTH_LONG).show();
            return;
        }

        mPinHiddenEditText.setText("");
        mPinFirstDigitEditText.setText("");
        mPinSecondDigitEditText.setText("");
        mPinThirdDigitEditText.setText("");
        mPinForthDigitEditText.setText("");
        hideKeyboard(mPinHiddenEditText);

        layout_sms.setVisibility(View.GONE);
        otp_layout.setVisibility(View.VISIBLE);
        hideKeyboard(mPinHiddenEditText);
        hideKeyboard(mPinFirstDigitEditText);
        hideKeyboard(mPinSecondDigitEditText);
        hideKeyboard(mPinThirdDigitEditText);
        hideKeyboard(mPinForthDigitEditText);
        sendOtpSms();
    }

    /**
     * Shuffles the digits 0 to 9 with SecureRandom and takes the first four. The code therefore
     * always has four distinct digits, giving 10×9×8×7 = 5040 possible codes, and it may start
     * with 0. For example, a shuffle beginning 7,0,3,9 gives "7039".
     */
    public String generateOtpCode() {
        List<Integer> list = new ArrayList<>();

        for (int i = 0; i < 10; i++)
            list.add(i);

        Collections.shuffle(list, new SecureRandom());
        String otpString = "";
        for (int i = 0; i < 4; i++)
            otpString += list.get(i).toString();
        return otpString;
    }

    /**
     * Needs exactly four trimmed characters, or it prompts for the OTP. Because the fourth typed
     * character already runs checkEnteredOtp, a tap here repeats that check.
     */
    @OnClick(R.id.submit_icon)
    void verifyOTP() {

        if (mPinHiddenEditText.getText().toString().trim().length() != 4)
            Snackbar.make(submit_icon, "Please enter OTP", Snackbar.LENGTH_LONG).show();
        else
            checkEnteredOtp();
    }

}
