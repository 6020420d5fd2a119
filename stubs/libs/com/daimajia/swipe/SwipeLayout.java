// Stand-in for com.daimajia.swipe.SwipeLayout (not served): a FrameLayout whose last child (the surface) is dragged
// sideways, or opened and closed from code, to reveal the views added with addDrag at its left and right edges.
// The surface is expected to fill the layout (no padding or margins). Listeners hear each step of the move.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    /**
     * This stub's DragEdge has only Left and Right. The library's DragEdge also has Top and
     * Bottom, which it drags vertically.
     */
    public enum DragEdge { Left, Right }

    /** LayDown: the edge views stay put under the surface; PullOut: they move in beside it. */
    public enum ShowMode { LayDown, PullOut }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private enum Status { Close, Middle, Open }

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (dragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(SwipeLayout.this, this);
            }
        }
    };
    private boolean leftSwipeEnabled = true;
    private boolean rightSwipeEnabled = true;
    private ShowMode showMode = ShowMode.PullOut;
    private DragEdge dragEdge = DragEdge.Right;
    private Status status = Status.Close;
    private int offset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        // Here the attrs go only to FrameLayout: this stub reads none of the library's layout
        // attributes, such as drag_edge or show_mode, whereas the library's constructor reads
        // them.
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(@NonNull View child, int pointerId) {
                return child == getSurfaceView() && getViewHorizontalDragRange(child) > 0;
            }

            @Override
            public int getViewHorizontalDragRange(@NonNull View child) {
                return reach(DragEdge.Left) + reach(DragEdge.Right);
            }

            @Override
            public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
                return Math.max(-reach(DragEdge.Right), Math.min(reach(DragEdge.Left), left));
            }

            @Override
            public void onViewCaptured(@NonNull View capturedChild, int activePointerId) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
                moved(left);
            }

            @Override
            public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
                for (SwipeListener l : new ArrayList<>(listeners)) {
                    l.onHandRelease(SwipeLayout.this, xvel, yvel);
                }
                int width = edgeWidth(offset > 0 ? DragEdge.Left : DragEdge.Right);
                int target = Math.abs(offset) * 2 > width ? Integer.signum(offset) * width : 0;
                if (dragHelper.settleCapturedViewAt(target, releasedChild.getTop())) {
                    ViewCompat.postOnAnimation(SwipeLayout.this, settle);
                }
            }
        });
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        leftSwipeEnabled = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    /** Makes the child view the one revealed when the surface moves away from that edge. */
    public void addDrag(DragEdge edge, View child) {
        dragViews.put(edge, child);
        requestLayout();
    }

    /** The edge last opened or dragged towards. */
    public DragEdge getDragEdge() {
        return dragEdge;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeAllSwipeListener() {
        listeners.clear();
    }

    public void open(DragEdge edge) {
        dragEdge = edge;
        slideTo(edge == DragEdge.Left ? edgeWidth(edge) : -edgeWidth(edge), true);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        slideTo(0, smooth);
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int edgeWidth(DragEdge edge) {
        View view = dragViews.get(edge);
        return view == null ? 0 : view.getWidth();
    }

    private int reach(DragEdge edge) {
        return (edge == DragEdge.Left ? leftSwipeEnabled : rightSwipeEnabled) ? edgeWidth(edge) : 0;
    }

    private void slideTo(int left, boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        if (smooth && dragHelper.smoothSlideViewTo(surface, left, surface.getTop())) {
            ViewCompat.postOnAnimation(this, settle);
        } else {
            dragHelper.abort();
            surface.offsetLeftAndRight(left - surface.getLeft());
            moved(left);
        }
    }

    /** Places the edge views by the surface's new left and tells the listeners what changed. */
    private void moved(int left) {
        offset = left;
        placeEdgeViews();
        if (left != 0) {
            dragEdge = left > 0 ? DragEdge.Left : DragEdge.Right;
        }
        Status previous = status;
        int width = edgeWidth(dragEdge);
        status = left == 0 ? Status.Close : Math.abs(left) >= width ? Status.Open : Status.Middle;
        for (SwipeListener l : new ArrayList<>(listeners)) {
            if (previous == Status.Close && status != Status.Close) {
                l.onStartOpen(this);
            }
            if (previous == Status.Open && status != Status.Open) {
                l.onStartClose(this);
            }
            l.onUpdate(this, left, 0);
            if (previous != status && status == Status.Open) {
                l.onOpen(this);
            }
            if (previous != status && status == Status.Close) {
                l.onClose(this);
            }
        }
    }

    private void placeEdgeViews() {
        View surface = getSurfaceView();
        View left = dragViews.get(DragEdge.Left);
        View right = dragViews.get(DragEdge.Right);
        if (left != null) {
            int x = showMode == ShowMode.PullOut ? surface.getLeft() - left.getWidth() : 0;
            left.offsetLeftAndRight(x - left.getLeft());
        }
        if (right != null) {
            int x = showMode == ShowMode.PullOut ? surface.getRight() : getWidth() - right.getWidth();
            right.offsetLeftAndRight(x - right.getLeft());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        if (surface != null) {
            surface.offsetLeftAndRight(offset - surface.getLeft());
            placeEdgeViews();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }
}
