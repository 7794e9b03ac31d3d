/*
 * Gives a tab page its own stack of child fragments. replaceFragment layers a new child over the
 * current one in a single transaction, optionally recorded on the child back stack, and
 * popBackStackIfPossible undoes the last recorded step. Both go through getChildFragmentManager,
 * so the stack belongs to this fragment and not to the activity.
 */
package com.talvivo.gloantivirus;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.systweak.androidantimalware.BaseFragment;

/**
 * A tab page that keeps its own stack of child fragments in R.id.container_framelayout (layout
 * container_fragment). A new child is added on top and the previous one is only hidden, so every
 * child stays in the child fragment manager's list in the order it was opened; TabsFragment reads
 * the children by that index.
 */
public class BaseContainerFragment extends BaseFragment {

    /**
     * Adds the fragment over the current child and hides that child. With addToBackStack the step
     * goes on the child back stack, so popBackStackIfPossible removes the fragment again and shows
     * the hidden one.
     */
    public void replaceFragment(BaseFragment fragment, boolean addToBackStack) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The top child in the container, or null while the page is still empty. Only that child
        // is hidden, since earlier children were hidden when they were covered.
        Fragment current = manager.findFragmentById(R.id.container_framelayout);
        if (current != null) {
            transaction.hide(current);
        }
        transaction.add(R.id.container_framelayout, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commit runs the transaction later on the main thread, so the new child is not yet in the
        // manager when this returns.
        transaction.commit();
    }

    /**
     * Pops one entry of the child back stack. Returns false, popping nothing, when the stack is
     * empty.
     */
    public boolean popBackStackIfPossible() {
        FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // Immediate, so the hidden child is shown again before this returns true.
            manager.popBackStackImmediate();
            return true;
        }
        return false;
    }
}
