package com.talvivo.gloantivirus;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.systweak.androidantimalware.BindingClickListener;
import com.systweak.androidantimalware.ViewUtils;

public class OTPVerify_ViewBinding implements Unbinder {
    private OTPVerify target;
    private View requestSmsView;
    private View resendOtpView;
    private View submitIconView;

    public OTPVerify_ViewBinding(final OTPVerify target, View view) {
        this.target = target;
        target.mPinFirstDigitEditText = ViewUtils.findRequiredViewAsType(view, R.id.pin_first_edittext, "field 'mPinFirstDigitEditText'", EditText.class);
        target.mPinSecondDigitEditText = ViewUtils.findRequiredViewAsType(view, R.id.pin_second_edittext, "field 'mPinSecondDigitEditText'", EditText.class);
        target.mPinThirdDigitEditText = ViewUtils.findRequiredViewAsType(view, R.id.pin_third_edittext, "field 'mPinThirdDigitEditText'", EditText.class);
        target.mPinForthDigitEditText = ViewUtils.findRequiredViewAsType(view, R.id.pin_forth_edittext, "field 'mPinForthDigitEditText'", EditText.class);
        target.mPinHiddenEditText = ViewUtils.findRequiredViewAsType(view, R.id.pin_hidden_edittext, "field 'mPinHiddenEditText'", EditText.class);
        target.inputMobile = ViewUtils.findRequiredViewAsType(view, R.id.inputMobile, "field 'inputMobile'", EditText.class);
        View view2 = ViewUtils.findRequiredView(view, R.id.btn_request_sms, "field 'btn_request_sms' and method 'sendOTP'");
        target.btn_request_sms = ViewUtils.castView(view2, R.id.btn_request_sms, "field 'btn_request_sms'", Button.class);
        this.requestSmsView = view2;
        this.requestSmsView.setOnClickListener(new BindingClickListener() {
            @Override
            public void doClick(View view) {
                target.sendOTP();
            }
        });
        view2 = ViewUtils.findRequiredView(view, R.id.resend_otp, "field 'resend_otp' and method 'reSendOTP'");
        target.resend_otp = ViewUtils.castView(view2, R.id.resend_otp, "field 'resend_otp'", TextView.class);
        this.resendOtpView = view2;
        this.resendOtpView.setOnClickListener(new BindingClickListener() {
            @Override
            public void doClick(View view) {
                target.reSendOTP();
            }
        });
        target.timer = ViewUtils.findRequiredViewAsType(view, R.id.timer, "field 'timer'", TextView.class);
        target.otp_layout = ViewUtils.findRequiredViewAsType(view, R.id.otp_layout, "field 'otp_layout'", LinearLayout.class);
        target.layout_sms = ViewUtils.findRequiredViewAsType(view, R.id.layout_sms, "field 'layout_sms'", LinearLayout.class);
        View view3 = ViewUtils.findRequiredView(view, R.id.submit_icon, "field 'submit_icon' and method 'verifyOTP'");
        target.submit_icon = ViewUtils.castView(view3, R.id.submit_icon, "field 'submit_icon'", ImageView.class);
        this.submitIconView = view3;
        this.submitIconView.setOnClickListener(new BindingClickListener() {
            @Override
            public void doClick(View view) {
                target.verifyOTP();
            }
        });
    }
}
