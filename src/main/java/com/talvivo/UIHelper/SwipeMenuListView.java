/*
 * Adds swipe-to-reveal menus to a ListView by wrapping the caller's adapter, so every row becomes
 * a MenuRow that holds the caller's view and a menu laid out off its right edge.
 * onInterceptTouchEvent and onTouchEvent share handleDown and the gesture fields. A horizontal
 * drag past the touch slop claims the gesture, scrolls the row, and on release snaps it open or
 * shut. openRow tracks the single open row, and getView clears it when a recycled row moves to
 * another position.
 */
package com.talvivo.UIHelper;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.systweak.androidantimalware.SwipeMenu;
import com.systweak.androidantimalware.SwipeMenuCreator;
import com.systweak.androidantimalware.SwipeMenuItem;

import java.util.List;

/**
 * A ListView whose rows slide left under a horizontal swipe to reveal a menu of SwipeMenuItems
 * built by the SwipeMenuCreator. A tap on an item reports the row position, the row's menu and
 * the item index (the order of addMenuItem) to the OnMenuItemClickListener. Releasing a row
 * past half its menu width leaves it open; only one row stays open at a time.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Receives taps on swipe menu items.
     */
    public interface OnMenuItemClickListener {
        /**
         * false : close the menu; true : not close the menu
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;

    /**
     * The distance a finger may move before the motion counts as a drag; both the horizontal and
     * the vertical test compare against it.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * The same down event can reach both the intercept and the touch handler, and matching its
     * down time keeps it from being handled twice.
     */
    private long lastDownTime = -1;
    /**
     * The row under the current gesture, if that row has a menu; it becomes null once the gesture
     * turns vertical or ends.
     */
    private MenuRow touchRow;
    /**
     * The row left open, if any; it is closed when another row is touched or swiped.
     */
    private MenuRow openRow;
    /**
     * The row's scroll when the swipe begins, so dragging an already open row continues from its
     * open position.
     */
    private int startOffset;
    private boolean swiping;
    /** The gesture that closed another open row is used up by that. */
    private boolean ignoreGesture;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Menus are built when rows are created, so the creator may be set after the adapter.
     */
    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter passes through unwrapped, so the list can still be cleared.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    private MenuRow rowAt(int position) {
        // pointToPosition gives INVALID_POSITION when the touch misses every row.
        if (position == INVALID_POSITION) {
            return null;
        }
        // Children are indexed from the first visible row, so position 12 with first visible
        // position 10 is child 2.
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof MenuRow ? (MenuRow) child : null;
    }

    /**
     * Returns true when the down event closed another open row and the gesture is used up.
     */
    private boolean handleDown(MotionEvent ev) {
        // This down was already handled by the intercept pass, so the earlier answer is repeated.
        if (ev.getDownTime() == lastDownTime) {
            return ignoreGesture;
        }
        lastDownTime = ev.getDownTime();
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        MenuRow row = rowAt(pointToPosition((int) downX, (int) downY));
        // Touching anywhere except the open row, including empty space below the rows, only closes
        // that row.
        if (openRow != null && openRow != row) {
            openRow.smoothClose();
            openRow = null;
            touchRow = null;
            ignoreGesture = true;
            return true;
        }
        ignoreGesture = false;
        // A row whose menu has zero width, such as one with no items, never swipes.
        touchRow = row != null && row.getMenuWidth() > 0 ? row : null;
        return false;
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        // Horizontal movement must exceed both the slop and the vertical movement, so a diagonal
        // drag of 20 by 20 px does not count.
        return dx > touchSlop && dx > dy;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (handleDown(ev)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Rows whose content takes touches still swipe.
                if (touchRow != null && isHorizontalDrag(ev)) {
                    // Intercepting takes the rest of the gesture from the touched child, which
                    // receives ACTION_CANCEL, and routes later events to onTouchEvent.
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (handleDown(ev)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The down that closed another row is used up, so its moves are swallowed and the
                // list neither scrolls nor swipes.
                if (ignoreGesture) {
                    return true;
                }
                if (touchRow != null && !swiping) {
                    // Only the first decisive move sets the gesture type; once swiping has begun,
                    // this branch is skipped.
                    if (Math.abs(ev.getY() - downY) > touchSlop && !isHorizontalDrag(ev)) {
                        // A vertical drag scrolls the list.
                        touchRow = null;
                    } else if (isHorizontalDrag(ev)) {
                        swiping = true;
                        startOffset = touchRow.getScrollX();
                        if (openRow != null && openRow != touchRow) {
                            openRow.smoothClose();
                            openRow = null;
                        }
                        // The list stops treating the gesture as a press or a scroll.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                        if (getParent() != null) {
                            // Keeps a scrolling parent from taking the gesture while the row is
                            // being dragged.
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                if (swiping) {
                    // A finger moving left raises the scroll and reveals the menu: from start 0, a
                    // finger 60 px to the left gives scroll 60, and swipeTo clamps the result to 0
                    // through the menu width.
                    touchRow.swipeTo(startOffset - (int) (ev.getX() - downX));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (ignoreGesture) {
                    ignoreGesture = false;
                    return true;
                }
                if (swiping) {
                    swiping = false;
                    // With a 200 px menu, a release past 100 px of scroll opens the row and
                    // anything less closes it.
                    if (touchRow.getScrollX() > touchRow.getMenuWidth() / 2) {
                        touchRow.smoothOpen();
                        openRow = touchRow;
                    } else {
                        touchRow.smoothClose();
                        if (openRow == touchRow) {
                            openRow = null;
                        }
                    }
                    touchRow = null;
                    return true;
                }
                // A touch that never became a swipe falls through, so the list still performs its
                // click.
                touchRow = null;
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void onMenuItemClick(MenuRow row, int index) {
        // With no listener set, the menu always closes after a tap.
        boolean keepOpen = menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        if (!keepOpen) {
            row.smoothClose();
            if (openRow == row) {
                openRow = null;
            }
        }
    }

    /**
     * Wraps each row of the caller's adapter in a MenuRow; data changes of that adapter reach
     * the list through the registered observers.
     */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            // A recycled MenuRow keeps its menu, and the caller's adapter gets the inner content
            // view back to reuse.
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                View content = adapter.getView(position, row.content, parent);
                row.setContent(content);
                // A recycled row that now shows another position starts closed and stops being
                // openRow, so an open menu never appears on a different item.
                if (row.position != position) {
                    row.closeNow();
                    if (openRow == row) {
                        openRow = null;
                    }
                }
            } else {
                // Each new row gets a fresh menu from the creator; without a creator the menu is
                // empty and the row cannot swipe.
                SwipeMenu menu = new SwipeMenu();
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new MenuRow(getContext(), adapter.getView(position, null, parent), menu);
            }
            row.position = position;
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // View types pass straight through, so the list only reuses a row for positions of the
            // same caller type.
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }

    /**
     * One list row: the caller's row view, with the menu laid out just past its right edge.
     * Scrolling the row right by up to the menu width slides the menu into view.
     */
    private class MenuRow extends ViewGroup {

        View content;
        final SwipeMenu menu;
        /**
         * A horizontal strip of item views, one per SwipeMenuItem, in the menu's order.
         */
        final LinearLayout menuView;
        /**
         * The adapter position last bound; getView updates it, and onMenuItemClick reports it.
         */
        int position;
        /**
         * Drives the 200 ms open and close animations, and computeScroll applies its position on
         * each frame.
         */
        private final Scroller scroller;

        MenuRow(Context context, View content, SwipeMenu menu) {
            super(context);
            this.menu = menu;
            scroller = new Scroller(context);
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                menuView.addView(createItemView(items.get(i), i));
            }
            addView(menuView);
            setContent(content);
        }

        private View createItemView(SwipeMenuItem item, final int index) {
            LinearLayout itemView = new LinearLayout(getContext());
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setGravity(Gravity.CENTER);
            // Each item has its own fixed width and fills the row's height, and these widths add
            // up to getMenuWidth.
            itemView.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            if (item.getBackground() != null) {
                itemView.setBackground(item.getBackground());
            }
            if (item.getIcon() != null) {
                ImageView iconView = new ImageView(getContext());
                iconView.setImageDrawable(item.getIcon());
                itemView.addView(iconView);
            }
            if (item.getTitle() != null) {
                TextView titleView = new TextView(getContext());
                titleView.setText(item.getTitle());
                titleView.setGravity(Gravity.CENTER);
                if (item.getTitleSize() > 0) {
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                }
                titleView.setTextColor(item.getTitleColor());
                itemView.addView(titleView);
            }
            // index is captured for each item, so the index given to the listener follows the
            // order of the menu items.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuItemClick(MenuRow.this, index);
                }
            });
            return itemView;
        }

        void setContent(View newContent) {
            if (newContent == content) {
                return;
            }
            if (content != null) {
                removeView(content);
            }
            content = newContent;
            // Index 0 places the content before menuView among the children.
            addView(content, 0);
        }

        /**
         * Summed again on every call from the item widths; items of 90 and 120 px give 210.
         */
        int getMenuWidth() {
            int width = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                width += item.getWidth();
            }
            return width;
        }

        void swipeTo(int offset) {
            // Stops any running animation so that the drag takes over at once.
            scroller.forceFinished(true);
            scrollTo(Math.max(0, Math.min(offset, getMenuWidth())), 0);
        }

        void smoothOpen() {
            // Animates only the remaining distance: from scroll 60 with a 210 px menu, it moves
            // 150 px.
            scroller.startScroll(getScrollX(), 0, getMenuWidth() - getScrollX(), 0, 200);
            invalidate();
        }

        void smoothClose() {
            scroller.startScroll(getScrollX(), 0, -getScrollX(), 0, 200);
            invalidate();
        }

        void closeNow() {
            scroller.forceFinished(true);
            scrollTo(0, 0);
        }

        @Override
        public void computeScroll() {
            // Runs on each frame while the scroller is active, and postInvalidate requests the
            // next frame until the scroller finishes.
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                postInvalidate();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            // The content's height follows its own layout params against the list's height spec,
            // and missing params count as wrap_content.
            int contentHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0,
                    lp != null ? lp.height : LayoutParams.WRAP_CONTENT);
            content.measure(widthMeasureSpec, contentHeightSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // With no width limit, the row takes the content's width.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                width = content.getMeasuredWidth();
            }
            int height = content.getMeasuredHeight();
            // The menu is measured at exactly its total width and the content's height, so the
            // items match the row's height.
            menuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            content.layout(0, 0, width, height);
            // With a 720 px row and a 210 px menu, the menu spans 720 to 930, and a scroll of 210
            // shows it fully.
            menuView.layout(width, 0, width + menuView.getMeasuredWidth(), height);
        }
    }
}
