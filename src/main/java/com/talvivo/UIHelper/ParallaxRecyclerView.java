/*
 * A RecyclerView that shifts the first visible row while scrolling, when that row is an image row
 * of an AppDetailsAdapter. The row moves back by half the distance its top has left the list, so
 * the image appears to scroll at half speed. The listener is attached only by the two constructors
 * that take attributes, the ones used for XML inflation.
 */
package com.talvivo.UIHelper;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.talvivo.UIContent.AppDetailsAdapter;

public class ParallaxRecyclerView extends RecyclerView {

    /**
     * No scroll listener is added here, so a view built from code with only a Context never shifts
     * its image row.
     */
    public ParallaxRecyclerView(Context context) {
        super(context);
    }

    public ParallaxRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attachScrollListener();
    }

    public ParallaxRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        attachScrollListener();
    }

    private void attachScrollListener() {
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With any other adapter the listener does nothing.
                if (!(recyclerView.getAdapter() instanceof AppDetailsAdapter))
                    return;
                AppDetailsAdapter adapter = (AppDetailsAdapter) recyclerView.getAdapter();
                // Assumes a LinearLayoutManager; any other manager type makes this cast throw.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // Shift the image row by half its offset for a parallax effect
                if (adapter.getItemViewType(firstVisiblePosition) == AppDetailsAdapter.TYPE_IMAGE) {
                    // Example: a row whose top is at -200 px gets translationY 200 / 2 = 100, so
                    // on screen it sits at -100 and moves half as fast as the list.
                    View firstVisibleItemView = layoutManager.findViewByPosition(firstVisiblePosition);
                    // findViewByPosition returns null when no view is laid out for the position.
                    if (firstVisibleItemView != null)
                        firstVisibleItemView.setTranslationY(-firstVisibleItemView.getTop() / 2);
                }
            }
        });
    }
	
}
