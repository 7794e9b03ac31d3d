/*
 * Lists device settings split into insecure and secure groups, each in its own list view inside a
 * scroll view, and shows the insecure count on the host TabsFragment's badge. refreshList reloads
 * the items from SettingsUtil, rebuilds both adapters, hides empty sections and sizes each list to
 * its full content height. It runs on every resume and on every connectivity broadcast. The
 * receiver for those broadcasts is registered in onResume and removed in onPause, so it is live
 * only while the fragment is resumed.
 */
package com.talvivo.gloantivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.systweak.androidantimalware.BaseFragment;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.CrashHandler;
import com.systweak.androidantimalware.InsecureItemAdapter;
import com.systweak.androidantimalware.ResultData;
import com.systweak.androidantimalware.SecureItemAdapter;
import com.systweak.androidantimalware.SettingsUtil;

import java.util.ArrayList;
import java.util.List;

public class SecurityFragment extends BaseFragment {

  @BindView(R.id.non_secure_header)
  TextView header;
  @BindView(R.id.in_secure_list)
  ListView insercureListView;
  @BindView(R.id.secure_list)
  ListView secureListView;
  @BindView(R.id.scrollView)
  ScrollView scrollView;
  @BindView(R.id.linear)
  LinearLayout linear;

  private TabsFragment tabsFragment;

  private final String TAG = " SecurityFragment";


  ArrayList<ResultData> allSettings = null;
  List<ResultData> secureItems = null;
  List<ResultData> insecureItems = null;
  SecureItemAdapter secureAdapter = null;
  InsecureItemAdapter insecureAdapter = null;
  IntentFilter filter;
  private WifiConnectionReceiver wifiReceiver;

  /**
   * Sets a list's height to the sum of its rows so that it shows every row without scrolling
   * inside the scroll view. Each row is measured with no height limit, then a 30 px base and the
   * dividers between rows are added. For example, three rows of 100 px with a 2 px divider give 30
   * + 300 + 4 = 334 px. A list with no adapter is left unchanged.
   */
  public static void setListViewHeight(ListView listView) {
    ListAdapter adapter = listView.getAdapter();
    if (adapter == null) {
      return;
    }
    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
    int totalHeight = 30;
    View view = null;
    for (int i = 0; i < adapter.getCount(); i++) {
      // The previous row view is passed back for reuse, so the adapter may measure one view in
      // turn for each position.
      view = adapter.getView(i, view, listView);
      // Layout params are set only on the first row; if the adapter reuses that view, the later
      // rows keep the same params.
      if (i == 0) view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
      view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
      totalHeight += view.getMeasuredHeight();
    }
    ViewGroup.LayoutParams params = listView.getLayoutParams();
    params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
    listView.setLayoutParams(params);
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    secureListView.setOnTouchListener(new View.OnTouchListener() {
      // Setting on Touch Listener for handling the touch inside ScrollView
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Disallow the touch request for parent scroll on touch of child view
        v.getParent().requestDisallowInterceptTouchEvent(true);
        // Returning false leaves the event to the list itself, so the list still scrolls while its
        // parent stays still.
        return false;
      }
    });
    insercureListView.setOnTouchListener(new View.OnTouchListener() {
      // Setting on Touch Listener for handling the touch inside ScrollView
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Disallow the touch request for parent scroll on touch of child view
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
      }
    });

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_security, container, false);
    ButterKnife.bind(this, root);

    return root;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Replaces the process-wide default handler for uncaught exceptions, not only this fragment's.
    Thread.setDefaultUncaughtExceptionHandler(
        new CrashHandler(getActivity(), this.getClass()));
    // The filter and the receiver are built once here and reused by each onResume and onPause
    // pair.
    filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    wifiReceiver = new WifiConnectionReceiver();

  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

  }

  @Override
  public void onPause() {
    super.onPause();
    // Must pair with the registration in onResume; unregistering a receiver that is not registered
    // throws IllegalArgumentException.
    getActivity().unregisterReceiver(wifiReceiver);

  }

  @Override
  public void onResume() {
    super.onResume();
    getActivity().registerReceiver(wifiReceiver, filter);
    refreshList();
  }

  /**
   * Needs the fragment's view to exist, because it finds the section containers through getView.
   */
  void refreshList() {

    loadSettings();
    // These casts hold because loadSettings always fills both fields with ArrayLists.
    secureAdapter = new SecureItemAdapter(getActivity(), (ArrayList<ResultData>) secureItems);
    insecureAdapter = new InsecureItemAdapter(getActivity(), (ArrayList<ResultData>) insecureItems);
    // With no insecure items, the header shows the secure message and the insecure section is
    // hidden; otherwise that list gets its adapter and is sized to its rows.
    if (insecureItems.size() == 0) {
      header.setText(getString(R.string.secure_info));
      (getView().findViewById(R.id.in_secure_linear)).setVisibility(View.GONE);

    } else {
      header.setText(getString(R.string.result_info));
      (getView().findViewById(R.id.in_secure_linear)).setVisibility(View.VISIBLE);
      insercureListView.setAdapter(insecureAdapter);
      setListViewHeight(insercureListView);
    }


    if (secureItems.size() == 0) {
      (getView().findViewById(R.id.secure_linear)).setVisibility(View.GONE);
    } else {
      (getView().findViewById(R.id.secure_linear)).setVisibility(View.VISIBLE);
      secureListView.setAdapter(secureAdapter);
      setListViewHeight(secureListView);


    }


    // loadSettings has just set tabsFragment, so the badge shows the insecure count and is hidden
    // when the count is zero.
    if (tabsFragment != null) {
      tabsFragment.securityCountText.setText("" + insecureItems.size());
      if (insecureItems.size() == 0) {
        tabsFragment.securityCountText.setVisibility(View.GONE);
      } else {
        tabsFragment.securityCountText.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Builds fresh lists on each call so a refresh keeps nothing from an earlier one; isInsecure
   * sends each setting to exactly one of the two lists.
   */
  void loadSettings() {
    secureItems = new ArrayList<>();
    insecureItems = new ArrayList<>();

    allSettings = SettingsUtil.getSettingItems(getActivity());
    AppHelper.writeLog("Size of settings======" + allSettings.size());


    for (ResultData item : allSettings) {
      if (item.isInsecure())
        insecureItems.add(item);
      else secureItems.add(item);
    }

    // The host activity must be a TabsFragment, or this cast throws.
    tabsFragment = (TabsFragment) getActivity();


  }

  /**
   * An inner class so it can call refreshList on its fragment; it is registered only for
   * connectivity changes.
   */
  public class WifiConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      refreshList();
    }
  }
}
