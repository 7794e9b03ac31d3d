/*
 * Runs the main screen: a drawer layout whose list is filled from the nav_drawer_items titles and
 * nav_drawer_icons resources, with a drawer toggle in the toolbar and a Home fragment in
 * frame_container. onCreate installs a crash handler, builds the list and adapter, then the
 * toggle, and shows Home only on a fresh start, since after recreation the fragment manager
 * restores it. Every drawer selection ends in displayFragment, which handles position 0 only, and
 * the title is always the first drawer title.
 */
package com.talvivo.gloantivirus;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.systweak.androidantimalware.CrashHandler;
import com.systweak.androidantimalware.DrawerListAdapter;
import android.support.v4.app.ActionBarDrawerToggle;
import com.systweak.androidantimalware.MenuItem2;

import java.util.ArrayList;

public class SlidingMenu extends BaseActivity {

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private String[] navTitles;
    private TypedArray navIcons;
    private ArrayList<MenuItem2> navItems = new ArrayList<MenuItem2>();
    private DrawerListAdapter navAdapter;

    @Override
    protected int getLayoutResource() {
        return 0;
    }

    @Override
    protected boolean showsBackButton() {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The title is reset to the first drawer title around state save and restore, matching
        // what displayFragment sets.
        setTitle(navTitles[0]);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setTitle(navTitles[0]);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the toggle icon with the drawer's open state after restore; drawerToggle must
        // already exist from onCreate.
        drawerToggle.syncState();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uncaught exceptions on threads without their own handler now go to CrashHandler for this
        // activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, this.getClass()));

        setContentView(R.layout.activity_slider);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.list_slidermenu);
        navTitles = getResources().getStringArray(R.array.nav_drawer_items);

        // Needs navTitles loaded first, since it uses the first title.
        setupToolbar(getResources().getColor(R.color.gradient_top), R.mipmap.menu, navTitles[0]);


        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // nav drawer icons from resources
        navIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        drawerList = (ListView) findViewById(R.id.list_slidermenu);

        navAdapter = new DrawerListAdapter(getApplicationContext(),
                navItems);
        drawerList.setAdapter(navAdapter);
        // Items are added after the adapter is attached; loadNavItems then tells the adapter of
        // the change.
        loadNavItems();

        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.mipmap.menu, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerOpened(View view) {
                // Invalidating the menu makes onCreateOptionsMenu run again when the drawer opens
                // or closes.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // On recreation the fragment manager restores the shown fragment, so a new one is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            displayFragment(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // inflate menu
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    private void loadNavItems() {
        // adding nav drawer items to array
        for (int i = 0; i < navTitles.length; i++) {
            // Titles and icons are paired by index; a missing icon entry gives -1.
            navItems.add(new MenuItem2(navTitles[i], navIcons
                    .getResourceId(i, -1)));
        }
        // The typed array is released here and can't be read again, so loadNavItems must run once
        // per onCreate.
        navIcons.recycle();
        navAdapter.notifyDataSetChanged();

    }

    class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // display view for selected nav drawer item
            if (position > 0) {
                position--;
            }
            displayFragment(position);

        }
    }

    /**
     * Diplaying fragment view for selected nav drawer list item
     */
    private void displayFragment(int position) {

        Home fragment = null;

        // Only position 0 creates a fragment; every other position falls through to the error log.
        switch (position) {
            case 0:
                fragment = new Home();
                break;
            default:
                break;
        }

        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();

            // update selected item and title
            drawerList.setItemChecked(position, true);
            drawerList.setSelection(position);
            // The title is the first drawer title whatever the position.
            setTitle(navTitles[0]);
            drawerLayout.closeDrawer(drawerList);

        } else {
            // error in creating fragment
            Log.e("MainActivity", "Error in creating fragment");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // toggle nav drawer on selecting action bar app icon/title
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action bar actions click
        return super.onOptionsItemSelected(item);
    }
}
