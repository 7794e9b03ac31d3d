/*
 * Runs a scan screen that starts ScannerService, binds to it and talks to it through Messengers.
 * startScan starts the service with the default scan type and then binds to it. onServiceConnected
 * sends message 1 carrying replyMessenger, and replies reach MessageHandler, which writes counts
 * and the progress bundle into the bound text views. stopScan unbinds, sending message 2 first
 * when connected, and then stops the service; onDestroy unbinds as well. The start and stop
 * buttons are swapped through app.scanTracker so that only one of them shows at a time.
 */
package com.talvivo.gloantivirus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvivo.services.ScannerService;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.CrashHandler;
import com.systweak.androidantimalware.PreferenceStore;
import com.systweak.androidantimalware.ScanThread;

public class MainActivity extends AppCompatActivity {

	private ScanThread scanThread;
	private UILApplication app;
	

	@BindView(R.id.scaning_progress)
	ProgressBar scaningProgressBar;
	@BindView(R.id.scanning_path)
	TextView scanningPathTxt;
	@BindView(R.id.files_count)
	TextView filesCountTxt;
	@BindView(R.id.malware_count)
	TextView malwareCountTxt;
	@BindView(R.id.start_scan)
	Button startScan;
	@BindView(R.id.stop_scan)
	Button stopScan;

	/**
	 * Acts only when a scan thread exists: it interrupts a live one, drops the reference and
	 * restores the start button, so a call with the field already null changes nothing.
	 */
	private void resetScanState (){
		if (scanThread != null){
			if (scanThread.isAlive()) {
				scanThread.interrupt();
			}
			scanThread = null;
			app.scanTracker.setVisibility(View.GONE, stopScan);
			app.scanTracker.setVisibility(View.VISIBLE, startScan);
		}
	}

	// Activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default handler is process-wide, so this replaces any handler set before, for every
		// thread and not just this activity's.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, this.getClass()));
		setContentView(R.layout.activity_main);
		ButterKnife.bind(this);
		app = (UILApplication) getApplication();
	}

	//Activity
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Errors from unbinding are logged instead of thrown so that resetScanState below still
		// runs during teardown.
		try {
			unbindScanner();
		} catch (Throwable e) {
			Log.e("MainActivity", "Failed to unbind from the service", e);
		}
		resetScanState();
	}
	
	Messenger serviceMessenger = null; 
	boolean bound;
	
	/**
	 * Built with the activity on the main thread, so the handler's no-argument constructor ties it
	 * to the main looper and replies may touch the views.
	 */
	final Messenger replyMessenger = new Messenger(new MessageHandler());
	
	
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// For what 3 the count is in arg1. What 4 is the service's progress bundle, which
				// uiHandler shows.
				case 3:
					malwareCountTxt.setText("Int Message: " + msg.arg1);
					break;
					
				case 4:
					// uiHandler.handleMessage is called directly, not posted, so the bundle is
					// shown at once on this same thread.
					uiHandler.handleMessage(msg);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}
	
	
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder boundService ) {
				serviceMessenger = new Messenger(boundService);
		scanningPathTxt.setText("Attached.");
		try {
			Message msg = Message.obtain(null, 1);
			// replyTo hands the service replyMessenger, the channel that MessageHandler listens
			// on.
			msg.replyTo = replyMessenger;
			serviceMessenger.send(msg);
		}
		catch (RemoteException e) {
		}
		}
		 
		public void onServiceDisconnected(ComponentName className) {
				serviceMessenger = null;
		scanningPathTxt.setText("Disconnected.");

		}
	};

	void bindScanner() {
			bindService(new Intent(this, ScannerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
			// unbindScanner tests bound, so each bindScanner call is matched by at most one
			// unbindService.
			bound = true;
		scanningPathTxt.setText("Binding.");
		}
		
		
	
	void unbindScanner() {
		if (bound) {
				if(serviceMessenger!=null)
			{
				try
				{
					// Message 2 goes out before unbindService, while serviceMessenger still refers
					// to the connected service; it is skipped when onServiceConnected has not yet
					// run.
					Message msg = Message.obtain(null, 2);
					msg.replyTo = replyMessenger;
					serviceMessenger.send(msg);
				}
				catch (RemoteException e) {
				}
			}
				unbindService(serviceConnection);
				bound = false;
		scanningPathTxt.setText("Unbinding.");
		}
	}
	
	public Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();

      String applicationName = bundle.getString(Constants.ExtraKey.APPNAME.name());
			scanningPathTxt.setText(applicationName);

      // Bundle.getInt returns 0 and getString null when a key is absent, so a partial bundle shows
      // 0 counts and empties the path text.
      int maliciousCount = bundle.getInt(Constants.ExtraKey.MALWARECOUNT.name());
			malwareCountTxt.setText(String.valueOf(maliciousCount));

			int filesCount = bundle.getInt(Constants.ExtraKey.FILESCOUNT.name());
			filesCountTxt.setText(String.valueOf(filesCount));

		}
	};
	
	@OnClick void startScan()
	{
		// When AppHelper.throttleAllows returns false the click does nothing, and both buttons
		// stay as they were.
		if(AppHelper.throttleAllows())
		{
			PreferenceStore.setScheduled(false);
			// Starting the service before binding keeps it alive as a started service after
			// unbind, which is why stopScan calls stopService after unbinding.
			startService(new Intent(this, ScannerService.class).putExtra(Constants.ExtraKey.SCANTYPE.name(), PreferenceStore.getDefaultScan()));
			bindScanner();
			app.scanTracker.setVisibility(View.VISIBLE, stopScan);
			app.scanTracker.setVisibility(View.GONE, startScan);
		}
	}
	
	@OnClick void stopScan()
	{
		if(AppHelper.throttleAllows()) {
			unbindScanner();
			AppHelper.cancelNotification(this);
			stopService(new Intent(this, ScannerService.class));
			app.scanTracker.setVisibility(View.GONE, stopScan);
			app.scanTracker.setVisibility(View.VISIBLE, startScan);
		}
	}
}
