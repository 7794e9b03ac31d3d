/*
 * The tests call URLAccessibilityService.onAccessibilityEvent directly with synthetic events, then
 * check which activity is started and what the alert shows. setUp must run in order: the browser
 * activity and its http VIEW filter go into the shadow package manager before the private
 * loadBrowserPackages is invoked, because that method is where the app learns which packages are
 * browsers. After that, the malicious row is inserted and safe browsing is turned on. Only then is
 * the service created. The second test sends three events that should all be ignored and checks
 * them with one assertion at the end.
 */
package com.talvivo.services;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.systweak.androidantimalware.PreferenceStore;
import com.talvivo.UIHelper.RTPMsg;
import com.talvivo.gloantivirus.R;
import com.talvivo.gloantivirus.UILApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Safe browsing: text events from a browser reach URLAccessibilityService, which opens the alert
 * in browse mode for an address in the malicious-URL table.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeBrowsingTest {

    /**
     * Events from this package are expected to be checked; events from any other package, such as
     * the notes package in the second test, are expected to be ignored.
     */
    private static final String BROWSER = "com.example.browser";
    private static final String BAD_URL = "http://bad.example.com/win";
    private Application app;
    private URLAccessibilityService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A browser installed on the device, found as the app finds browsers when it starts.
        ComponentName browser = new ComponentName(BROWSER, BROWSER + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        // A filter for ACTION_VIEW with the http scheme makes the fake activity answer a view of
        // an http address; adding the activity without the filter would not.
        pm.addIntentFilterForActivity(browser, filter);
        // getDeclaredMethod looks only at UILApplication itself, and setAccessible is needed
        // because the method is private. If the method is renamed or moved to a superclass, setUp
        // throws NoSuchMethodException.
        Method load = UILApplication.class.getDeclaredMethod("loadBrowserPackages");
        load.setAccessible(true);
        load.invoke(UILApplication.getInstance());

        ContentValues row = new ContentValues();
        row.put("url", BAD_URL);
        UILApplication.getInstance().database.getWritableDatabase().insert("malicious_urls", null, row);
        PreferenceStore.setSafeBrowse(true);
        // setupService creates the service and runs its lifecycle; it is built last so that the
        // browser list, the row and the preference already exist.
        service = Robolectric.setupService(URLAccessibilityService.class);
    }

    @Test
    public void listedUrlInBrowserOpensAlertInBrowseMode() {
        // Calling the service directly skips the system's event delivery, so the event reaches it
        // at once on the test thread.
        service.onAccessibilityEvent(textEvent(BROWSER, BAD_URL));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RTPMsg.class.getName(), started.getComponent().getClassName());

        Robolectric.buildActivity(RTPMsg.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View alert = UILApplication.getInstance().rtpAlert.getView();
        // contains rather than equals, since the alert text may add words around the address.
        assertTrue(((TextView) alert.findViewById(R.id.mal_url_txt)).getText().toString().contains(BAD_URL));
        // In browse mode only accept is offered; the SMS alert in SmsLinkTest uses ignore as well.
        assertEquals(View.GONE, alert.findViewById(R.id.ignore).getVisibility());
        assertEquals(View.VISIBLE, alert.findViewById(R.id.accept).getVisibility());
    }

    @Test
    public void otherUrlsPackagesOrSafeBrowsingOffDoNothing() {
        service.onAccessibilityEvent(textEvent(BROWSER, "http://good.example.com/page"));
        service.onAccessibilityEvent(textEvent("com.example.notes", BAD_URL));
        PreferenceStore.setSafeBrowse(false);
        service.onAccessibilityEvent(textEvent(BROWSER, BAD_URL));
        // A single null check is enough: if any of the three events had started RTPMsg, this call
        // would return its intent.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(UILApplication.getInstance().isRtpAlertVisible());
    }

    private static AccessibilityEvent textEvent(String packageName, String text) {
        // obtain may hand back a pooled event; the test only sets its package and adds one text
        // entry, which is all the service is given to inspect.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED);
        event.setPackageName(packageName);
        event.getText().add(text);
        return event;
    }
}
