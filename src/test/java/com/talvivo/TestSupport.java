/*
 * Helpers the Robolectric tests share. makeApk writes a zip whose manifest holds Base64 SHA-1
 * digests from sha1Base64, and startServer serves a folder on the port of Constants.SERVER.
 * allowTap resets the static tap guards between clicks, and idleUntil drives the main looper while
 * letting real threads run. smsIntent builds an SMS_RECEIVED broadcast. All members are static,
 * and the class cannot be instantiated.
 */
package com.talvivo;

import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.Constants;

import butterknife.internal.DebouncingOnClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: APK-like files, the stand-in server on the app's default address, an
 * incoming SMS, and a wait that lets the main looper and the app's background work run.
 */
public final class TestSupport {

    /** The port of the app's server address (Constants.SERVER). */
    public static final int PORT = java.net.URI.create(Constants.SERVER).getPort();

    private TestSupport() {
    }

    public static String sha1Base64(byte[] data) throws Exception {
        // NO_WRAP keeps the Base64 digest on one line, as a manifest header value needs.
        return Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(data), Base64.NO_WRAP);
    }

    /**
     * Writes a zip with a signed-style META-INF/MANIFEST.MF that lists the SHA1-Digest of each
     * entry, and the entries classes.dex and resources.arsc.
     */
    public static File makeApk(File file, byte[] dex, byte[] arsc) throws Exception {
        // Each section ends with an empty CRLF line. The main section comes first, then one Name
        // section per entry, whose digest must match the bytes written below.
        String manifest = "Manifest-Version: 1.0\r\n\r\n"
                + "Name: classes.dex\r\nSHA1-Digest: " + sha1Base64(dex) + "\r\n\r\n"
                + "Name: resources.arsc\r\nSHA1-Digest: " + sha1Base64(arsc) + "\r\n\r\n";
        // Creates the parent folders first, so the file can be placed in a path that does not
        // exist yet.
        file.getParentFile().mkdirs();
        // Closing the stream at the end of the try block writes the zip's central directory; each
        // putNextEntry closes the previous entry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(manifest.getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex);
            zip.putNextEntry(new ZipEntry("resources.arsc"));
            zip.write(arsc);
        }
        return file;
    }

    /** Starts the stand-in server on the app's server address, serving the files in dir. */
    public static HttpServer startServer(File dir) throws Exception {
        // The caller owns the returned server and must stop it, or the port stays taken for the
        // next test.
        return StandInServer.start(PORT, dir);
    }

    /** A user's next tap comes after the app's one-second tap throttle and ButterKnife's debounce (both static). */
    public static void allowTap() throws Exception {
        java.lang.reflect.Field tap = AppHelper.class.getDeclaredField("lastTapTime");
        tap.setAccessible(true);
        // Both fields are static, so the target object is null; time 0 lies far in the past, so
        // the throttle lets the next tap through.
        tap.setLong(null, 0);
        java.lang.reflect.Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    /** Runs the main looper (and lets background threads run) until the condition holds, at most 10 s. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds. Each round advances the looper clock by 100 ms and sleeps 50 ms of
        // real time, so the wait ends after about 10 s of real time and 20 s of looper time.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        // One last check after the final round, so a condition met at the very end still counts.
        return condition.getAsBoolean();
    }

    /** SMS_RECEIVED as the phone delivers it: one GSM SMS-DELIVER PDU with a UCS-2 body per part. */
    public static Intent smsIntent(String sender, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int part = 0; part < parts.length; part++) {
            String body = parts[part];
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(0x00);                // no SMSC
            pdu.write(0x04);                // SMS-DELIVER
            // The sender length in digits before padding, for example 5 for "12345".
            pdu.write(sender.length());     // address length in digits
            pdu.write(0x81);                // unknown type, ISDN numbering
            // Semi-octet form: an odd-length number gets an F pad and each digit pair is written
            // swapped. So "12345" becomes the bytes 0x21, 0x43 and 0xF5.
            String digits = sender.length() % 2 == 0 ? sender : sender + "F";
            for (int i = 0; i < digits.length(); i += 2)
                pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
            pdu.write(0x00);                // protocol id
            pdu.write(0x08);                // UCS-2
            byte[] time = {0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00};
            pdu.write(time, 0, time.length);
            byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
            // The UCS-2 user data length counts bytes, two per character, so "hi" gives 4.
            pdu.write(text.length);
            pdu.write(text, 0, text.length);
            pdus[part] = pdu.toByteArray();
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // One PDU per part, in order, as a multi-part message arrives; the 3gpp format makes the
        // PDUs read as GSM.
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
