/*
 * Shows the malware found by a scan in a swipe list and lets the user whitelist, delete or
 * uninstall each entry, or clean all entries at once. onCreate filters the passed-in list down to
 * files and still-installed packages, and onActivityCreated builds the adapter and the swipe menu.
 * Removals go through setSelectedPosition and then refreshAfterRemoval, which drops that row,
 * saves the rest and leaves the screen when the list empties. Files are removed by AppDeleteTask,
 * which reports back through onProgress and onResult; apps go through the system uninstall screen
 * (request 1001), while request 4 returns a granted document-tree permission.
 */
package com.talvivo.gloantivirus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvivo.UIContent.ViewLog;
import com.talvivo.UIHelper.SwipeMenuListView;
import com.systweak.androidantimalware.AppDeleteTask;
import com.systweak.androidantimalware.ApkParserTask;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.BaseFragment;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.CrashHandler;
import com.afollestad.materialdialogs.MaterialDialog;
import com.systweak.androidantimalware.PreferenceStore;
import com.systweak.androidantimalware.Removable;
import com.systweak.androidantimalware.ScanListener;
import com.systweak.androidantimalware.SdCardUtils;
import com.systweak.androidantimalware.SwipeMenu;
import com.systweak.androidantimalware.SwipeMenuCreator;
import com.systweak.androidantimalware.SwipeMenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScanResults extends BaseFragment implements ScanListener, Removable {

  @BindView(R.id.object_scanned)
  TextView objectScanTxt;
  @BindView(R.id.malware_found)
  TextView malwareFoundTxt;
  @BindView(R.id.malware_list)
  SwipeMenuListView malwareList;
  @BindView(R.id.object_scanned_linear)
  LinearLayout objectScannedLinear;

  /**
   * Starts from the stored file count and is raised to malwareCount in updateCounters when it is
   * smaller, so the shown scanned total never falls below the found total.
   */
  int scannedCount = 0;
  int malwareCount = 0;
  /**
   * Holds only the entries kept by filterInstalled; row positions in the list view index straight
   * into it.
   */
  List<AppInfo> resultItems = null;
  ViewLog resultAdapter = null;

  /**
   * True during a clean-all run; refreshAfterRemoval then restarts cleanup on the remaining items
   * after each removal made with isSdCard false, which is how finished uninstalls move the chain
   * along.
   */
  private boolean cleanAll = false;
  private TabsFragment tabsFragment;


  /**
   * On a press, asks the touched view group's parents not to intercept the gesture, so a scrolling
   * parent does not take the swipe; returning false leaves normal handling to the list.
   */
  private View.OnTouchListener touchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
      int action = event.getAction();
      if (action == MotionEvent.ACTION_DOWN) {
        if (view instanceof ViewGroup) ((ViewGroup) view).requestDisallowInterceptTouchEvent(true);
      }
      return false;
    }
  };


  /**
   * Index of the single file being deleted, or -1 when the whole list is cleaned or an app is
   * uninstalled; it is saved across recreation under "del_pos" and passed to AppDeleteTask.
   */
  int deletePosition = -1;


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (savedInstanceState != null) {
      AppHelper.writeLog(ScanResults.this.getClass().getSimpleName() + " onSaveInstanceState is called");
      // Restores the index so a permission result arriving after recreation still targets the same
      // item.
      deletePosition = savedInstanceState.getInt("del_pos");
    }

    updateCounters();

    // The adapter is given resultItems itself, so removals from that list show up after
    // notifyDataSetChanged.
    resultAdapter = new ViewLog(getActivity(), resultItems);
    malwareList.setAdapter(resultAdapter);

    SwipeMenuCreator creator = new SwipeMenuCreator() {
      @Override
      public void create(SwipeMenu menu) {
        // create "whitelist" item
        SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
        openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
        // Converts 90 dp to pixels; at density 3.0 that gives 270 px.
        openItem.setWidth(dpToPx(90));
        openItem.setTitle(getString(R.string.Whitelist));
        openItem.setTitleSize(18);
        openItem.setTitleColor(Color.WHITE);
        menu.addMenuItem(openItem);
        // create "delete" item
        SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());

        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
        // set item width
        deleteItem.setWidth(dpToPx(90));
        // set an icon
        deleteItem.setIcon(R.mipmap.ic_delete);
        // add to menu
        menu.addMenuItem(deleteItem);

      }
    };

    // set creator
    malwareList.setMenuCreator(creator);
    // listen for menu item clicks
    malwareList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

        // index follows the order in which the creator added the items: 0 is Whitelist and 1 is
        // delete.
        switch (index) {
          case 0:
            // whitelist
            cleanAll = false;
            recordAction(resultItems.get(position).isFile, position, resultItems.get(position).packageName, resultItems.get(position).appName, resultItems.get(position).signature, resultItems.get(position).sourceDir);

            break;
          case 1:
            // delete
            if (resultItems.get(position).isFile) {
              deletePosition = position;
              cleanAll = false;
              List<AppInfo> deletedItem = new ArrayList<>();
              deletedItem.add(resultItems.get(deletePosition));
              startCleanup(deletedItem);
            } else {
              deletePosition = -1;
              cleanAll = false;
              uninstallApp(position, resultItems.get(position).packageName);
            }
            break;
        }

        // false : close the menu; true : not close the menu
        return false;
      }
    });

    malwareList.setOnTouchListener(touchListener);


  }

  /**
   * Adds the entry to the database whitelist, storing isSdCard as 1 or 0, then drops the row the
   * same way a deletion does.
   */
  private void recordAction(final boolean isSdCard, final int pos, final String packageName, final String appName,
      final String signature, final String sourceDir) {
    UILApplication instance = UILApplication.getInstance();
    instance.database.addToWhitelist(packageName, appName, signature, sourceDir, isSdCard ? 1 : 0);
    setSelectedPosition(pos);
    refreshAfterRemoval(isSdCard);
  }

  /**
   * For example, 90 dp at density 2.0 gives 180 px, and the float result is truncated.
   */
  private int dpToPx(int dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled results are ignored, as is any result after the list has emptied, because the code
    // below indexes into resultItems.
    if (resultCode != Activity.RESULT_OK) {
      return;
    }

    if (resultItems.size() == 0) return;

    // Request 4 comes from the document-tree picker opened by onResult's PERMISSION dialog. After
    // the granted permission is saved, the delete that needed it is retried, either the single
    // item at deletePosition or, during clean-all, the whole list.
    if (4 == requestCode) {
      SdCardUtils.saveUriPermission(requestCode, resultCode, data, getActivity());
      if (!cleanAll) {
        List<AppInfo> deletedItem = new ArrayList<>();
        deletedItem.add(resultItems.get(deletePosition));
        startCleanup(deletedItem);
      } else
        startCleanup(resultItems);

    } else if (requestCode == 1001) {
      refreshAfterRemoval(false);
    }
  }


  /**
   * Bound to the clean_now view by ScanResults_ViewBinding.
   */
  @OnClick
  void cleanNow() {
    // A deletePosition of -1 makes onResult's SUCCESS branch go on to uninstall the remaining apps
    // once the file deletes finish.
    deletePosition = -1;
    cleanAll = true;
    startCleanup(resultItems);
  }

  /**
   * Row that the next refreshAfterRemoval drops; -1 means nothing is dropped.
   */
  private int selectedPosition = -1;

  @Override
  public void onProgress(int position) {
    setSelectedPosition(position);
    refreshAfterRemoval(true);
  }

  public void setSelectedPosition(int position) {
    this.selectedPosition = position;
  }

  public int getSelectedPosition() {
    return selectedPosition;
  }

  /**
   * Does nothing for a negative position. With 3 items and position 1, for example, the second row
   * is removed, malwareCount becomes 2, the counters update and the two remaining items are saved;
   * if cleanAll is set and isSdCard is false, cleanup restarts on those two.
   */
  private void refreshAfterRemoval(boolean isSdCard) {
    int position = getSelectedPosition();

    if (position >= 0) {
      resultItems.remove(position);
      malwareCount = resultItems.size();
      resultAdapter.notifyDataSetChanged();
      updateCounters();
      // An empty list is not saved; showEmptyState deletes the saved file instead.
      if (resultItems.size() == 0) {
        showEmptyState();
      } else {
        try {
          AppHelper.saveObject(getActivity(), Constants.PrefKey.SAVEMALWARES.name(), resultItems);
        } catch (IOException e) {
          e.printStackTrace();
        }
        if (cleanAll && !isSdCard) {
          startCleanup(resultItems);
        }
      }

    }
  }

  void startCleanup(List<AppInfo> itemList) {
    // deletePosition is read at this point, so callers set it before calling.
    new AppDeleteTask(getActivity(), deletePosition, this).execute(itemList);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_scan_result, container, false);
    ButterKnife.bind(this, root);
    return root;
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    AppHelper.writeLog(ScanResults.this.getClass().getSimpleName() + " onSaveInstanceState is called");
    // Saved so a recreated fragment still knows which single item a pending storage-permission
    // request refers to.
    outState.putInt("del_pos", deletePosition);

  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Replaces the process-wide default handler for uncaught exceptions, not only this fragment's.
    Thread.setDefaultUncaughtExceptionHandler(
        new CrashHandler(getActivity(), this.getClass()));
    resultItems = new ArrayList<>();
    scannedCount = PreferenceStore.getFilesCount();
    // The arguments must carry this list; a missing bundle or key ends in an exception before
    // filtering.
    List<AppInfo> resultUninstalled = (List<AppInfo>) this.getArguments().getSerializable(Constants.ExtraKey.INFO_LIST.name());
    filterInstalled(resultUninstalled);

    malwareCount = resultItems.size();
  }

  void updateCounters() {

    // Only hides the row; nothing in this class makes it visible again.
    if (scannedCount == 0) objectScannedLinear.setVisibility(View.GONE);
    if (malwareCount > scannedCount) {
      scannedCount = malwareCount;
    }
    objectScanTxt.setText(String.valueOf(scannedCount));
    malwareFoundTxt.setText(String.valueOf(malwareCount));
  }

  /**
   * Keeps every file entry and only those app entries whose package is still installed. For
   * example, two files and three apps, one of them since uninstalled, leave four entries. When
   * nothing is left, the saved list is deleted.
   */
  private void filterInstalled(List<AppInfo> apps) {
    final List<AppInfo> installed = new ArrayList<>();
    for (AppInfo info : apps) {
      if (info.isFile) {
        installed.add(info);
      } else {
        if (ApkParserTask.isPackageInstalled(getActivity().getApplicationContext(), info.packageName))
          installed.add(info);
      }
    }
    if (installed.size() == 0) {
      AppHelper.deleteFile(getActivity(), Constants.PrefKey.SAVEMALWARES.name());
    }

    resultItems = new ArrayList<>(installed);

  }

  private void showEmptyState() {
    AppHelper.deleteFile(getActivity(), Constants.PrefKey.SAVEMALWARES.name());

    // Posted to the handler so it runs after the current work finishes; the host activity must be
    // a TabsFragment or the cast throws. This is also the only place that sets tabsFragment.
    final Runnable r = new Runnable() {
      public void run() {
        tabsFragment = (TabsFragment) getActivity();
        tabsFragment.updateTabBackground(false, false);
        tabsFragment.onBackPressed();
        tabsFragment.showRateDialog();

      }
    };

    new Handler().post(r);

  }

  /**
   * A package that is already gone is dropped from the list at once. Otherwise the system
   * uninstall screen opens, with EXTRA_RETURN_RESULT set so it reports back as request 1001.
   */
  public void uninstallApp(final int position, String packageName) {
    setSelectedPosition(position);
    if (!ApkParserTask.isPackageInstalled(getActivity(), packageName)) {
      refreshAfterRemoval(false);
    } else {
      Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
      uninstallIntent.setData(Uri.parse("package:" + packageName));
      uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
      getActivity().startActivityForResult(uninstallIntent, 1001);
    }
  }

  @Override
  public void onResult(Object result) {
    // result must be an AppHelper.STATUS, or the cast throws.
    switch ((AppHelper.STATUS) result) {
      // After a clean-all delete (deletePosition below 0), starts uninstalling the first remaining
      // app entry; each uninstall result then continues the chain through refreshAfterRemoval.
      case SUCCESS:
        if (deletePosition < 0) {
          for (int i = 0; i < resultItems.size(); i++) {
            if (!resultItems.get(i).isFile) {
              uninstallApp(i, resultItems.get(i).packageName);
              break;
            }
          }
        }

        break;

      // The task lacked storage write access. This dialog explains that, and its positive button
      // opens the document-tree picker, whose result returns as request 4.
      case PERMISSION:
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

        builder.title(R.string.needsaccess);
        View customView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.lexadrawer, null);
        builder.customView(customView, true);

        TextView descTxt = (TextView) customView.findViewById(R.id.description);

        descTxt.setText(getActivity().getResources().getString(R.string.needsaccesssummary) + getActivity().getResources().getString(R.string.needsaccesssummary1));
        ImageView img = (ImageView) customView.findViewById(R.id.icon);
        img.setImageResource(R.drawable.sd_operate_step);
        builder.positiveColor(Color.BLACK);
        builder.negativeColor(Color.BLACK);

        builder.positiveText(R.string.open);
        builder.negativeText(R.string.cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {

          @Override
          public void onPositive(MaterialDialog dialog) {
            Intent intent;
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            getActivity().startActivityForResult(intent, 4);

          }

          @Override
          public void onNegative(MaterialDialog dialog) {
            AppHelper.writeLog("SAF Permission Denied");
          }

        });

        MaterialDialog dialog = builder.build();

        dialog.show();
        break;

    }
  }

  @Override
  public void remove() {
    // tabsFragment is assigned only in showEmptyState's posted runnable, so that must have run
    // before this call.
    tabsFragment.onBackPressed();
  }
}
