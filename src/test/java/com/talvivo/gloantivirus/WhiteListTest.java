/*
 * Drives the whitelist screen under Robolectric against the app's real database, checking both
 * what the database holds and what the list shows. Entries are seeded with addToWhitelist, and the
 * screen is reached either through the tabs activity or built directly. Rows are then acted on
 * through their swipe menus. After every UI action the main looper is idled so posted refreshes
 * and dialogs have run before the assertions. The database rows and files on disk carry over
 * between steps within a test, so each step depends on the ones before it.
 */
package com.talvivo.gloantivirus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talvivo.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The whitelist screen: More → Whitelist, its rows, and the swipe actions Remove and Delete. */
@RunWith(RobolectricTestRunner.class)
public class WhiteListTest {

    /**
     * Supplies the external files directory for the saved apk and the package manager that is
     * shadowed to install and remove packages.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper; without this, list refreshes and dialogs posted
     * by a click would not have happened when the assertions run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads database truth rather than the screen: one app_name per whitelist row, in cursor
     * order, for example "[Trusted, saved.apk]". It gives an empty list when there are no rows,
     * and the cursor is closed so repeated calls inside idleUntil do not leak it.
     */
    private List<String> whitelisted() {
        List<String> names = new ArrayList<>();
        Cursor cursor = UILApplication.getInstance().database.getWhiteList();
        while (cursor.moveToNext())
            names.add(cursor.getString(cursor.getColumnIndex("app_name")));
        cursor.close();
        return names;
    }

    /**
     * Only counts row views currently attached to the ListView, not adapter items; this is enough
     * because the lists here hold at most two rows.
     */
    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        return names;
    }

    /** Taps item index of the swipe menu of row position (0 Remove, 1 Delete). */
    private static void tapMenu(ListView list, int position, int index) {
        // The row is taken to hold its swipe menu as child 1, whose children are the buttons, so
        // this depends on the row layout's child order. The idle afterwards lets the action's
        // effects settle.
        ViewGroup row = (ViewGroup) list.getChildAt(position);
        ((ViewGroup) row.getChildAt(1)).getChildAt(index).performClick();
        idle();
    }

    /**
     * setup() runs the activity through create, start and resume; the idle lets work it posted,
     * such as loading rows, finish.
     */
    private WhiteList openWhiteList() {
        WhiteList screen = Robolectric.buildActivity(WhiteList.class).setup().get();
        idle();
        return screen;
    }

    @Test
    public void moreOpensWhitelistWhereRemoveAndDeleteTakeAppsOff() throws Exception {
        // The last argument is 0 here for an installed-package entry and 1 below for a file entry;
        // the tests show Delete uninstalls the first kind and deletes the file of the second.
        UILApplication.getInstance().database.addToWhitelist("com.example.trusted", "Trusted", null,
                "/data/app/trusted.apk", 0);
        // The apk is a real file under the external files directory so the test can check that
        // Delete removes it from disk.
        File apk = TestSupport.makeApk(new File(app.getExternalFilesDir(null), "saved.apk"), new byte[1], new byte[2]);
        UILApplication.getInstance().database.addToWhitelist("saved.apk", "saved.apk", null, apk.getPath(), 1);

        Activity tabs = Robolectric.buildActivity(TabsFragment.class).setup().get();
        idle();
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(3).select();
        idle();
        tabs.findViewById(R.id.card_view2).performClick();
        // Robolectric only records the started intent, so the screen is built from that same
        // intent to receive whatever it carries.
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(WhiteList.class.getName(), next.getComponent().getClassName());

        WhiteList screen = Robolectric.buildActivity(WhiteList.class, next).setup().get();
        idle();
        ListView list = screen.findViewById(R.id.white_list);
        // Rows appear in the order the two entries were added.
        assertEquals("[Trusted, saved.apk]", rowNames(list).toString());

        // Row 0, button 0 is Remove on "Trusted": only the database entry goes, and the list
        // refreshes to match.
        tapMenu(list, 0, 0);
        assertEquals("[saved.apk]", whitelisted().toString());
        assertEquals("[saved.apk]", rowNames(list).toString());

        // "saved.apk" is now row 0 because "Trusted" is gone. Button 1 is Delete, and its result
        // is awaited with idleUntil rather than checked after a single idle.
        tapMenu(list, 0, 1);
        assertTrue(TestSupport.idleUntil(() -> whitelisted().isEmpty()));
        // Delete of a file entry removes the file itself as well as the entry, and the empty state
        // then replaces the list.
        assertFalse(apk.exists());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_text).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void emptyListAndDeleteOfInstalledApp() throws Exception {
        // With no entries the screen opens in its empty state.
        WhiteList empty = openWhiteList();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_text).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.white_list).getVisibility());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.trusted";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Installing the package in the shadow package manager lets Delete go to the system
        // uninstaller instead of deleting a file.
        shadowOf(app.getPackageManager()).installPackage(info);
        UILApplication.getInstance().database.addToWhitelist("com.example.trusted", "Trusted", null,
                "/data/app/trusted.apk", 0);
        WhiteList screen = openWhiteList();
        tapMenu((ListView) screen.findViewById(R.id.white_list), 0, 1);
        ShadowActivity.IntentForResult uninstall = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        assertEquals("package:com.example.trusted", uninstall.intent.getDataString());
        // The screen's uninstall request is asserted to use request code 1001.
        assertEquals(1001, uninstall.requestCode);
        // A cancelled uninstall leaves the entry; an accepted one removes it.
        shadowOf(screen).receiveResult(uninstall.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("[Trusted]", whitelisted().toString());
        // The package is removed before RESULT_OK arrives, as after a real uninstall.
        shadowOf(app.getPackageManager()).deletePackage("com.example.trusted");
        shadowOf(screen).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(whitelisted().isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void deleteOnRemovableStorageAsksForFolderGrant() throws Exception {
        // A file on a removable volume that cannot be deleted directly (here a non-empty folder).
        File storage = new File("/storage");
        // Records whether the test itself creates /storage, so cleanup removes it only in that
        // case.
        boolean madeStorage = !storage.exists();
        File volume = new File(storage, "1A2B-3C4D");
        File apk = new File(volume, "Download/locked.apk");
        try {
            // mkdirs makes the apk path a directory with a child, so a plain delete of it fails
            // and the grant path is taken. It also requires that the test host can write under
            // /storage.
            assertTrue(new File(apk, "inner").mkdirs());
            UILApplication.getInstance().database.addToWhitelist("locked.apk", "locked.apk", null,
                    apk.getAbsolutePath(), 1);
            WhiteList screen = openWhiteList();
            tapMenu((ListView) screen.findViewById(R.id.white_list), 0, 1);
            // The access dialog appears only after the failed delete, so the test waits for it.
            assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null));

            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.needsaccess), dialog.getTitleView().getText().toString());
            // The positive button starts a folder picker for result, asserted below with request
            // code 4.
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
            assertEquals(4, pick.requestCode);

            // The granted folder is kept and the delete retried; no documents provider serves the
            // folder here, so the retry asks again and the entry stays.
            Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3ADownload");
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
            // The granted tree is taken as a persistable permission and is the first one held.
            assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
            // A different dialog instance means the retry failed and the screen asked for access
            // again.
            assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog));
            assertEquals("[locked.apk]", whitelisted().toString());
        } finally {
            // Deletes the deepest entry first, because File.delete fails on a non-empty directory:
            // inner, then the apk folder, Download, the volume, and finally /storage.
            new File(apk, "inner").delete();
            apk.delete();
            apk.getParentFile().delete();
            volume.delete();
            if (madeStorage)
                storage.delete();
        }
    }
}
