/*
 * Shows the whitelisted entries read from the app database in a swipeable list and lets the user
 * either drop an entry from the whitelist or delete what it points to. Each row's swipe menu has
 * two items: index 0 only removes the whitelist entry, while index 1 deletes the file or
 * uninstalls the package and removes the entry once that succeeds. The chosen row is kept in
 * selectedPosition, which the swipe handler sets before the delete starts and which onResult and
 * onActivityResult read later to know which row to drop. A delete that reports PERMISSION asks for
 * a document tree grant under request 4 and then retries, and an uninstall reports back under
 * request 1001.
 */
package com.talvivo.gloantivirus;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.talvivo.UIContent.ViewLog;
import com.talvivo.UIHelper.SwipeMenuListView;
import com.systweak.androidantimalware.AppDeleteTask;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.CrashHandler;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.SwipeMenu;
import com.systweak.androidantimalware.SwipeMenuCreator;
import com.systweak.androidantimalware.SwipeMenuItem;
import com.afollestad.materialdialogs.MaterialDialog;
import com.systweak.androidantimalware.ScanListener;
import com.systweak.androidantimalware.SdCardUtils;

import java.util.ArrayList;
import java.util.List;

public class WhiteList extends BaseActivity implements ScanListener {

    /**
     * Both views are assigned by id through WhiteList_ViewBinding, which uses an optional lookup.
     */
    @BindView(R.id.white_list)
    SwipeMenuListView malwareList;
    @BindView(R.id.empty_text)
    TextView emptyTxt;

    /**
     * Created only when the whitelist has rows, so removeFromWhiteList can only run after that.
     */
    private ViewLog adapter;
    /**
     * -1 until a delete is chosen; the swipe handler sets it before removeApp so later callbacks
     * remove the right row.
     */
    private int selectedPosition=-1;
    /**
     * Stays null when the cursor is null or empty.
     */
    private List<AppInfo> apps=null;
    @Override
    protected int getLayoutResId() {
        return R.layout.whitelist;
    }
    /**
     * Converts density-independent pixels to pixels with the display metrics, truncating: 90 dp at
     * density 2.0 gives 180 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Files (isFile true) are deleted in an AppDeleteTask that reports to onResult. Installed
     * packages go to the system uninstall screen with EXTRA_RETURN_RESULT, so the result code
     * shows whether the uninstall happened.
     */
    public void removeApp(AppInfo info){
        if (info.isFile) {
            List<AppInfo> list = new ArrayList<>();
            list.add(info);
            // Takes selectedPosition as it is now, so the caller must set it first.
            AppDeleteTask task=new AppDeleteTask(this,selectedPosition,this);
            task.execute(list);
        } else {
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            intent.setData(Uri.parse("package:" + info.packageName));
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            startActivityForResult(intent, 1001);

        }
    }
    /**
     * Progress from the delete task is ignored.
     */
    @Override
    public void onProgress(int progress) {

    }

