/*
 * The tests broadcast SMS intents built by TestSupport.smsIntent and then check three things: the
 * activity the app starts, the alert held in UILApplication.rtpAlert, and the MSGINFO file. setUp
 * puts BAD_URL into the app database, switches real protection on and deletes MSGINFO, so every
 * assertion about that file sees only what the test's own messages left. Each receive call runs
 * the main looper before returning, so the receiver has acted by the time the next line asserts.
 * The first test follows an alert through a second message and the ignore button. The second test
 * checks the messages that must start nothing, and then the accept button.
 */
package com.talvivo.receiver;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.PreferenceStore;
import com.systweak.androidantimalware.ScanReport;
import com.talvivo.TestSupport;
import com.talvivo.UIHelper.RTPMsg;
import com.talvivo.gloantivirus.R;
import com.talvivo.gloantivirus.UILApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SMS link scanning: SMS_RECEIVED broadcasts with SMS-DELIVER PDUs reach SMSReceiver, which
 * opens RTPMsg for messages carrying a URL from the malicious-URL table.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsLinkTest {

    /**
     * The messages put this address in the middle of other text, so the tests expect the match to
     * be found inside the body, not only when the body is the whole address.
     */
    private static final String BAD_URL = "http://bad.example.com/win";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        row.put("url", BAD_URL);
        // Without this row no message counts as malicious, and both tests would see no started
        // activity at all.
        UILApplication.getInstance().database.getWritableDatabase().insert("malicious_urls", null, row);
        PreferenceStore.setRealProtection(true);
        app.deleteFile(Constants.PrefKey.MSGINFO.name());
    }

    @Test
    public void listedUrlOpensAlertNewestFirstAndIgnoreOpensMessaging() throws Exception {
        receive("5551234567", "You won, claim at " + BAD_URL + " today");
        // getNextStartedActivity removes the intent it returns, so a later null means nothing else
        // has been started since.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RTPMsg.class.getName(), started.getComponent().getClassName());
        // The extra is read with a default of false, so this assertion fails both when the extra
        // is missing and when it is set to false.
        assertTrue(started.getBooleanExtra("isMessage", false));

        ActivityController<RTPMsg> controller = Robolectric.buildActivity(RTPMsg.class, started).setup();
        // Runs the tasks that setup posted to the main looper, so the alert is in place before its
        // visibility and list are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UILApplication.getInstance().isRtpAlertVisible());
        ListView list = UILApplication.getInstance().rtpAlert.getView().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        // A second one a minute later, in two parts with the link in the second, while the alert
        // shows: the list is refreshed, newest first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        receive("5559876543", "Last chance ", BAD_URL + " now");
        // With the alert already showing, no second RTPMsg is started; the same list adapter grows
        // from 1 to 2 instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, list.getAdapter().getCount());
        // label holds the sender number; index 0 is the message received a minute later, which is
        // what "newest first" means here.
        assertEquals("5559876543", ((ScanReport) list.getAdapter().getItem(0)).label);
        assertEquals("5551234567", ((ScanReport) list.getAdapter().getItem(1)).label);
        // An extra RTPMsg opened meanwhile only refreshes the alert and leaves it showing.
        Robolectric.buildActivity(RTPMsg.class, started).setup().destroy();
        assertTrue(UILApplication.getInstance().isRtpAlertVisible());

        UILApplication.getInstance().rtpAlert.getView().findViewById(R.id.ignore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first RTPMsg, still held by controller, must be finishing after ignore.
        assertTrue(controller.get().isFinishing());
        Intent messaging = shadowOf(app).getNextStartedActivity();
        // Ignore hands the user on to the messaging app, expected by its package name.
        assertEquals("com.android.mms", messaging.getComponent().getPackageName());
        // After ignore, the stored message info is expected to be gone.
        assertFalse(app.getFileStreamPath(Constants.PrefKey.MSGINFO.name()).exists());
    }

    @Test
    public void acceptClosesAndOtherMessagesDoNothing() throws Exception {
        receive("5551234567", "Hi, see http://good.example.com/page later");
        receive("5551234567", "No link in this one");
        PreferenceStore.setRealProtection(false);
        receive("5551234567", "Off: " + BAD_URL + " here");
        // One null check covers all three messages above: if any of them had started an activity,
        // this call would return its intent.
        assertNull(shadowOf(app).getNextStartedActivity());
        // None of the three messages may leave message info behind, not even the listed address
        // received with protection off.
        assertFalse(app.getFileStreamPath(Constants.PrefKey.MSGINFO.name()).exists());

        PreferenceStore.setRealProtection(true);
        receive("5551234567", "On: " + BAD_URL + " here");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        RTPMsg msg = Robolectric.buildActivity(RTPMsg.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        UILApplication.getInstance().rtpAlert.getView().findViewById(R.id.accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(msg.isFinishing());
        // Accept clears the application's alert reference; the ignore path in the first test is
        // not checked for this.
        assertNull(UILApplication.getInstance().rtpAlert);
        // Unlike ignore, accept starts no other activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Every message goes through a real broadcast. The main looper is then idled so that the
     * receiver, and anything it posts, has run before the caller asserts.
     */
    private void receive(String from, String... parts) {
        app.sendBroadcast(TestSupport.smsIntent(from, parts));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
