/*
 * Connects OTPVerify's annotated fields and click methods to views found under a source view.
 * Every lookup is required, so a missing id or a view of the wrong type fails during construction,
 * with the quoted field description in the error. The binding keeps the three clickable views so
 * unbind can remove their listeners. unbind works only once: it clears every field and listener
 * and throws if called again.
 */
package com.talvivo.gloantivirus;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class OTPVerify_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind. A null value marks the bindings as already released.
     */
    private OTPVerify target;
    /**
     * Kept, along with the two fields below, only so unbind can detach the click listener it set.
     */
    private View requestSmsView;
    private View resendOtpView;
    private View submitIconView;

    /**
     * A view that has both a field and a click method is found once with findRequiredView and then
     * cast. That single view fills the field and also receives the listener.
     */
    public OTPVerify_ViewBinding(final OTPVerify target, View source) {
        this.target = target;
        View view;
        target.mPinFirstDigitEditText = Utils.findRequiredViewAsType(source, R.id.pin_first_edittext, "field 'mPinFirstDigitEditText'", EditText.class);
        target.mPinSecondDigitEditText = Utils.findRequiredViewAsType(source, R.id.pin_second_edittext, "field 'mPinSecondDigitEditText'", EditText.class);
        target.mPinThirdDigitEditText = Utils.findRequiredViewAsType(source, R.id.pin_third_edittext, "field 'mPinThirdDigitEditText'", EditText.class);
        target.mPinForthDigitEditText = Utils.findRequiredViewAsType(source, R.id.pin_forth_edittext, "field 'mPinForthDigitEditText'", EditText.class);
        target.mPinHiddenEditText = Utils.findRequiredViewAsType(source, R.id.pin_hidden_edittext, "field 'mPinHiddenEditText'", EditText.class);
        target.inputMobile = Utils.findRequiredViewAsType(source, R.id.inputMobile, "field 'inputMobile'", EditText.class);
        view = Utils.findRequiredView(source, R.id.btn_request_sms, "field 'btn_request_sms' and method 'sendOTP'");
        target.btn_request_sms = Utils.castView(view, R.id.btn_request_sms, "field 'btn_request_sms'", Button.class);
        this.requestSmsView = view;
        // Butter Knife's DebouncingOnClickListener suppresses rapid repeat clicks, so a double tap
        // does not call sendOTP twice.
        this.requestSmsView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.sendOTP();
            }
        });
        view = Utils.findRequiredView(source, R.id.resend_otp, "field 'resend_otp' and method 'reSendOTP'");
        target.resend_otp = Utils.castView(view, R.id.resend_otp, "field 'resend_otp'", TextView.class);
        this.resendOtpView = view;
        this.resendOtpView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.reSendOTP();
            }
        });
        target.timer = Utils.findRequiredViewAsType(source, R.id.timer, "field 'timer'", TextView.class);
        target.otp_layout = Utils.findRequiredViewAsType(source, R.id.otp_layout, "field 'otp_layout'", LinearLayout.class);
        target.layout_sms = Utils.findRequiredViewAsType(source, R.id.layout_sms, "field 'layout_sms'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.submit_icon, "field 'submit_icon' and method 'verifyOTP'");
        target.submit_icon = Utils.castView(view, R.id.submit_icon, "field 'submit_icon'", ImageView.class);
        this.submitIconView = view;
        this.submitIconView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.verifyOTP();
            }
        });
    }

    @Override
    public void unbind() {
        OTPVerify target = this.target;
        // A second unbind call throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mPinFirstDigitEditText = null;
        target.mPinSecondDigitEditText = null;
        target.mPinThirdDigitEditText = null;
        target.mPinForthDigitEditText = null;
        target.mPinHiddenEditText = null;
        target.inputMobile = null;
        target.btn_request_sms = null;
        target.resend_otp = null;
        target.timer = null;
        target.otp_layout = null;
        target.layout_sms = null;
        target.submit_icon = null;

        // Removing the listeners drops the anonymous listeners' references to the activity along
        // with the views.
        requestSmsView.setOnClickListener(null);
        requestSmsView = null;
        resendOtpView.setOnClickListener(null);
        resendOtpView = null;
        submitIconView.setOnClickListener(null);
        submitIconView = null;
    }
}
