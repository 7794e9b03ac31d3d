/*
 * Watches text-selection events from the browser packages listed in the application while the
 * safe-browse preference is on. When the event's joined text is entirely a web URL, it looks the
 * URL up in the app database. On a match it opens RTPMsg with that URL, unless an alert is already
 * showing. Connecting the service sets the event type it receives and switches safe browse on.
 */
package com.talvivo.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Patterns;
import android.view.accessibility.AccessibilityEvent;

import com.talvivo.UIHelper.RTPMsg;
import com.talvivo.gloantivirus.UILApplication;
import com.systweak.androidantimalware.PreferenceStore;

public class URLAccessibilityService extends AccessibilityService {

	/**
	 * The last event text that matched as a URL, set just before each lookup.
	 */
	String lastUrl = "";

	/**
	 * Null or empty input returns before querying. A cursor with any rows means the URL is listed,
	 * and the cursor is closed in either case.
	 */
	private void checkUrl(String url) {
		if(url==null
				|| url.isEmpty())
			return;
		
		Cursor cursor = UILApplication.getInstance().database.findUrl(url);

		if (cursor.getCount() > 0) {
			showRtpMessage(url);
		}
		cursor.close();
	}

	private void showRtpMessage(String url) {
		Log.v("Accessibility", "isShowingRTPMsgAlert  " + UILApplication.getInstance().isRtpAlertVisible());

		// This check stops a second alert from opening while one is already visible.
		if (!UILApplication.getInstance().isRtpAlertVisible()) {
			Intent rtpMsg = new Intent(this, RTPMsg.class);
			rtpMsg.putExtra("isMessage", false);
			rtpMsg.putExtra("url", url);

			rtpMsg.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);

			startActivity(rtpMsg);
		}
	}

	/**
	 * Joins every text piece of the event with no separator, e.g. "example" and ".com" give
	 * "example.com".
	 */
	private String extractEventText(AccessibilityEvent event) {
		StringBuilder stringBuilder = new StringBuilder();
		for (CharSequence s : event.getText())
			stringBuilder.append(s);

		return stringBuilder.toString();
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {

		try {

			// Checked first, so no text is gathered while the preference is off.
			if (!PreferenceStore.isSafeBrowse())
				return;

			final String eventText = extractEventText(event);

			// Events from packages that are not listed, or with empty text, are dropped.
			if (UILApplication.getInstance().browserPackages.contains(event.getPackageName()) && !eventText.isEmpty()) {

				// matches() needs the whole text to be a URL, so text with words around a URL is
				// not looked up.
				if (Patterns.WEB_URL.matcher(eventText).matches()) {
					lastUrl = eventText;
					checkUrl(lastUrl);
				}

			}
		} catch (Exception e) {
			// Every exception is swallowed, so the event callback never throws.
			e.printStackTrace();
		}
	}

	@Override
	public void onInterrupt() {
		Log.v("Accessibility", "onInterrupt");
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();

		AccessibilityServiceInfo ai = new AccessibilityServiceInfo();

		ai.flags = AccessibilityServiceInfo.DEFAULT;
		ai.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		// Only text-selection-change events are delivered once this info is set.
		ai.eventTypes = AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED;
		setServiceInfo(ai);
		// Connecting the service always turns safe browse on.
		PreferenceStore.setSafeBrowse(true);

	}

}
