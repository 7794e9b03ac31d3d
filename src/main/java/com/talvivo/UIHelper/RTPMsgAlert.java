/*
 * A dialog fragment that lists the ScanReport entries saved under the MSGINFO key and offers
 * ignore and accept buttons. Clicks on those buttons go to the owning RTPMsg activity. setup must
 * run before the view is built, since it stores that activity, whether the alert concerns
 * messages, and the URL to show. For a URL alert the ignore button is hidden and the accept button
 * is restyled and centred. Dismissing the dialog makes the activity clear the stored messages and
 * finish. refreshList reloads the file into the existing adapter.
 */
package com.talvivo.UIHelper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvivo.gloantivirus.R;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.MessageInfoAdapter;
import com.systweak.androidantimalware.ScanReport;

import java.io.IOException;
import java.util.ArrayList;

public class RTPMsgAlert extends DialogFragment{	
	MessageInfoAdapter adapter;    
    ListView listView;
    Button ignoreButton;
    Button acceptButton;
    /**
     * Starts empty, and loadMessages replaces it with the list read from storage. An adapter that
     * already exists is refilled in refreshList rather than handed the new list.
     */
    ArrayList<ScanReport> items = new ArrayList<>();
    private TextView urlText;
    private RTPMsg activity = null;
    private boolean fromMessage = true;
    private String url = "";
    
    /**
     * The activity stays unset here; setup must run before onCreateView and onDismiss, which both
     * use it.
     */
    public RTPMsgAlert(){
    	activity = null;
    }
    
    public void setup(Context context, boolean fromMessage, String url){
    	// Throws ClassCastException unless the context is an RTPMsg.
    	activity = (RTPMsg)context;
    	this.fromMessage = fromMessage;
    	this.url = url;
    }	
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The dialog fills the screen width and sizes its height to its content, with the title
		// bar turned off.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.msg_info, container , false);
            
            final SpannableString url = new SpannableString("https://www.google.com/");
            url.setSpan(new UnderlineSpan(), 0, url.length(), 0);
            
            
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);  
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);    
            ignoreButton = (Button)view.findViewById(R.id.ignore);
            acceptButton = (Button)view.findViewById(R.id.accept);
            
            // Loaded before the adapter is created, so the list starts with the stored reports; a
            // failed read keeps the previous list.
            loadMessages();
            
           
            // The activity receives both clicks and tells them apart by view id in its onClick.
            ignoreButton.setOnClickListener(activity);
            acceptButton.setOnClickListener(activity);

            urlText = (TextView)view.findViewById(R.id.mal_url_txt);
            
           	adapter = new MessageInfoAdapter(getActivity(), items);
	        listView = (ListView)view.findViewById(R.id.list);
	        listView.setAdapter(adapter);    

	        // For a URL alert only the accept button stays visible. Its weight is reset to 0 with
	        // wrap-content size so that it sits centred instead of sharing the row.
	        if(!fromMessage){
	        	urlText.setText(getResources().getString(R.string.browse_url_description)+ " ( " + this.url + " ) ");
	        	urlText.setPadding(5, 5, 5, 5);
	        	ignoreButton.setText(getResources().getString(R.string.cancel));
	        	ignoreButton.setVisibility(View.GONE);
	        	
	        	
	        	acceptButton.setTextColor(Color.WHITE);
	        	acceptButton.setBackgroundColor(getResources().getColor(R.color.btn_blue));
	        	
	        	
	        	LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        	layoutParams.weight = 0;
	        	layoutParams.gravity = Gravity.CENTER;
	        	acceptButton.setLayoutParams(layoutParams);
	        	
	        }
	        
            Toolbar myToolbar = (Toolbar) view.findViewById(R.id.my_toolbar);
            // The subtitle is the by_txt string indented with three non-breaking spaces and drawn
            // smaller through the small tag.
            myToolbar.setSubtitle(Html.fromHtml("&nbsp;&nbsp;&nbsp;<small>"+ getString(R.string.by_txt)+"</small>"));
            myToolbar.setSubtitleTextColor(Color.WHITE);       
            myToolbar.setTitleTextColor(Color.WHITE);
            myToolbar.setLogo(R.mipmap.appicon_red);
            myToolbar.setTitle("  "+getString(R.string.malicious_url));
            return view;
    }	
    
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	// Any dismissal, by button or otherwise, deletes the stored messages and closes the host
    	// activity.
    	super.onDismiss(dialog);
    	activity.clearCache();
    	activity.finishQuietly();
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
      if (outState !=null )
      {      
      }
      else
      {
        super.onSaveInstanceState(outState);
      }
    }
    
    
	/**
	 * Reads the serialized list saved under MSGINFO. Read and class errors are printed and leave
	 * items as it was, and the method returns true in every case.
	 */
	public boolean loadMessages(){
			try {
				items = (ArrayList<ScanReport>)AppHelper.loadObject(getActivity(), Constants.PrefKey.MSGINFO.name());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		return true;
	}
	
	/**
	 * Synchronized on the fragment so that two refreshes cannot interleave their clear and refill.
	 * The adapter is refilled in place, its selection count reset to zero, and it is redrawn.
	 * Before onCreateView has run the adapter is null, and only items is reloaded. The method
	 * always returns true.
	 */
	public synchronized boolean refreshList(){
		if (loadMessages()){
        if (adapter!=null){
            adapter.clear();
            adapter.addAll(items);
            adapter.setSelectedCount(0);
            adapter.notifyDataSetChanged();
        }
		}
        return true;
	}
	


}
