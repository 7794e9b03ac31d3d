package com.talvivo.receiver;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.ListView;

import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.PreferenceStore;
import com.systweak.androidantimalware.ScanReport;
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

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SMS link scanning: SMS_RECEIVED broadcasts with real SMS-DELIVER PDUs reach SMSReceiver, which
 * opens RTPMsg for messages carrying a URL from the malicious-URL table.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsLinkTest {

    private static final String BAD_URL = "http://bad.example.com/win";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        row.put("url", BAD_URL);
        UILApplication.getInstance().database.getWritableDatabase().insert("malicious_urls", null, row);
        PreferenceStore.setRealProtection(true);
        app.deleteFile(Constants.PrefKey.MSGINFO.name());
    }

    @Test
    public void listedUrlOpensAlertNewestFirstAndIgnoreOpensMessaging() throws Exception {
        receive("5551234567", "You won, claim at " + BAD_URL + " today");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RTPMsg.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isMessage", false));

        ActivityController<RTPMsg> controller = Robolectric.buildActivity(RTPMsg.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UILApplication.getInstance().isRtpAlertVisible());
        ListView list = UILApplication.getInstance().rtpAlert.getView().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        // A second one a minute later, while the alert shows: the list is refreshed, newest first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        receive("5559876543", "Last chance " + BAD_URL + " now");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("5559876543", ((ScanReport) list.getAdapter().getItem(0)).label);
        assertEquals("5551234567", ((ScanReport) list.getAdapter().getItem(1)).label);

        UILApplication.getInstance().rtpAlert.getView().findViewById(R.id.ignore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        Intent messaging = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.mms", messaging.getComponent().getPackageName());
        assertFalse(app.getFileStreamPath(Constants.PrefKey.MSGINFO.name()).exists());
    }

    @Test
    public void acceptClosesAndOtherMessagesDoNothing() throws Exception {
        receive("5551234567", "Hi, see http://good.example.com/page later");
        receive("5551234567", "No link in this one");
        PreferenceStore.setRealProtection(false);
        receive("5551234567", "Off: " + BAD_URL + " here");
        assertNull(shadowOf(app).getNextStartedActivity());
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
        assertNull(UILApplication.getInstance().rtpAlert);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void receive(String from, String text) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{deliverPdu(from, text)});
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040): no SMSC, national sender, GSM 7-bit text. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        out.write(from.length());
        out.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2)
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        out.write(0x00);
        out.write(0x00);
        out.write(new byte[]{0x52, 0x10, 0x01, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        out.write(text.length());
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7, c = text.charAt(i) & 0x7f;
            packed[bit / 8] |= (byte) (c << (bit % 8));
            if (bit % 8 > 1)
                packed[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
        }
        out.write(packed, 0, packed.length);
        return out.toByteArray();
    }
}
