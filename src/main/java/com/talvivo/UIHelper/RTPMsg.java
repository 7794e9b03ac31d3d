/*
 * Hosts the shared real-time protection alert kept on UILApplication. It reads from the launching
 * intent whether the alert is about messages and which URL it concerns. On create it has the
 * application build the alert if none exists and shows it; if one is already visible, it refreshes
 * that alert's list and finishes. The alert's buttons report to onClick here. clearCache deletes
 * the stored message file and drops the shared alert.
 */
package com.talvivo.UIHelper;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.talvivo.gloantivirus.R;
import com.talvivo.gloantivirus.UILApplication;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.Constants;

public class RTPMsg extends AppCompatActivity implements View.OnClickListener  {
	/**
	 * Defaults to true when the intent carries no isMessage extra.
	 */
	private boolean fromMessage = true;	
	private String url = "";
	/**
	 * Set when this launch only refreshed an alert already on screen, so that onDestroy keeps the
	 * stored messages.
	 */
	private boolean refreshedOnly = false;
	

	/**
	 * Deletes the saved MSGINFO file first. Only while the alert is visible does it also empty the
	 * alert's items, dismiss it and clear the shared reference, so that the next launch builds a
	 * new alert.
	 */
	public void clearCache(){	
		AppHelper.deleteFile(this, Constants.PrefKey.MSGINFO.name());
		if (UILApplication.getInstance().isRtpAlertVisible()) {
			UILApplication.getInstance().rtpAlert.items.clear();
			UILApplication.getInstance().rtpAlert.dismiss();
			UILApplication.getInstance().rtpAlert = null;
		}		
	}	
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// Ignore finishes first. For message alerts it then tries, in turn, the stock
			// conversation list, any app handling the mms-sms type, and an sms: view intent. An
			// exception from the last attempt is not caught.
			case R.id.ignore:
				finishQuietly();
				clearCache();
				if (fromMessage)
				{
					try
					{
						Intent i = new Intent(Intent.ACTION_MAIN);
						i.setComponent(new ComponentName("com.android.mms", "com.android.mms.ui.ConversationList"));
						startActivity(i);
					} catch (Exception e)
					{
						e.printStackTrace();
						try
						{
							Intent mmsIntent = new Intent(Intent.ACTION_MAIN);
							mmsIntent.addCategory(Intent.CATEGORY_DEFAULT);
							mmsIntent.setType("vnd.android-dir/mms-sms");
							startActivity(mmsIntent);
						} catch (Exception ex)
						{
							ex.printStackTrace();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("sms:"));
							startActivity(intent);
						}
					}
				}				
				break;

			case R.id.accept:
				clearCache();
				finishQuietly();
				break;
		}
	}
		

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
			super.onCreate(savedInstanceState);

			if (getIntent() != null && getIntent().hasExtra("isMessage"))
			{
				fromMessage = getIntent().getBooleanExtra("isMessage", true);
			}
			if (getIntent() != null && getIntent().hasExtra("url"))
			{
				url = getIntent().getStringExtra("url");			
			}
			
			
			// With no shared alert yet, the application builds one for this activity using the
			// values from the intent.
			if(UILApplication.getInstance().rtpAlert == null){
				UILApplication.getInstance().showRtpAlert(this, fromMessage, url);
			}				
			// A visible alert is reused: its list is reloaded from storage and this activity
			// closes at once.
			if (!UILApplication.getInstance().isRtpAlertVisible()) {
				UILApplication.getInstance().rtpAlert.show(getSupportFragmentManager(), "dialog_show");
			}else if (UILApplication.getInstance().rtpAlert.refreshList()){
				refreshedOnly = true;
				finish();
			}
	}	
			
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The extra activity that only refreshed the shared alert leaves it and its messages alone.
		if (!refreshedOnly)
			clearCache();
	}
	
	@Override
	protected void onPause() {
		// Finishing on pause closes the alert host when the user leaves the screen. onDestroy then
		// clears the stored messages unless this was a refresh-only launch.
		super.onPause();
		finish();
	}	

	
	/**
	 * Prints and swallows any exception from finish, so the click and dismiss paths still reach
	 * clearCache.
	 */
	public void finishQuietly()
	{
		try
		{
			finish();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	

	
}
