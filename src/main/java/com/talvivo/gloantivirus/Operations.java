/*
 * Holds lists of scan items and handlers, and exposes scanning routines implemented in the native
 * "Operations" library. It also has helpers that prepare database and asset files on disk.
 * getDatabaseCopyPath returns a database path under the app's databases directory, copying the
 * file from the files directory on first use. getDatabaseStatus reports the stored version only
 * when the database file exists.
 */
package com.talvivo.gloantivirus;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.systweak.androidantimalware.ScanItem;
import com.systweak.androidantimalware.ScanHandler;
import com.systweak.androidantimalware.PreferenceStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class Operations {
    public ArrayList<ScanItem> itemList = new ArrayList();
    public ScanItem[] itemArray = new ScanItem[1];
    public ArrayList<ScanItem> secondItemList = new ArrayList();
    public ArrayList<ScanHandler> handlerList = new ArrayList();
    ScanHandler currentHandler = null;
    public ArrayList<ScanItem> pendingItemList = new ArrayList();
    public  ArrayList<ScanItem> completedItemList = new ArrayList();


    public  void clearState() {

    }

    static {
        // Loaded once, when the class is first initialized, before any native method can run. If
        // the library cannot be loaded, class initialization fails.
        System.loadLibrary("Operations");
    }

    public native void IsMaliciousManifestCompoenet();


    public  File getDatabaseFile(Context context, String databaseName) {
        return context.getDatabasePath(databaseName);
    }

    /**
     * The version comes from PreferenceStore, not from the file, so it is -1 only when the file is
     * missing.
     */
    public int getDatabaseStatus(Context context, String databaseName) {
        File file = getDatabaseFile(context, databaseName);
        return file.exists() ? PreferenceStore.getDbVersion() : -1;

    }

    /**
     * If the destination already exists, its path is returned without copying. Otherwise the file
     * is copied from the files directory, and null is returned if the copy throws.
     */
    public String getDatabaseCopyPath(Context context) {
        String databasePath;
        File sourceDbFile = new File(context.getFilesDir(), "dest.sqLiteDatabase");
        Environment.getDataDirectory();
        sourceDbFile.getAbsolutePath();

        if (Build.VERSION.SDK_INT < 4.2) {
            databasePath = "data/" + context.getPackageName() + "/databases/dest.sqLiteDatabase";
        } else {
            // Creates the databases directory first, because FileOutputStream does not create
            // missing parent directories.
            if (!new File(context.getApplicationInfo().dataDir, "databases/").exists()) {
                new File(context.getApplicationInfo().dataDir, "databases/").mkdirs();
            }
            databasePath = context.getApplicationInfo().dataDir + "/databases/dest.sqLiteDatabase";
        }


        File dbFile = new File(databasePath);
        if (dbFile.exists()) {
            return dbFile.getAbsolutePath();
        } else {
            try (FileChannel src = new FileInputStream(sourceDbFile).getChannel();
                 FileChannel dest = new FileOutputStream(dbFile).getChannel()) {
                dest.transferFrom(src, 0, src.size());

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return dbFile.getAbsolutePath();


        }

    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1. It returns true after flushing, and false
     * on any IOException. Both streams are closed by try-with-resources either way.
     */
    public boolean copyAssetToFile(Context context, String inputPath, String outputPath) {
        try (InputStream inputStream = context.getAssets().open(inputPath);
             OutputStream outputStream = new FileOutputStream(outputPath)) {
            Log.v("Tag assets", outputStream.toString());
            byte[] buff = new byte[1024];
            int len;
            while ((len = inputStream.read(buff)) > 0) {
                outputStream.write(buff, 0, len);
            }
            outputStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public native boolean isRecordExistInCache(String filePath, String MD5Hash);

    public native void filComponent(String filePath);

    public native void scanCache(String MD5Hash, String sha256Hash);

}