    /**
     * Receives the AppHelper.STATUS from AppDeleteTask; statuses other than PERMISSION and SUCCESS
     * do nothing.
     */
    @Override
    public void onResult(Object object) {
        AppHelper.STATUS status=(AppHelper.STATUS) object;
        switch (status){
            case PERMISSION:
                // Builds a dialog that explains the needed storage access, with an illustration,
                // and lets the user open the folder picker or cancel.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.title(R.string.needsaccess);
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.lexadrawer, null);
                builder.customView(layout, true);
                TextView text=(TextView) layout.findViewById(R.id.description);
                text.setText(getResources().getString(R.string.needsaccesssummary)+getResources().getString(R.string.needsaccesssummary1));
                ImageView image=(ImageView) layout.findViewById(R.id.icon);
                image.setImageResource(R.drawable.sd_operate_step);
                builder.positiveColor(Color.BLACK);
                builder.negativeColor(Color.BLACK);
                builder.positiveText(R.string.open);
                builder.negativeText(R.string.cancel);
                builder.callback(new MaterialDialog.ButtonCallback() {
                    // ACTION_OPEN_DOCUMENT_TREE exists from API 21 on; the picker result comes
                    // back as request 4.
                    @TargetApi(21)
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(intent, 4);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Cancelling only logs, so the entry stays in both the list and the
                        // whitelist.
                        AppHelper.writeLog("SAF Permission Denied");
                    }
                });
                builder.build().show();
                break;
            case SUCCESS:
                // The app name of the selected row is the key used to delete the database entry.
                removeFromWhiteList(selectedPosition,apps.get(selectedPosition).appName);
                break;
        }

    }

    @TargetApi(21)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (4 == requestCode) {
            // Saves the granted tree permission, then runs a new delete task for the same selected
            // row.
            SdCardUtils.saveUriPermission(requestCode,resultCode,data,this);
            List<AppInfo> list = new ArrayList<>();
            list.add(apps.get(selectedPosition));
            AppDeleteTask task = new AppDeleteTask(this, selectedPosition, this);
            task.execute(list);
        }
        else if (1001 == requestCode && resultCode == RESULT_OK) {
            removeFromWhiteList(selectedPosition,apps.get(selectedPosition).appName);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes uncaught exceptions on threads without their own handler to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this,getClass()));
        setTitle(getString(R.string.white_list));
        // Maps the columns app_name, pn, mt, isApk and path to AppInfo; an isApk value of 1 marks
        // a file rather than an installed package.
        Cursor items = UILApplication.getInstance().database.getWhiteList();
        if (items != null && items.getCount() != 0) {
                apps=new ArrayList<>();
                for (int i = 0; i < items.getCount(); i++) {
                    items.moveToPosition(i);
                    AppInfo info=new AppInfo();
                    info.appName=items.getString(items.getColumnIndex("app_name"));
                    info.packageName=items.getString(items.getColumnIndex("pn"));
                    info.malwareType=items.getString(items.getColumnIndex("mt"));
                    info.isFile=items.getInt(items.getColumnIndex("isApk"))==1;
                    info.sourceDir=items.getString(items.getColumnIndex("path"));
                    apps.add(info);
                }
                 if(apps.size()!=0){
                     adapter=new ViewLog(this,apps);
                     malwareList.setAdapter(adapter);
                     SwipeMenuCreator creator = new SwipeMenuCreator() {

                         @Override
                         public void create(SwipeMenu menu) {
                             // create "remove" item
                             SwipeMenuItem removeItem = new SwipeMenuItem(
                                     getApplicationContext());
                             // The gray "remove" item is added first and the red delete icon
                             // second, and that order gives the indexes 0 and 1 used in the click
                             // handler.
                             removeItem.setBackground(new ColorDrawable(Color.rgb(
                                     0xC9, 0xC9, 0xCE)));
                             // Both items are 90 dp wide.
                             removeItem.setWidth(dpToPx(90));
                             removeItem.setTitle(getString(R.string.remove_whitelist));
                             removeItem.setTitleSize(18);
                             removeItem.setTitleColor(Color.WHITE);
                             // add to menu
                             menu.addMenuItem(removeItem);
                             // create "delete" item
                             SwipeMenuItem deleteItem = new SwipeMenuItem(
                                     getApplicationContext());
                             deleteItem.setBackground(new ColorDrawable(Color.rgb(
                                     0xF9, 0x3F, 0x25)));
                             // set item width
                             deleteItem.setWidth(dpToPx(90));
                             // set a icon
                             deleteItem.setIcon(R.mipmap.ic_delete);
                             // add to menu
                             menu.addMenuItem(deleteItem);
                         }
                     };
                     // set creator
                     malwareList.setMenuCreator(creator);
                     malwareList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                         @Override
                         public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                             // Indexes follow the order of menu.addMenuItem: 0 is remove, 1 is delete.
                             switch (index) {
                                 case 0:
                                     removeFromWhiteList(position, apps.get(position).appName);
                                     break;
                                 case 1:
                                     // Records the row so the delete callbacks can find it after
                                     // the asynchronous task or the uninstall screen returns.
                                     selectedPosition = position;
                                     removeApp(apps.get(position));
                                     break;
                             }
                             return false;
                         }
                     });
                 }
        }
        else{
            // Shown when the cursor is null or has no rows.
            malwareList.setVisibility(View.GONE);
            emptyTxt.setVisibility(View.VISIBLE);
        }
        // Closed only after every row has been copied into an AppInfo.
        if (items != null)
            items.close();
    }
    @Override
    protected boolean hasBackNavigation() {
        return true;
    }
    /**
     * Deletes the database entry by app name rather than by package, drops the row at position
     * from the list backing the adapter and refreshes it. When the last row goes, the empty text
     * replaces the list.
     */
    void removeFromWhiteList(int position,String name){
        UILApplication.getInstance().database.deleteWhiteListEntry(name);
        apps.remove(position);
        adapter.notifyDataSetChanged();
        if(apps.size()==0){
            malwareList.setVisibility(View.GONE);
            emptyTxt.setVisibility(View.VISIBLE);
        }

    }
}
