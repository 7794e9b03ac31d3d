/*
 * While real-time protection is on, builds each incoming SMS into a ScanReport, extracts its URLs
 * and looks each one up in the URL database. Only messages with at least one known URL are kept,
 * in a serialized list under MSGINFO sorted newest first, followed by an RTPMsg alert or a refresh
 * of the one already shown. Messages from one fixed sender name or number also have their digits
 * sent in a local "otp" broadcast.
 */
package com.talvivo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.talvivo.UIHelper.RTPMsg;
import com.talvivo.gloantivirus.UILApplication;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.Constants;
import android.support.v4.content.LocalBroadcastManager;
import com.systweak.androidantimalware.PreferenceStore;
import com.systweak.androidantimalware.ScanReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver {

    /**
     * Starts empty and is replaced by the stored list when one exists; if loading fails it stays
     * empty.
     */
    ArrayList<ScanReport> messages=new ArrayList<ScanReport>();
    public static String[] extractUrls(String input)
    {
        List<String> result = new ArrayList<String>();
        Pattern pattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(input);

        while (matcher.find())
        {
            String url=matcher.group().trim();
            AppHelper.writeLog("Url======"+url);
            result.add(url);

        }

        return result.toArray(new String[result.size()]);
    }
    /**
     *
     * checks whether an urls provided are malicious or not
     */
    private boolean containsMaliciousUrl(String[] urls) {
        // True as soon as any URL has at least one row in the database; each cursor is closed
        // before its count is tested.
        boolean isMalicious = false;
        if (urls == null || urls.length == 0) {
            return isMalicious;
        }
            for (int index = 0; index < urls.length; ++index) {
                Cursor result = UILApplication.getInstance().database.findUrl(urls[index]);
                int rows = result.getCount();
                result.close();

                if (rows > 0) {
                    isMalicious = true;
                    break;
                }
            }

        return isMalicious;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if(PreferenceStore.isRealProtection()) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                SmsMessage sms;
                ScanReport message = new ScanReport();
                // The time of receipt is the sort key used below.
                message.timestamp = System.currentTimeMillis();
                if (AppHelper.fileExists(context, Constants.PrefKey.MSGINFO.name())) {
                    try {
                        messages = (ArrayList<ScanReport>) AppHelper.loadObject(context, Constants.PrefKey.MSGINFO.name());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // On API 19 and above the sender comes from the first part and the bodies of all
                // parts are joined.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    SmsMessage[] messagesSDK = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                    if (messagesSDK == null)
                        return;
                    // The sender comes from the first part only.
                    sms = messagesSDK[0];
                    if (sms == null) {
                        return;
                    }
                    String phone = sms.getDisplayOriginatingAddress();
                    StringBuilder body = new StringBuilder();
                    for (SmsMessage part : messagesSDK)
                        body.append(part.getMessageBody());
                    String msg = body.toString();
                    message.label = phone;
                    message.content = msg;
                    message.paths = extractUrls(message.content);
                    if(phone.equalsIgnoreCase("GloAnti") || phone.contains("5550100000")){
                        Intent i=new Intent("otp");
                        // Keeps only the digits, so "Code: 12-34" becomes "1234".
                        i.putExtra("message", msg.replaceAll("[^0-9]",""));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    }
                    // Messages without a known URL return here, so nothing is saved and no alert
                    // is shown.
                    if (message.paths != null && message.paths.length != 0 && containsMaliciousUrl(message.paths)) {
                        messages.add(message);
                    } else
                        return;

                } else {
                    // Before KitKat the parts are decoded from the "pdus" extra, and each body is
                    // followed by a space, so "Hi" and "there" give "Hi there ".
                    Object[] pdus = (Object[]) extras.get("pdus");
                    final SmsMessage[] smsParts = new SmsMessage[pdus.length];
                    String phone = "";
                    String msg = "";
                    for (int i = 0; i < smsParts.length; i++) {
                        smsParts[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        phone += smsParts[i].getOriginatingAddress();
                        msg += smsParts[i].getMessageBody().toString();
                        msg += " ";
                    }
                    message.label = phone;
                    message.content = msg;
                    message.paths = extractUrls(msg);
                    if(phone.equalsIgnoreCase("GloAnti") || phone.contains("5550100000")){
                        Intent i=new Intent("otp");
                        i.putExtra("message", msg.replaceAll("[^0-9]",""));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    }
                    if (message.paths != null && message.paths.length != 0 && containsMaliciousUrl(message.paths)) {
                        AppHelper.writeLog("Malicious msg");
                        messages.add(message);
                    } else
                        return;
                }
                if (messages.size() != 0) {
                    try {
                        // Compares the second timestamp with the first, so 200 sorts before 100.
                        Collections.sort(messages, new Comparator<ScanReport>() {
                            @Override
                            public int compare(ScanReport lhs, ScanReport rhs) {
                                return compareByTime(lhs, rhs);
                            }

                            int compareByTime(ScanReport history1, ScanReport history2) {
                                Long lValue = history2.timestamp;
                                return lValue.compareTo(history1.timestamp);
                            }
                        });
                        AppHelper.saveObject(context, Constants.PrefKey.MSGINFO.name(), messages);
                        // Opens a new alert in its own task when none is visible; otherwise the
                        // visible alert reloads its list.
                        if (!UILApplication.getInstance().isRtpAlertVisible()) {
                            Intent rtpIntent = new Intent(context, RTPMsg.class);
                            rtpIntent.putExtra("isMessage", true);
                            rtpIntent.putExtra("url", "");
                            rtpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(rtpIntent);
                        } else
                            UILApplication.getInstance().rtpAlert.refreshList();
                    } catch (IOException e) {
                        // If the save fails, the error is printed and no alert is shown.
                        e.printStackTrace();
                    }
                }

            }
        }
    }
}
