package com.iqiyi.amoeba.help;

import android.graphics.PointF;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A {@link RecyclerView.LayoutManager} that lays items out in a cover-flow style row or column,
 * scaling and rotating them by their distance from the center.
 */
public class AvatarOverFlyingLayoutManager extends RecyclerView.LayoutManager implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    public interface OnPositionChangedListener {
        void onPositionSelected(int position);
        void onScrollStateChanged(int state);
    }

    private final static int VERTICAL = 1;
    private final static int HORIZONTAL = 0;

    private float minScale = 0.75f;
    private boolean pageMode;
    private int spacingReduction = 385;
    private float maxRotation = 8;
    private boolean infiniteLoop = true;
    private boolean reverseLayout = false;
    /**
     * True while reverseLayout is flipped for a horizontal right-to-left layout.
     */
    private boolean rtlToggled = false;

    private int leftCount, rightCount;

    /**
     * Position to scroll to on the next layout
     */
    private int pendingPosition = RecyclerView.NO_POSITION;

    /**
     * Current scroll offset along the main axis
     */
    private float scrollOffset;

    /**
     * State restored from a saved instance
     */
    private SavedState savedState = null;

    /**
     * Used to calculate child dimensions
     */
    protected OrientationHelper orientationHelper;

    /**
     * If true, all views are recycled when the layout manager is detached from the window.
     */
    private boolean recycleOnDetach;

    /**
     * If true, children are ordered by their scale when added.
     */
    private boolean scaleEnabled;

    /**
     * The direction in which the layout's items will be laid out.
     */
    int orientation;

    /**
     * Measured size of a child along the main axis.
     */
    protected int childWidth;

    /**
     * Measured size of a child along the other axis.
     */
    protected int childHeight;

    /**
     * Offsets that center a child in the available space.
     */
    protected int offsetX, offsetY;

    /**
     * Distance (in pixels) between each item on the main axis.
     */
    protected float itemSpacing;

    AvatarOverFlyingLayoutManager.OnPositionChangedListener listener;


    /**
     * If true, scroll deltas are rounded to whole pixels.
     */
    private boolean roundScroll = false;

    /**
     * Number of items laid out around the current position; NO_POSITION lays out all items in bounds.
     */
    private int centerPosition = RecyclerView.NO_POSITION;

    /**
     * @param scaleDown scale of the items farthest from the center
     * @param itemSpacing amount subtracted from the child width to get the distance between items
     * @param orientation HORIZONTAL or VERTICAL
     */
    public AvatarOverFlyingLayoutManager(float scaleDown, int itemSpacing, int orientation) {
        this(orientation, false);
        this.minScale = scaleDown;
        this.spacingReduction = itemSpacing;
        this.orientation = orientation;
    }

    /**
     * @param orientation HORIZONTAL or VERTICAL
     * @param reverseLayout reverse item traversal and layout order
     */
    public AvatarOverFlyingLayoutManager(int orientation, boolean reverseLayout) {
        pageMode = true;
        setOrientation(orientation);
        setReverseLayout(reverseLayout);
        setScaleEnabled(true);
        setRoundScroll(true);
    }

    private void toggleReverseIfRtl() {
        boolean rtl = this.orientation == HORIZONTAL && getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        if (rtl != rtlToggled) {
            this.reverseLayout = !reverseLayout;
            rtlToggled = rtl;
        }
    }

    private int getScrollPosition() {
        if (getChildCount() == 0) {
            return 0;
        }
        if (!this.pageMode) {
            return !this.reverseLayout ? getCurrentIndex() : getItemCount() - getCurrentIndex() - 1;
        }
        float scrollPosition = getWrappedOffset();
        return !this.reverseLayout ? (int)scrollPosition : (int) (scrollPosition + (getItemCount() -1) * itemSpacing);
    }

    private int getScrollExtent() {
        if (getChildCount() == 0) {
            return 0;
        }
        if (!this.pageMode) {
            return 1;
        }
        return (int) itemSpacing;
    }

    /**
     * This is the *total* range of elements, meaning the
     * total range of visible & invisible items.
     */
    private int getTotalExtent() {
        if (getChildCount() == 0) {
            return 0;
        }
        if (!pageMode) {
            return getItemCount();
        }
        return (int) (getItemCount() * itemSpacing);
    }


    private boolean hasCenterItem() {
        return centerPosition != RecyclerView.NO_POSITION;
    }

    private float getMaxScroll() {
        return !reverseLayout ? (getItemCount() - 1) * itemSpacing : 0;
    }

    private float getMinScroll() {
        return !reverseLayout ? 0 : -(getItemCount() - 1) * itemSpacing;
    }

    private int getNearestIndex() {
        return Math.round(scrollOffset / itemSpacing);
    }

    /**
     * This is the key to creating an
     * infinite loop of items,
     * by accounting for the offset
     * of how many items go by as your
     * paging along.
     */
    private float getWrappedOffset() {
        if (reverseLayout) {
            return !infiniteLoop ? scrollOffset : scrollOffset <= 0 ? scrollOffset % (itemSpacing * getItemCount()) : scrollOffset % (itemSpacing * getItemCount()) + (-getItemCount() * itemSpacing);
        } else {
            return !infiniteLoop ? scrollOffset : scrollOffset >= 0 ? scrollOffset % (itemSpacing * getItemCount()) : scrollOffset % (itemSpacing * getItemCount()) + (getItemCount() * itemSpacing);
        }
    }

    /**
     * Rotation angle proportional to the child's offset from the center position.
     *
     * @param childCenterX offset of the child from the center position.
     */
    private float calculateRotation(float childCenterX) {
        return -maxRotation / itemSpacing * childCenterX;
    }

    private float calculateScale(float childCenterX) {
        float dist = Math.abs(childCenterX - ((orientationHelper.getTotalSpace() -childWidth) / 2.0f));
        return ((minScale - 1) * dist / (orientationHelper.getTotalSpace() / 2.0f) + 1);
    }

    private float getItemOffset(int index) {
        return index * (reverseLayout ? -itemSpacing : itemSpacing);
    }

    /**
     * Convert a delta scroll from horizontal or vertical scrolling to actual scroll.
     */
    private int scrollByInternal(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || delta == 0) {
            return 0;
        }
        ensureHelper();
        float scroll = (float)(delta) / getScrollScale();
        if (Math.abs(scroll) < 0.00000001f) {
            return 0;
        }
        float desiredOffset = scrollOffset + scroll;
        if (!infiniteLoop && desiredOffset < getMinScroll()) {
            delta -= (desiredOffset - getMinScroll()) * getScrollScale();
        } else if (!infiniteLoop && desiredOffset > getMaxScroll()) {
            delta = (int) ((getMaxScroll() - scrollOffset) * getScrollScale());
        }
        if (roundScroll) {
            scroll = (int) (delta / getScrollScale());
        } else {
            scroll = (float) delta / getScrollScale();
        }
        scrollOffset += scroll;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            layoutChild(child, getChildOffset(child) - scroll);
        }
        layoutItems(recycler);
        return delta;
    }

    /**
     * Determines if a view is out of bounds with respect to the container.
     * @param childOffset relative offset of view to the list.
     * @return true if completely out-of-bounds, false otherwise.
     */
    private boolean isOutOfBounds(float childOffset) {
        return childOffset > getMaxOffset() || childOffset < getMinOffset();
    }

    /**
     * Lay out all relevant child views from the given adapter.
     */
    private void layoutItems(RecyclerView.Recycler recycler) {
        // Helper to tell us how to go and re-use our views
        detachAndScrapAttachedViews(recycler);

        final int currentPosition = reverseLayout ? -getNearestIndex() : getNearestIndex();
        int start = currentPosition - leftCount;
        int end = currentPosition + rightCount;
        // With a center item count, lay out a fixed window around the current position
        if (hasCenterItem()) {
            final int half;
            if (centerPosition % 2 == 0) {
                half = centerPosition / 2;
                start = currentPosition - half + 1;
            } else {
                half = (centerPosition - 1) / 2;
                start = currentPosition - half;
            }
            end = currentPosition + half + 1;
        }

        final int itemCount = getItemCount();
        if (!infiniteLoop) {
            if (start < 0) {
                start = 0;
                if (hasCenterItem()) {
                    end = centerPosition;
                }
            }
            if (end > itemCount) {
                end = itemCount;
            }
        }

        float previousChildOrder = Float.MIN_VALUE;

        // Layout all relevant widgets on screen
        for (int i = start; i < end; i++) {
            if (hasCenterItem() || !isOutOfBounds(getItemOffset(i) - scrollOffset)) {
                int adapterPosition = i;
                // Cycle to think of position as repeating and infinite in either direction
                if (i >= itemCount) {
                    adapterPosition = i % itemCount;
                } else if (i < 0) {
                    adapterPosition = itemCount - (-i % itemCount);
                    if (-i % itemCount == 0) {
                        adapterPosition = 0;
                    }
                }

                View child = recycler.getViewForPosition(adapterPosition);

                measureChildWithMargins(child, 0, 0);
                resetTransform(child);

                final float offset = getItemOffset(i) - scrollOffset;
                layoutChild(child, offset);

                final float childOrder;
                if (scaleEnabled) {
                    childOrder = getChildScale(child, offset);
                } else {
                    childOrder = adapterPosition;
                }
                if (childOrder > previousChildOrder) {
                    addView(child);
                } else {
                    addView(child, 0);
                }
                previousChildOrder = childOrder;
            }
        }
    }

    private void layoutChild(View child, float offset) {
        final int horizontalOffset = getHorizontalOffset(child, offset);
        final int verticalOffset = getVerticalOffset(child, offset);
        final int childLeft, childTop, childRight, childBottom;
        if (this.orientation == VERTICAL) {
            childLeft = offsetY + horizontalOffset;
            childTop = offsetX + verticalOffset;
            childRight = offsetY + horizontalOffset + childHeight;
            childBottom = offsetX + verticalOffset + childWidth;
        } else {
            childLeft = offsetX + horizontalOffset;
            childTop = offsetY + verticalOffset;
            childRight = offsetX + horizontalOffset + childWidth;
            childBottom = offsetY + verticalOffset + childHeight;
        }

        layoutDecoratedWithMargins(child, childLeft, childTop, childRight, childBottom);
        applyTransform(child, offset);
    }

    protected void applyTransform(View child, float offset) {
        final float fractionOffset = calculateScale(offset + this.offsetX);
        child.setScaleX(fractionOffset);
        child.setScaleY(fractionOffset);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            child.setElevation(0f);
        }

        final float rotation = calculateRotation(offset);
        if (getOrientation() == HORIZONTAL) {
            child.setRotationY(rotation);
        } else {
            child.setRotationX(-rotation);
        }
    }

    private void resetTransform(View child) {
        child.setRotation(0.0f);
        child.setRotationY(0.0f);
        child.setRotationX(0.0f);
        child.setScaleX(1.0f);
        child.setScaleY(1.0f);
        child.setAlpha(1.0f);
    }

    public void setOnPositionChangedListener(AvatarOverFlyingLayoutManager.OnPositionChangedListener scale) {
        this.listener = scale;
    }

    protected float getScrollScale() {
        return 1.0f;
    }

    protected float getItemSpacing() {
        return childWidth - spacingReduction;
    }

    /**
     * Hook for subclasses, called once the child size and item spacing are known.
     */
    protected void onLayoutSetup() {
    }

    /**
     * Offsets beyond which a child is out of bounds,
     * relative to the centered position.
     */
    protected float getMaxOffset() {
        return orientationHelper.getTotalSpace() - offsetX;
    }

    protected float getMinOffset() {
        return -childWidth - orientationHelper.getStartAfterPadding() - offsetX;
    }

    /**
     * Offset of a child from the centered position along the main axis.
     */
    protected float getChildOffset(View view) {
        return (orientation == VERTICAL ? view.getTop() : view.getLeft()) - offsetX;
    }

    protected int getHorizontalOffset(View view, float offset) {
        return orientation == VERTICAL ? 0 : (int) offset;
    }

    protected int getVerticalOffset(View view, float offset) {
        return orientation == VERTICAL ? (int) offset : 0;
    }

    /**
     * Value used to order children when they are added; larger values are drawn on top.
     */
    protected float getChildScale(View view, float offset) {
        return view.getScaleX() * 5.0f;
    }

    /**
     * @return adapter position of the item nearest to the current scroll offset
     */
    public int getCurrentIndex() {
        int index = getNearestIndex();
        if (!infiniteLoop) {
            return Math.abs(index);
        }

        if (!reverseLayout && index < 0) {
            return (getItemCount() + index % getItemCount()) % getItemCount();
        } else if (reverseLayout && index > 0) {
            return (getItemCount() -(index % getItemCount())) % getItemCount();
        }
        return Math.abs(index % getItemCount());
    }

    /**
     * @return distance in pixels to snap to the nearest item
     */
    public int getSnapOffset() {
        float currentItemOffset = infiniteLoop ? getNearestIndex() * itemSpacing : getCurrentIndex() * (reverseLayout ? -itemSpacing : itemSpacing);
        return (int)((currentItemOffset - scrollOffset) * getScrollScale());
    }

    /**
     * Removes all views and resets the scroll offset.
     */
    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter,
                                    RecyclerView.Adapter newAdapter) {
        removeAllViews();
        scrollOffset = 0;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            this.scrollOffset = 0;
            return;
        }

        ensureHelper();
        toggleReverseIfRtl();

        View scrap = recycler.getViewForPosition(0);
        measureChildWithMargins(scrap, 0, 0);

        childWidth = orientationHelper.getDecoratedMeasurement(scrap);
        childHeight = orientationHelper.getDecoratedMeasurementInOther(scrap);

        offsetX = (orientationHelper.getTotalSpace() - childWidth) / 2;
        offsetY = (getContentSize() - childHeight) / 2;

        itemSpacing = getItemSpacing();

        onLayoutSetup();

        leftCount = (int) Math.abs(getMinOffset() / itemSpacing) + 1;
        rightCount = (int) Math.abs(getMaxOffset() / itemSpacing) + 1;

        if (this.savedState != null) {
            this.reverseLayout = savedState.reversed;
            pendingPosition = savedState.position;
            scrollOffset = savedState.offset;
        }

        if (pendingPosition != RecyclerView.NO_POSITION) {
            this.scrollOffset = pendingPosition * (reverseLayout ? -itemSpacing : itemSpacing);
        }

        detachAndScrapAttachedViews(recycler);

        layoutItems(recycler);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        this.savedState = null;
        this.pendingPosition = RecyclerView.NO_POSITION;
    }


    public int getContentSize() {
        return orientation == HORIZONTAL ? getHeight() - getPaddingTop() - getPaddingBottom() : getWidth() - getPaddingLeft() - getPaddingRight();
    }

    void ensureHelper() {
        if (this.orientationHelper == null) {
            this.orientationHelper = OrientationHelper.createOrientationHelper(this, orientation);
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return this.orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return this.orientation == VERTICAL;
    }

    @Override
    public PointF computeScrollVectorForPosition(int index) {
        if (getChildCount() == 0) {
            return null;
        }
        // getPosition(View) gives the adapter position of the first child
        boolean beforeFirstItem = index < getPosition(getChildAt(0));
        float direction = ((beforeFirstItem == !reverseLayout) ? -1f : 1f) / getScrollScale();
        if (orientation == HORIZONTAL) {
            return new PointF(direction, 0);
        } else {
            return new PointF(0, direction);
        }
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return getTotalExtent();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return getTotalExtent();
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return getScrollExtent();
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getScrollExtent();
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return getScrollPosition();
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return getScrollPosition();
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            this.savedState = new SavedState((SavedState) state);
            requestLayout();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        if (savedState != null) {
            return new SavedState(savedState);
        }
        SavedState ss = new SavedState();
        ss.position = pendingPosition;
        ss.offset = scrollOffset;
        ss.reversed = reverseLayout;
        return ss;
    }

    /**
     * @param delta Distance to scroll by in pixels, negative values scroll left/top,
     *              positive to right/bottom
     */
    @Override
    public int scrollHorizontallyBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (this.orientation == VERTICAL) {
            return 0;
        }
        return scrollByInternal(delta, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (this.orientation == HORIZONTAL) {
            return 0;
        }
        return scrollByInternal(delta, recycler, state);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        if (recycleOnDetach) {
            removeAndRecycleAllViews(recycler);
            recycler.clear();
        }
    }

    public void setRoundScroll(boolean roundScroll) {
        this.roundScroll = roundScroll;
    }

    /**
     * @param reverseLayout reverse item traversal and layout order
     */
    public void setReverseLayout(boolean reverseLayout) {
        assertNotInLayoutOrScroll(null);
        if (reverseLayout == this.reverseLayout) {
            return;
        }
        this.reverseLayout = reverseLayout;
        removeAllViews();
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        assertNotInLayoutOrScroll(null);
        if (scaleEnabled == this.scaleEnabled) {
            return;
        }
        this.scaleEnabled = scaleEnabled;
        requestLayout();
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * @param orientation HORIZONTAL or VERTICAL
     */
    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        assertNotInLayoutOrScroll(null);
        if (orientation == this.orientation) {
            return;
        }
        this.orientation = orientation;
        this.orientationHelper = null;
        removeAllViews();
    }

    @Override
    public void scrollToPosition(int position) {
        this.pendingPosition = position;
        this.scrollOffset = position * (reverseLayout ? -itemSpacing : itemSpacing);
        requestLayout();
    }

    private static class SavedState implements Parcelable {

        int position;

        float offset;

        boolean reversed;

        SavedState() {
        }

        SavedState(Parcel in) {
            position = in.readInt();
            offset = in.readFloat();
            reversed = in.readInt() == 1;
        }

        public SavedState(SavedState other) {
            position = other.position;
            offset = other.offset;
            reversed = other.reversed;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(position);
            dest.writeFloat(offset);
            dest.writeInt(reversed ? 1 : 0);
        }

        public static final Creator<AvatarOverFlyingLayoutManager.SavedState> CREATOR = new Creator<AvatarOverFlyingLayoutManager.SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }


}
