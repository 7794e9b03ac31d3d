/*
 * Backs a list of detected malware entries, held as AppInfo records, and builds one row per entry
 * from the malware_list_item layout. getView reuses rows by keeping a ViewHolder as the view's
 * tag. It shades rows with two alternating translucent colours and fills in the name, malware type
 * and path. The icon is read from the APK file itself when the entry is a file, and from the
 * installed package otherwise. If the package lookup throws NameNotFoundException, the system
 * default icon is shown instead.
 */
package com.talvivo.UIContent;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talvivo.gloantivirus.R;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.SelectableAdapter;

import java.util.List;

/**
 * Adapter for the list of detected malware items.
 */
public class ViewLog extends SelectableAdapter
{
    
       /**
        * Held by reference and read directly by getCount and getView on each call, so changes to
        * the caller's list show up on the next redraw.
        */
       private final List<AppInfo> items;
        private Context            context;
        /** Inflater to instantiate layouts. */
        private LayoutInflater     inflater;
        
        /** Alternating row background colors. */
        private int[] rowColors = new int[]{0x30FFFFFF, 0x30808080};
        /**
         * The inflater is taken from the activity once here and reused for every new row.
         */
        public ViewLog(Activity activity, List<AppInfo> items){
            this.context = activity;
            this.items = items;
            inflater = activity.getLayoutInflater();
        }
            
        
        /**
         * Loads the icon of an APK file that is not installed.
         */
        private final Drawable loadArchiveIcon(String apk)
        {
            // Stays null when the archive cannot be parsed, and the row's image is then cleared by
            // setImageDrawable(null).
            Drawable icon = null;

            PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(apk,
                    PackageManager.GET_ACTIVITIES);
            if (pkgInfo != null)
            {
                ApplicationInfo appInfo = pkgInfo.applicationInfo;
                // Archive info carries no source paths, so pointing sourceDir and publicSourceDir
                // at the APK lets loadIcon read the icon from that file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    appInfo.sourceDir = apk;
                    appInfo.publicSourceDir = apk;
                }
                icon = appInfo.loadIcon(context.getPackageManager());
            }

            return icon;
        }
        
        
        public AppInfo getMalwareItem(int position)
        {
            return items.get(position);
        }

        @Override
        public boolean isSelectable(int position)
        {
            // Every row can be selected, whatever its content.
            return true;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return getMalwareItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, so an entry's id changes when items before it are
            // added or removed.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolder holder = null;
            // A row is inflated only when no recycled view is offered. Its holder is stored as the
            // tag so that later reuse skips the view lookups.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.malware_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
             else
            {
             holder = (ViewHolder) convertView.getTag();
            }
            // With two colours, position 3 gives 3 % 2 = 1, the grey shade, and position 4 gives
            // 0, the white one; both have alpha 0x30.
            int colorPos = position % rowColors.length;
            convertView.setBackgroundColor(rowColors[colorPos]);
            try
            {
                 Drawable appIcon = null;
                 // loadArchiveIcon declares no checked exception, so the catch below serves only
                 // the installed-package lookup; a null archive icon gets no fallback.
                 if(getMalwareItem(position).isFile){
                 appIcon = loadArchiveIcon(getMalwareItem(position).sourceDir);
                 } else {
                 appIcon = AppHelper.getAppIcon(context, getMalwareItem(position).packageName);
                 }
                holder.appIcon.setImageDrawable(appIcon);
            }
            catch (PackageManager.NameNotFoundException nnfe)
            {
                holder.appIcon.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            holder.appName.setText(getMalwareItem(position).appName);
            holder.malwareType.setText(getMalwareItem(position).malwareType);
            holder.path.setText(getMalwareItem(position).sourceDir);
            return convertView;
        }
        
        /**
         * The fields stay package-private because ViewLog$ViewHolder_ViewBinding, in the same
         * package, assigns them directly when ButterKnife.bind runs in the constructor.
         */
        static class ViewHolder
        {
            @BindView(R.id.app_name)
            TextView  appName;
            @BindView(R.id.app_icon)
            ImageView appIcon;
            @BindView(R.id.malware_type)
            TextView  malwareType;
            @BindView(R.id.path)
            TextView  path;

            public ViewHolder(View view)
            {
                ButterKnife.bind(this, view);
            }
        }
}
