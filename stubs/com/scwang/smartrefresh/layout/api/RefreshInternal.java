// Small working replacement for SmartRefreshLayout's header/footer contract (pull-to-refresh layout): what
// the layout tells a header or footer view while it is pulled, running and finished. Only getView() must be
// written; the rest default to doing nothing.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Every method except getView has a default body here; the library's interface declares them
 * without bodies and has more of them.
 */
public interface RefreshInternal {

    /** The view the layout shows above (header) or below (footer) its content. */
    @NonNull
    View getView();

    /**
     * The visible part changed. percent is offset / height, above 1 once pulled past the trigger
     * point; isDragging is false while the layout moves by itself.
     */
    default void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
    }

    /** Released past the trigger point (or started in code): the refresh or load has begun. */
    default void onStartAnimator(@NonNull RefreshLayout layout, int height, int maxDragHeight) {
    }

    /** The refresh or load ended; returns how many ms to keep the view shown before it hides. */
    default int onFinish(@NonNull RefreshLayout layout, boolean success) {
        return 0;
    }
}
