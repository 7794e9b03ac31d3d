/*
 * Sends one POST with the stored mobile number to Constants.REGISTER_URL each time the service is
 * started, then logs the answer or the error. It stops itself either way. The request, its queue
 * and the stop are all tied to the start id of that onStartCommand call.
 */
package com.talvivo.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the user's mobile number with the app's server once, on first install, then stops.
 */
public class LocalTrackingService extends Service {

    /**
     * Created anew in each onStartCommand and stopped in finish once the answer or the error
     * arrives.
     */
    private RequestQueue requestQueue;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Read when the service starts and captured for getParams, which Volley calls when it
        // builds the form body.
        final String mobileNumber = PreferenceStore.getMobileNumber();
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        StringRequest request = new StringRequest(Request.Method.POST, Constants.REGISTER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppHelper.writeLog("LocalTrackingService: registered " + response);
                        finish(startId);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppHelper.writeLog("LocalTrackingService: registration failed " + error);
                        // A failure ends the work just as a success does.
                        finish(startId);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", mobileNumber);
                return params;
            }
        };
        requestQueue.add(request);
        // If the process is killed before the answer arrives, the system does not restart the
        // service.
        return START_NOT_STICKY;
    }

    private void finish(int startId) {
        requestQueue.stop();
        // stopSelf(startId) stops the service only if no later start has arrived since.
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
