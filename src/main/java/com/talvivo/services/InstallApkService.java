/*
 * Downloads an APK from the URL in the incoming intent into the app's external files directory and
 * reports the saved path to the caller's ResultReceiver. onCreate builds the Volley queue, then
 * onHandleIntent stores the receiver and passes the URL and version name to downloadApk. If a file
 * with the target name already exists, its path is reported at once; otherwise a GET is queued and
 * its byte response goes to saveResponse, which writes the file and then reports the path. A
 * failed write deletes the partial file and reports nothing.
 */
package com.talvivo.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.talvivo.gloantivirus.R;
import com.systweak.androidantimalware.Constants.ExtraKey;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.ByteArrayRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.systweak.androidantimalware.ScanMarker;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class InstallApkService extends IntentService implements ScanMarker {

	private ResultReceiver resultReceiver;
	private Gson gson;
	private ScanMarker serviceCallback;
	private RequestQueue requestQueue;

	public InstallApkService() {
		super("com.systweak.services.InstallApkService");
	}

	/**
	 * Writes the bytes to desFile and reports the path only after the stream is closed; a null
	 * body is ignored with no report. Any exception deletes the partly written file, so a later
	 * downloadApk does not mistake it for a finished download through its exists() check.
	 */
	private void saveResponse(byte[] data, final File desFile) {

		if (data != null) {
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;

			try {
				try {
					fos = new FileOutputStream(desFile);
					bos = new BufferedOutputStream(fos);
					bos.write(data);
				} finally {
					bos.flush();
					bos.close();
				}
				sendApkPath(desFile.getPath());
			} catch (Exception e) {
				Log.i("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
				e.printStackTrace();
				desFile.delete();
			}

		}

	}

	/**
	 * The result code is always 0 and the path goes under the UPDATEAPKPATH key; nothing is sent
	 * when no receiver was supplied.
	 */
	private void sendApkPath(String apkPath) {

		Bundle bundle = new Bundle();
		bundle.putString(ExtraKey.UPDATEAPKPATH.name(), apkPath);

		if (resultReceiver != null)
			resultReceiver.send(0, bundle);

	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so a version name such as "../x" that
	 * leaves baseDir is rejected. Appending the separator stops a sibling like "/a/files2" from
	 * passing as inside "/a/files". An IOException while resolving counts as outside.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void downloadApk(String url, String versionName) {

		AppHelper.writeLog("File download url======" + url);

		File baseDir = getExternalFilesDir(null);
		// The file name is the app name, a dash and the version name, e.g. "App-2.1"; a missing
		// version extra yields "App-null".
		final File desFile = new File(baseDir,
				getResources().getString(R.string.app_name) + "-" + versionName);

		if (!isInsideDirectory(baseDir, desFile)) {
			Log.i("KEY_ERROR", "INVALID VERSION NAME");
			return;
		}

		// An existing file is taken as already downloaded, and its path is reported without any
		// network request.
		if (desFile.exists()) {
			sendApkPath(desFile.getPath());
			return;
		}

		ByteArrayRequest request = new ByteArrayRequest(Request.Method.GET, url,
				new Response.Listener<byte[]>() {
					@Override
					public void onResponse(byte[] response) {
						saveResponse(response, desFile);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				}, null);

		// The request runs asynchronously and its result arrives through the listeners above. The
		// error listener only prints, so a network failure sends nothing to the receiver.
		requestQueue.add(request);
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

		// Kept in a field because saveResponse reports through it after this method has returned.
		resultReceiver = intent.getParcelableExtra(ExtraKey.UPDATERECEIVERTAG.name());

		// Only intents carrying a PATH extra start a download.
		if (intent != null && intent.hasExtra(ExtraKey.PATH.name())) {

			String path = intent.getStringExtra(ExtraKey.PATH.name());
			String versionName = intent.getStringExtra(ExtraKey.VERSIONNAME.name());
			downloadApk(path, versionName);

		}

	}

}
