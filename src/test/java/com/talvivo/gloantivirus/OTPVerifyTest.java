/*
 * Tests the OTPVerify phone-verification screen against an HttpServer that TestSupport starts on a
 * temporary folder; messages sent and numbers registered are read back through StandInServer's
 * static accessors. Every test clears the default shared preferences, builds a fresh screen and
 * stops the server afterwards, then drives the screen through its public fields: the mobile input,
 * the request button, the hidden pin field and its four digit boxes, resend and the timer.
 * Asynchronous work is awaited with TestSupport.idleUntil, and feedback is checked as a toast or
 * by searching the view tree for a snackbar's text.
 */
package com.talvivo.gloantivirus;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.systweak.androidantimalware.PreferenceStore;
import com.talvivo.TestSupport;
import com.talvivo.services.LocalTrackingService;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone verification (OTPVerify) against the stand-in SMS gateway. */
@RunWith(RobolectricTestRunner.class)
public class OTPVerifyTest {

    /**
     * JUnit deletes the folder after each test, so files the server writes never carry over from
     * one test to the next.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Application app;
    private HttpServer server;
    private OTPVerify screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the screen built below starts with no stored OTP, number
        // or flags; noNetworkShowsTheSnackbar relies on this for isFirstInstall to still be true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        TestSupport.allowTap();
        // The server is started before the screen is built, so requests made from the screen find
        // it running.
        server = TestSupport.startServer(dir.getRoot());
        screen = Robolectric.buildActivity(OTPVerify.class).setup().get();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** The job: number in, code by SMS from the gateway's sender, verified, on to the next screen. */
    @Test
    public void smsFromGatewayVerifiesTheNumberAndMovesOn() throws Exception {
        // Both flags are set before the flow; the test then expects TabsFragment to be the screen
        // started once verification succeeds.
        PreferenceStore.setTutorialRead(true);
        PreferenceStore.setEulaAccepted(true);
        screen.inputMobile.setText("5551234567");
        // Ten digits is an accepted number, so the request button is enabled.
        assertTrue(screen.btn_request_sms.isEnabled());
        screen.btn_request_sms.performClick();

        // The assertion fails if the success toast has not appeared by the time idleUntil gives
        // up.
        assertTrue(TestSupport.idleUntil(() -> "OTP sent successfully.".equals(ShadowToast.getTextOfLatestToast())));
        List<StandInServer.Sms> sent = StandInServer.sentMessages();
        assertEquals(1, sent.size());
        assertEquals("5551234567", sent.get(0).number);
        // The SMS text starts with "Dear User, " followed by the OTP held in PreferenceStore,
        // which ties the sent code to the one saved locally.
        assertTrue(sent.get(0).text.startsWith("Dear User, " + PreferenceStore.getOtp() + " "));

        // The first send starts the registration service, which reaches the server.
        Intent service = shadowOf(app).getNextStartedService();
        // The first successful send starts LocalTrackingService; getNextStartedService removes
        // that intent from the recorded list.
        assertEquals(LocalTrackingService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records a started service, so the test creates it and runs startCommand
        // itself with the captured intent, flags 0 and start id 1.
        Robolectric.buildService(LocalTrackingService.class, service).create().startCommand(0, 1);
        assertTrue(TestSupport.idleUntil(() -> StandInServer.registrations().contains("5551234567")));

        // An incoming SMS carrying the sent text is broadcast from another number; the screen
        // takes the code from it and fills the four digit boxes.
        app.sendBroadcast(TestSupport.smsIntent("5550100000", sent.get(0).text));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(PreferenceStore.getOtp(), digits());
        assertTrue(PreferenceStore.isVerified());
        // The screen finishes after a successful check, so the test waits until isFinishing
        // becomes true.
        assertTrue(TestSupport.idleUntil(() -> screen.isFinishing()));
        assertEquals(TabsFragment.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Send is enabled for 10 digits, or 11 starting with 0 (sent without the 0); others stay disabled. */
    @Test
    public void sendButtonFollowsTheNumberRule() throws Exception {
        // Accepted are 10 digits, or 11 starting with 0; refused are 9 digits, 11 digits without a
        // leading 0, a 0 followed by 9 digits, and empty input.
        String[] accepted = {"5551234567", "05551234567"};
        String[] refused = {"555123456", "55512345678", "0555123456", ""};
        for (String number : refused) {
            screen.inputMobile.setText(number);
            assertFalse(number, screen.btn_request_sms.isEnabled());
        }
        for (String number : accepted) {
            screen.inputMobile.setText(number);
            assertTrue(number, screen.btn_request_sms.isEnabled());
        }
        // The field still holds the last accepted value, "05551234567", so the click shows the
        // leading 0 dropped both in the gateway request and in the stored number.
        screen.btn_request_sms.performClick();
        assertTrue(TestSupport.idleUntil(() -> "OTP sent successfully.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, StandInServer.sentMessages().size());
        assertEquals("5551234567", StandInServer.sentMessages().get(0).number);
        assertEquals("5551234567", PreferenceStore.getMobileNumber());
    }

    /** An empty code asks for it; a wrong one clears the boxes and leaves the number unverified. */
    @Test
    public void emptyAndWrongCodes() throws Exception {
        // The stored OTP is set to 1234, so the 4321 typed later cannot match.
        PreferenceStore.setOtp("1234");
        // Submitting with all four boxes empty only produces the "Please enter OTP" snackbar.
        screen.submit_icon.performClick();
        assertTrue(TestSupport.idleUntil(() -> snackbarShows("Please enter OTP")));

        // Appending one character at a time to the hidden field fills the visible boxes in turn;
        // the fourth digit triggers the check without pressing submit.
        for (char c : "4321".toCharArray())
            screen.mPinHiddenEditText.append("" + c);
        assertEquals("4321", digits());
        assertTrue(TestSupport.idleUntil(() -> snackbarShows("OTP does not match")));
        // After a mismatch both the visible boxes and the hidden field are emptied, ready for a
        // new code.
        assertEquals("", digits());
        assertEquals("", screen.mPinHiddenEditText.getText().toString());
        assertFalse(PreferenceStore.isVerified());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Without a network, Send and Resend only show the snackbar. */
    @Test
    public void noNetworkShowsTheSnackbar() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // A null active network makes the connectivity check fail for every send attempt in this
        // test.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.inputMobile.setText("5551234567");
        screen.btn_request_sms.performClick();
        assertTrue(TestSupport.idleUntil(() -> snackbarShows(screen.getString(R.string.no_internet_available))));
        assertEquals(View.VISIBLE, screen.layout_sms.getVisibility());
        screen.resend_otp.performClick();
        // One second of simulated time gives any posted work a chance to run before the test
        // checks that nothing was sent.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(StandInServer.sentMessages().isEmpty());
        // The first-install flag is still true because setUp cleared preferences and no send
        // succeeded.
        assertTrue(PreferenceStore.isFirstInstall());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Resend sends a new code, then waits for its 30 s timer; only the first send starts the service. */
    @Test
    public void resendWaitsForItsTimer() throws Exception {
        screen.inputMobile.setText("5551234567");
        screen.btn_request_sms.performClick();
        assertTrue(TestSupport.idleUntil(() -> StandInServer.sentMessages().size() == 1));
        // The first successful send starts the service; the resend below must not start a second
        // one.
        assertNotNull(shadowOf(app).getNextStartedService());

        screen.resend_otp.performClick();
        // Both conditions are awaited together: the second message has reached the server and the
        // countdown text has begun.
        assertTrue(TestSupport.idleUntil(() -> StandInServer.sentMessages().size() == 2
                && screen.timer.getText().toString().startsWith("Resend otp in:")));
        assertFalse(screen.resend_otp.isEnabled());
        assertEquals(View.VISIBLE, screen.timer.getVisibility());
        // The second message carries the OTP now stored in PreferenceStore, which shows the resend
        // replaced the stored code.
        assertTrue(StandInServer.sentMessages().get(1).text.contains(PreferenceStore.getOtp()));
        assertNull(shadowOf(app).getNextStartedService());

        // 31 s of simulated time passes the 30 s countdown with a second to spare, after which
        // resend is enabled again and the timer is hidden.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(screen.resend_otp.isEnabled());
        assertEquals(View.GONE, screen.timer.getVisibility());
    }

    private String digits() {
        // The leading "" turns the four CharSequences into one String; empty boxes give "".
        return "" + screen.mPinFirstDigitEditText.getText() + screen.mPinSecondDigitEditText.getText()
                + screen.mPinThirdDigitEditText.getText() + screen.mPinForthDigitEditText.getText();
    }

    private boolean snackbarShows(String text) {
        return findText(screen.getWindow().getDecorView(), text);
    }

    private static boolean findText(View view, String text) {
        // Depth-first search of the window's views; EditTexts are skipped so text typed into an
        // input field never counts as a snackbar message.
        if (view instanceof TextView && !(view instanceof EditText) && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (findText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
