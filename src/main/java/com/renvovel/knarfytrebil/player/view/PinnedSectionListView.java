/*
 * A ListView that draws a copy of the current section header over its top edge. It holds the
 * ListView's own scroll listener slot so every scroll reaches updatePinnedView, and it passes each
 * event on to any listener the caller set. updatePinnedView finds the nearest header at or above
 * the first visible row, builds a laid-out copy through the adapter and works out how far the next
 * visible header pushes it up. dispatchDraw paints that copy after the rows. Adapter swaps and
 * data changes drop the copy and rebuild it in a posted runnable.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header row of the current section pinned at its top. Section headers
 * are the rows whose view type the adapter reports as pinned; the next header pushes the pinned
 * one up as it arrives.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Adapter of a PinnedSectionListView: tells which view types are section headers.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        /**
         * Called with a row's view type, not its position.
         */
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * The caller's listener, kept here because the real listener slot always holds scrollListener.
     */
    private OnScrollListener delegateScrollListener;
    /**
     * Header view drawn over the list, its adapter position, and how far it is pushed up (<= 0).
     */
    private View pinnedView;
    /**
     * -1 when nothing is pinned, and always set together with pinnedView.
     */
    private int pinnedPosition = -1;
    /**
     * Zero while the copy is fully shown, negative while the next header pushes it: -15 means 15
     * px of it are above the top.
     */
    private int pinnedOffset;

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (delegateScrollListener != null) {
                delegateScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (delegateScrollListener != null) {
                delegateScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // Runs after the caller's listener on every scroll, so the pinned copy follows each
            // step of scrolling.
            updatePinnedView(firstVisibleItem, visibleItemCount);
        }
    };

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Row content may have changed, so the cached copy is dropped.
            recreatePinnedView();
        }

        @Override
        public void onInvalidated() {
            recreatePinnedView();
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        // Calls super so the override below does not take the internal listener for the caller's.
        super.setOnScrollListener(scrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(scrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnScrollListener(scrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Only the internal listener reaches ListView. Any other value, null included, becomes the
        // delegate, so setting null stops forwarding without unhooking the pinning.
        if (l == scrollListener) {
            super.setOnScrollListener(l);
        } else {
            delegateScrollListener = l;
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        ListAdapter old = getAdapter();
        // Moves the observer from the old adapter to the new one, so only the adapter shown
        // triggers rebuilds.
        if (old != null) {
            old.unregisterDataSetObserver(dataSetObserver);
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        super.setAdapter(adapter);
        recreatePinnedView();
    }

    private void recreatePinnedView() {
        pinnedView = null;
        pinnedPosition = -1;
        // Posted rather than run now, since during setAdapter or onChanged the child views may not
        // yet match the new data.
        post(new Runnable() {
            @Override
            public void run() {
                updatePinnedView(getFirstVisiblePosition(), getChildCount());
                // Asks for a redraw, since no scroll event may come to trigger one.
                invalidate();
            }
        });
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        return adapter instanceof PinnedSectionListAdapter
                && ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    /**
     * Finds the header of the section holding the first visible row and how far the following
     * header pushes it up.
     */
    private void updatePinnedView(int firstVisibleItem, int visibleItemCount) {
        ListAdapter adapter = getAdapter();
        // No rows, or a first position outside the adapter, leaves nothing to pin.
        if (adapter == null || adapter.getCount() == 0 || firstVisibleItem < 0
                || firstVisibleItem >= adapter.getCount()) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        // The header row itself at the very top needs no copy over it.
        View first = getChildAt(0);
        // Only when the header row's top is exactly at the top padding is it left as it is.
        // Scrolled even 1 px up, the copy takes over.
        if (isPinned(adapter, firstVisibleItem) && first != null && first.getTop() == getPaddingTop()) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        int section = -1;
        // Walks back from the first visible row to the nearest header: with the first row at 12
        // and headers at 0 and 10, section is 10.
        for (int i = firstVisibleItem; i >= 0; i--) {
            if (isPinned(adapter, i)) {
                section = i;
                break;
            }
        }
        // Rows above the first header belong to no section, so nothing is pinned.
        if (section < 0) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        if (section != pinnedPosition || pinnedView == null) {
            // Rebuilt only when the section changes. The old copy is passed as convertView so the
            // adapter can reuse it.
            pinnedView = adapter.getView(section, pinnedView, this);
            pinnedPosition = section;
            // The width matches the list's inner width exactly. The height is the row's own,
            // unless its layout params fix a positive one.
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            ViewGroup.LayoutParams lp = pinnedView.getLayoutParams();
            if (lp != null && lp.height > 0) {
                heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            }
            pinnedView.measure(widthSpec, heightSpec);
            // Laid out at 0,0 because dispatchDraw moves the canvas into place instead of moving
            // the view.
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
        }
        pinnedOffset = 0;
        int pinnedHeight = pinnedView.getMeasuredHeight();
        // Looks at the visible rows below the top one for the first header, the only one that can
        // push the copy.
        for (int i = 1; i < visibleItemCount; i++) {
            int position = firstVisibleItem + i;
            if (position >= adapter.getCount()) {
                break;
            }
            if (isPinned(adapter, position)) {
                View next = getChildAt(i);
                if (next != null) {
                    int top = next.getTop() - getPaddingTop();
                    if (top < pinnedHeight) {
                        // Example: copy height 40 and next header 25 px below the top padding give
                        // 25 - 40 = -15, so the copy is drawn 15 px higher and its bottom meets
                        // that header.
                        pinnedOffset = top - pinnedHeight;
                    }
                }
                // Stops at the first header, whether it pushes or not, since later headers lie
                // further down.
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Rows are drawn first so the copy lands on top of them.
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            int save = canvas.save();
            // Shifts by the padding plus the push offset. restoreToCount then undoes the translate
            // so later drawing is not shifted.
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            pinnedView.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
