/*
 * Gives toolbar screens a shared setup. onCreate asks the subclass for a layout and, when one is
 * given, sets it, binds its views and installs the toolbar, in that order. Each hook comes in a
 * pair where the one onCreate reads delegates to the other, so a subclass may override either. The
 * second setupToolbar lets a screen choose its colour, icon and title, and onOptionsItemSelected
 * turns the home button into a back press.
 */
package com.talvivo.gloantivirus;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.ButterKnife;

/**
 * Base of the app's toolbar screens. A subclass names its layout through getLayoutResource or
 * getLayoutResId; a non-zero id is set as the content view, bound with ButterKnife, and its
 * toolbar (R.id.toolbar) becomes the action bar. A subclass that returns 0 sets its own layout
 * and calls setupToolbar itself. With back navigation on, the home button closes the screen.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Layout of the screen, or 0 when the subclass sets its content view itself.
     */
    protected int getLayoutResource() {
        return 0;
    }

    /**
     * The same hook under its other name; onCreate reads this one.
     */
    protected int getLayoutResId() {
        return getLayoutResource();
    }

    /**
     * Whether the toolbar shows an up arrow that finishes the screen.
     */
    protected boolean showsBackButton() {
        return false;
    }

    /**
     * The same hook under its other name; onCreate and onOptionsItemSelected read this one.
     */
    protected boolean hasBackNavigation() {
        return showsBackButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutResId();
        if (layoutId != 0) {
            setContentView(layoutId);
            // Binding must follow setContentView, since ButterKnife looks up views in the content
            // that was just set.
            ButterKnife.bind(this);
            // The toolbar is installed last because it needs R.id.toolbar from the layout.
            setupToolbar();
        }
    }

    /**
     * Makes the layout's toolbar the action bar, with the up arrow when back navigation is on.
     */
    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (hasBackNavigation()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Makes the layout's toolbar the action bar with the given background colour, navigation
     * icon and title. The icon is shown as the home button, so a tap on it reaches
     * onOptionsItemSelected as android.R.id.home.
     */
    protected void setupToolbar(int backgroundColor, int navigationIconRes, String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(backgroundColor);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(navigationIconRes);
        setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home counts as back only when hasBackNavigation is true; every other item goes to the
        // default handling.
        if (item.getItemId() == android.R.id.home && hasBackNavigation()) {
            // onBackPressed finishes the screen unless something such as a fragment back stack
            // handles the press first.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
