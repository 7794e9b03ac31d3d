/*
 * Reacts to package broadcasts and keeps a serialized AppInfo list under the APPSINFO key in step
 * with them. On removal it drops the matching installed-package entry, its database entry and its
 * saved malware record. On install it builds an AppInfo from PackageManager; whitelisted apps and
 * apps installed while real-time protection is off are only recorded. Otherwise it checks the
 * APK's manifest digests and then its dex and resources entries against stored data, and on a
 * match it marks the app as malware, saves it and opens the Uninstaller screen. Errors are only
 * printed.
 */
package com.talvivo.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.talvivo.UIContent.Uninstaller;
import com.talvivo.gloantivirus.UILApplication;
import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.Constants.PrefKey;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.PreferenceStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;

public class AppsReceiver extends WakefulBroadcastReceiver {

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver context
     * rather than an activity.
     */
    private void startUninstallerActivity(Context context, String pn, String appName, String version, String mt, String sourceDir) {
        Intent i = new Intent(context, Uninstaller.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(Constants.ExtraKey.PN.name(), pn);
        i.putExtra(Constants.ExtraKey.APPNAME.name(), appName);
        i.putExtra(Constants.ExtraKey.MT.name(), mt);
        i.putExtra(Constants.ExtraKey.VERSION.name(), version);
        i.putExtra(Constants.ExtraKey.PATH.name(), sourceDir);
        context.startActivity(i);
    }

    /**
     * For data "package:com.example" the scheme-specific part is "com.example"; it returns null
     * when the intent has no data.
     */
    public static String getPackageNameFromIntent(Intent intent) {
        Uri data = intent.getData();
        return (data != null) ? data.getSchemeSpecificPart() : null;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = getPackageNameFromIntent(intent);
        AppHelper.writeLog("Uninstaller package name is empty====" + TextUtils.isEmpty(packageName));
        if (!TextUtils.isEmpty(packageName)) {
            try {
                List<AppInfo> items =null;
                // Stays null when nothing is saved yet, and in that case a removal changes
                // nothing.
                if (AppHelper.fileExists(context, PrefKey.APPSINFO.name()))
                    items =(List<AppInfo>) AppHelper.loadObject(context,PrefKey.APPSINFO.name());
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    if(items!=null) {
                        // Only installed-package entries (isFile false) can match. The loop stops
                        // at the first match, so removing inside it does not skip entries.
                        for (int i = 0; i < items.size(); i++) {
                            if (!items.get(i).isFile) {
                                String pn = items.get(i).packageName;
                                if (pn.equals(packageName)) {
                                    UILApplication.getInstance().database.deleteAppEntry(items.get(i).appName);
                                    items.remove(i);
                                    break;
                                }
                            }
                        }
                        // The saved malware list is updated with the package name and true.
                        if (AppHelper.fileExists(context, PrefKey.SAVEMALWARES.name())) {
                            List malwares=(List)AppHelper.loadObject(context, PrefKey.SAVEMALWARES.name());
                            Uninstaller.removeAndSave(malwares, packageName, true);
                        }
                        // An empty list deletes the file instead of saving it, so the next
                        // fileExists check is false.
                        if(items.size()!=0)
                            AppHelper.saveObject(context, PrefKey.APPSINFO.name(),items);
                        else
                            AppHelper.deleteFile(context, PrefKey.APPSINFO.name());
                    }
                } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                    // Asks for permissions and signatures; a package that is gone throws
                    // NameNotFoundException, which is caught below.
                    PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES);
                    if (info != null) {
                        AppInfo infoApp = new AppInfo();
                        infoApp.packageName = packageName;
                        infoApp.version = info.versionName;
                        infoApp.sourceDir = info.applicationInfo.sourceDir;
                        infoApp.appName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
                        infoApp.permissions = info.requestedPermissions;
                        AppHelper.writeLog("Apps Receiver Permissions====" + info.requestedPermissions);
                        // signatures may be null; signature is then left null.
                        Signature[] signatures=info.signatures;
                        infoApp.signature =signatures==null?null: UILApplication.getInstance().appData.computeSignatureHash(signatures);
                        // A new list is started when nothing was saved.
                        if (items==null)
                            items=new ArrayList<AppInfo>();
                        // Whitelisted apps are recorded without any scan.
                        if(UILApplication.getInstance().database.isWhitelisted(infoApp.packageName,infoApp.appName)) {
                            items.add(infoApp);
                            AppHelper.saveObject(UILApplication.getInstance().getApplicationContext(), PrefKey.APPSINFO.name(), items);
                        }
                        else if (PreferenceStore.isRealProtection()){
                            boolean isEicarFile=false;
                            // Every manifest entry's SHA1-Digest is compared with the stored SD
                            // category signatures, and the loop stops at the first match; entries
                            // without a digest are skipped.
                            Map<String,Attributes> attributesMap=UILApplication.getInstance().jarUtils.getManifestEntries(infoApp.sourceDir);
                            Collection<Attributes> attributesCollection=attributesMap.values();
                            HashMap cacheData=new HashMap<>();
                            // The SD category items are fetched once, before the loop, and reused
                            // for each entry.
                            cacheData.put(Constants.Category.SD,UILApplication.getInstance().appData.getCategoryItems(Constants.Category.SD));
                            for(Attributes attributes:attributesCollection) {
                                String hashValue = attributes.getValue("SHA1-Digest");
                                if (TextUtils.isEmpty(hashValue))
                                    continue;
                                ArrayList staticData = (ArrayList) cacheData.get(Constants.Category.SD);
                                isEicarFile = UILApplication.getInstance().appData.matchesSignature(hashValue, staticData);
                                if (isEicarFile)
                                    break;
                            }
                            attributesMap.clear();
                            if(isEicarFile){
                                infoApp.isMalware=true;
                                // A digest match is recorded under the fixed test-file malware
                                // type, saved, and then sent to the uninstaller.
                                infoApp.malwareType ="EICAR_Test_File";
                                items.add(infoApp);
                                AppHelper.saveObject(UILApplication.getInstance().getApplicationContext(), PrefKey.APPSINFO.name(), items);
                                startUninstallerActivity(context, infoApp.packageName, infoApp.appName, infoApp.version,infoApp.malwareType, infoApp.sourceDir);
                                return;
                            }
                            // The app is flagged only when both the classes.dex and resources.arsc
                            // queries return a cursor; the malware type comes from the "mt" column
                            // of the first resources row.
                            Cursor dexCursor = UILApplication.getInstance().appData.queryEntry(infoApp.sourceDir,"classes.dex");
                            if(dexCursor!=null) {
                                dexCursor.close();
                                Cursor resourceCursor = UILApplication.getInstance().appData.queryEntry(infoApp.sourceDir,"resources.arsc");
                                if (resourceCursor != null) {
                                    resourceCursor.moveToPosition(0);
                                    infoApp.isMalware = true;
                                    infoApp.malwareType = resourceCursor.getString(resourceCursor.getColumnIndex("mt"));
                                    resourceCursor.close();
                                    items.add(infoApp);
                                    AppHelper.saveObject(UILApplication.getInstance().getApplicationContext(), PrefKey.APPSINFO.name(), items);
                                    startUninstallerActivity(context, infoApp.packageName, infoApp.appName, infoApp.version, infoApp.malwareType, infoApp.sourceDir);
                                    return;
                                }
                            }
                            // No match: the app is stored as an ordinary entry.
                            items.add(infoApp);
                            AppHelper.saveObject(UILApplication.getInstance().getApplicationContext(), PrefKey.APPSINFO.name(), items);
                        }
                        else {
                            items.add(infoApp);
                            AppHelper.saveObject(UILApplication.getInstance().getApplicationContext(), PrefKey.APPSINFO.name(), items);
                        }

                    }
                } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    // A replaced package is only logged.
                    AppHelper.writeLog("Package is replaced with new Version");
                }

            } catch (PackageManager.NameNotFoundException e) {
                // Any failure ends the broadcast, and the saved list keeps whatever was last
                // written.
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
