/*
 * Brings the local database up to date from a JSON manifest. It compares the manifest's complete
 * and daily versions with the local version, downloads one zip at a time, extracts it, attaches
 * the extracted database and records the new version, then checks again until nothing newer
 * remains. onHandleIntent blocks on a CountDownLatch while the Volley callbacks drive the chain
 * requestUpdateInfo → checkUpdates → downloadFile → saveResponse → continueUpdate → checkUpdates.
 * Every path that ends the run calls sendStatus(false), which releases the latch. Progress reaches
 * the application's ResultReceiver and the static isRunning flag.
 */
package com.talvivo.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.util.Log;

import com.talvivo.gloantivirus.UILApplication;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.ByteArrayRequest;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.DateUtils;
import com.systweak.androidantimalware.Constants.ExtraKey;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.android.volley.toolbox.JsonObjectRequest;
import com.systweak.androidantimalware.Logger;
import com.systweak.androidantimalware.Constants.PrefKey;
import com.systweak.androidantimalware.PreferenceStore;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.systweak.androidantimalware.ScanMarker;
import com.systweak.androidantimalware.TimeUtils;
import com.systweak.androidantimalware.UpdateManifest;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;
import com.systweak.androidantimalware.ZipExtractor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class UpdateService extends IntentService implements ScanMarker {
	private ResultReceiver resultReceiver;
	private Gson gson;
	private ScanMarker serviceCallback;
	/**
	 * Static, so other code can read it; it mirrors the last status sent and is cleared in
	 * onDestroy.
	 */
	public static boolean isRunning = false;
	private RequestQueue requestQueue;

	/**
	 * The manifest from the last fetch, replaced by the copy reloaded from storage.
	 */
	private UpdateManifest updateInfo = null;
	
	private boolean isUpToDate = false;
	/**
	 * -1 marks a version not yet known; remoteVersion and extraVersion keep their previous value
	 * when the manifest lacks that entry.
	 */
	int localVersion = -1;
	int remoteVersion = -1;
	int extraVersion = -1;
	/**
	 * Counts daily downloads started in this run; downloadFile stops the run once it reaches
	 * downloadCount.
	 */
	int downloadIndex = 0;
	int downloadCount=0;
	/**
	 * Created anew for each intent and counted down by the first sendStatus(false).
	 */
	private CountDownLatch finished;
	
	public UpdateService() {
		super("com.systweak.services.UpdateService");
	}

	/**
	 * Fetches the receiver from the application on every call, so a receiver registered after the
	 * run began still gets later updates. A false status counts the latch down and ends
	 * onHandleIntent; further false calls have no effect on a latch already at zero.
	 */
	private void sendStatus(boolean isRunning) {
		
		resultReceiver = UILApplication.getInstance().getResultReceiver();

		Bundle backBundle = new Bundle();
		backBundle.putBoolean(ExtraKey.ISUPDATERUNNING.name(), isRunning);
		backBundle.putBoolean(ExtraKey.ISUPTODATE.name(), isUpToDate); 
		
		if (resultReceiver != null)
			resultReceiver.send(0, backBundle);
		
		UpdateService.isRunning = isRunning;
		if (!isRunning && finished != null)
			finished.countDown();

	}

	/**
	 * Only the first entry of the temp directory listing is attached. The version is stored only
	 * when the attach succeeds, so a failed attach leaves the old version and the next check tries
	 * again.
	 */
	private boolean applyDownloadedFile(int version,boolean isDeleteRequired) throws IOException {
		
		File[] files = UILApplication.getInstance().tempDbDirectory.listFiles();
		if (files == null || files.length == 0) {
			throw new IOException("No file found to attach");
		}
		
		boolean result = UILApplication.getInstance().database.attachDatabase(files[0],isDeleteRequired);
		Log.e("version", "version " + version);
		
		if (result)
			PreferenceStore.setDbVersion(version);
		
		return result;
	}
	
	/**
	 * With a null body Volley sends a GET. The manifest is parsed, its daily list sorted, saved,
	 * the check date recorded and the saved copy reloaded before checkUpdates runs. A parse or
	 * save failure, or a network error, ends the run without marking it up to date.
	 */
	private void requestUpdateInfo() {
		
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Constants.updateUrl, null,new Response.Listener<JSONObject>() {
					 @Override 
					 public void onResponse(JSONObject response) {
						
						 try{
							 updateInfo = gson.fromJson(response.toString(), UpdateManifest.class);
								// sorting  daily update files

							 updateInfo.sortDailyUpdates();
								AppHelper.saveObject(UpdateService.this, Constants.updateInfoKey, updateInfo);
								
								PreferenceStore.setLastUpdateCheck(DateUtils.getCurrentDate());
								updateInfo = (UpdateManifest) AppHelper.loadObject(UpdateService.this, Constants.updateInfoKey);
								checkUpdates();
							}catch(Throwable t){
								t.printStackTrace();
								sendStatus(false);
							}
					 
						} // Listener.onResponse
				}, 
				
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.d("Error: ", error.getMessage() + " "+ error.getStackTrace());
						sendStatus(false);
					}
				}
				);

		requestQueue.add(jsonObjReq);

	}
	
	/**
	 * Example: with local 5 and complete 7, the complete file is downloaded without the daily
	 * counter. With local 7 and daily versions 6 and 8, downloadNextPending picks 8. An empty
	 * daily list with nothing newer is up to date.
	 */
	private void checkUpdates() {
		
		sendStatus(true);
		
		// Read again from the database on each pass, so after a file is applied the next pass sees
		// the new version and moves on.
		localVersion = UILApplication.getInstance().operations.getDatabaseStatus(this,"update.db");
	
		if(updateInfo.completeUpdate!=null)
			remoteVersion = updateInfo.completeUpdate.getVersion();
		
		if(updateInfo.mergeUpdate!=null)
			extraVersion = updateInfo.mergeUpdate.getVersion();		
		
		if(localVersion < remoteVersion){
			
			AppHelper.deleteFile(UpdateService.this, PrefKey.SAVEMALWARES.name());
			downloadFile(false, updateInfo.completeUpdate.getUrl(),updateInfo.completeUpdate.getFileName(), updateInfo.completeUpdate.getVersion());
			
		}else if(updateInfo.dailyUpdates.size() == 0){
			isUpToDate=true;
			sendStatus(false);
		}else{
			downloadIndex=0;
			downloadCount = updateInfo.dailyUpdates.size();
			downloadNextPending();
		}
		
		
		
	}

	/**
	 * Downloads the first daily entry in sorted order whose version is above the local one. It
	 * starts only one download at a time, and when no entry is newer it ends the run as up to
	 * date.
	 */
	private void downloadNextPending() {
		
		boolean hasPending=false;
		for(int i=0;i<downloadCount;i++){
			if(updateInfo.dailyUpdates.get(i).getVersion() > localVersion){
				hasPending=true;
				
				AppHelper.deleteFile(UpdateService.this, PrefKey.SAVEMALWARES.name());
				downloadFile(true, updateInfo.dailyUpdates.get(i).getUrl(),updateInfo.dailyUpdates.get(i).getFileName(), updateInfo.dailyUpdates.get(i).getVersion());
				break;
			}
		}
		
		if(!hasPending){
			//all updates are downloaded
			isUpToDate=true;
			sendStatus(false);
		}
	}

	/**
	 * Flow: write the zip, extract it, delete the zip, attach the database, then run
	 * continueUpdate for the next pass. A failure at any step, caught exceptions included, sends a
	 * stopped status.
	 */
	private void saveResponse(byte[] data, final String pendingFile, final int version,final boolean isDeleteRequired) {

		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		File f = null;

		if (data != null) {
			try {
				// The zip is written to the external storage root under the file name given by the
				// manifest.
				File baseDir = Environment.getExternalStorageDirectory();
				f = new File(baseDir, pendingFile);
				// A name that resolves outside the root, e.g. "../x.zip", is thrown as an
				// IOException, and the catch below turns it into a stopped status.
				if (!isInsideDirectory(baseDir, f)) {
					throw new IOException("Invalid update file name: " + pendingFile);
				}
				try {
					fos = new FileOutputStream(f);
					bos = new BufferedOutputStream(fos);
					bos.write(data);
				} finally {
					bos.flush();
					bos.close();
				}
				if (f.exists()) {
					
					if (extractZip(f)) {

						f.delete();

						if (applyDownloadedFile(version,isDeleteRequired)) {

							if (!isDeleteRequired) {
								continueUpdate();
							} else {
								continueUpdate();
							}

						} else {
							sendStatus(false);
						}
					} else {
						sendStatus(false);
					}

				} else {
					sendStatus(false);
				}

			} catch (Exception e) {
				Log.i("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
				e.printStackTrace();
				sendStatus(false);
			}
		}

	}

	/**
	 * Same containment test as its callers need, but a resolution IOException propagates to
	 * saveResponse's catch.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	public void downloadFile(final boolean isDeleteRequired, String path, final String pendingFile, final int version) {

		AppHelper.writeLog("File download url======" + path);
		
		// Caps daily downloads per run: with 3 daily entries, a fourth daily call ends the run as
		// up to date instead of downloading. Complete downloads skip this counter.
		if(isDeleteRequired){
			if(downloadIndex < downloadCount){
				downloadIndex++;
			}else{
				isUpToDate=true;
				sendStatus(false);
				return;
			}
		}
		
		ByteArrayRequest byteArrayRequest = new ByteArrayRequest(Request.Method.GET, path,
				new Response.Listener<byte[]>() {
					@Override
					public void onResponse(byte[] data) {
						saveResponse(data, pendingFile, version,isDeleteRequired);
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						sendStatus(false);
					}
				}, null);

		requestQueue.add(byteArrayRequest);
	}

	/**
	 * Records the start and end times in application fields and logs the elapsed time in finally,
	 * so it is logged even on failure. Any exception gives false.
	 */
	public boolean extractZip(File file) {
		AppHelper.writeLog("Enter zip extract method");
		UILApplication.getInstance().extractStartTime = System.nanoTime();
		try {

			String filePath = file.getAbsolutePath();
			boolean result = new ZipExtractor(this, filePath, "").unzip();
			return result;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			UILApplication.getInstance().extractEndTime = System.nanoTime();
			AppHelper.logFormatted("Time to extract zip file",TimeUtils.getElapsedTime(UILApplication.getInstance().extractStartTime,UILApplication.getInstance().extractEndTime));
		}

		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppHelper.writeLog("In service onCreate method");
		
		serviceCallback = this; 
		gson = new GsonBuilder().create();
		requestQueue = Volley.newRequestQueue(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AppHelper.writeLog("In on handle method");
		
		// Set before the first status goes out, so readers see the run as started at once.
		isRunning=true;
		finished = new CountDownLatch(1);
		resultReceiver = UILApplication.getInstance().getResultReceiver();
		// Initialised before the manifest response calls DateUtils.getCurrentDate.
		DateUtils.init(UpdateService.this);
		sendStatus(true);
		requestUpdateInfo();
		// The requests answer on the main thread; the service stays until the update has ended.
		try {
			// An interrupt only ends the wait, letting onHandleIntent return.
			finished.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override 
	public void onDestroy() {
		super.onDestroy(); 
		// Clears the flag when the service is destroyed, even if no final status was sent.
		isRunning = false;
	}

	/**
	 * Runs after a file has been applied, starting a fresh pass that re-reads the local version.
	 */
	public void continueUpdate() {
		AppHelper.writeLog("In update callback method");
	
		checkUpdates();
	}

}
