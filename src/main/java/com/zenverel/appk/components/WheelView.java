/*
 * Draws a vertical picker whose position is one number, scrollOffset, measured in pixels from the
 * first row. Drags change the offset directly. Flings and scrollToPosition run a Scroller that
 * scrollStep advances once per frame, and the end offset is always snapped to a whole row.
 * setScrollOffset turns any offset into the centred row and reports changes while scrolling.
 * settle then copies that row into selectedPosition and reports the selection, but only for
 * scrolls started with settling set, so jumps by setSelectedItemPosition report nothing.
 */
package com.zenverel.appk.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * Vertical wheel picker. The adapter's labels are drawn as rows, the current row sits in the
 * centre, and a drag or fling scrolls the wheel and snaps it to the nearest row.
 * <p>
 * Subclasses hear of the centred row changing during a scroll through
 * {@link #onCurrentItemChanged(int, Object)} and of the row a scroll settles on through
 * {@link #onItemSelected(int, Object)}. The item passed is the row's label.
 */
public class WheelView extends View {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint();
    private final Scroller scroller;
    /**
     * Created on the first touch of a gesture and recycled on UP or CANCEL.
     */
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /** Vertical space added to the text height of each row. */
    private final int itemSpace;

    private WheelAdapter adapter;
    private int visibleItemCount = 5;
    private boolean indicator;
    private int indicatorSize;
    private boolean atmospheric;

    /**
     * Row pitch in pixels. Every offset and the measured height depend on it.
     */
    private int itemHeight;
    /** Distance scrolled from the first row: row i is centred when it equals i * itemHeight. */
    private int scrollOffset;
    /**
     * Row last reported by onItemSelected, or set directly. It can lag behind currentPosition
     * while a scroll runs.
     */
    private int selectedPosition;
    /**
     * Row nearest the centre right now.
     */
    private int currentPosition;
    private float downY;
    /**
     * Keeps the fractional remainder of drag movement between MOVE events.
     */
    private float lastY;
    private boolean dragging;
    /** True while a scroll runs that ends with onItemSelected. */
    private boolean settling;

    /** Advances the scroller once per animation frame and reports the selection at the end. */
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            // Returns false once the scroll has finished. If stopScroll cleared settling, the
            // runnable simply stops without reporting.
            if (scroller.computeScrollOffset()) {
                setScrollOffset(scroller.getCurrY());
                postOnAnimation(this);
            } else if (settling) {
                settle();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        itemSpace = dimension(TypedValue.COMPLEX_UNIT_DIP, 12);
        indicatorSize = dimension(TypedValue.COMPLEX_UNIT_DIP, 1);
        // Labels in the theme's text colour, readable on its light or dark backgrounds.
        TypedArray colors = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        textPaint.setColor(colors.getColor(0, Color.BLACK));
        colors.recycle();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dimension(TypedValue.COMPLEX_UNIT_SP, 16));
        indicatorPaint.setColor(Color.BLACK);
        // Called last so the row height uses the final text size.
        updateItemHeight();
    }

    private int dimension(int unit, float value) {
        return Math.round(TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics()));
    }

    public void setAdapter(WheelAdapter adapter) {
        if (this.adapter != null) {
            // Detaches from the old adapter so its later data changes no longer reach this view.
            this.adapter.setOnDataChangedListener(null);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.setOnDataChangedListener(this::onDataChanged);
        }
        // Runs even when the new adapter is null, which clamps the position to 0.
        onDataChanged();
    }

    /**
     * New data keeps the selected position as far as the new list reaches.
     */
    private void onDataChanged() {
        // Example: with row 7 selected and a new list of 5 labels, the wheel jumps to row 4
        // without reporting a selection.
        setSelectedItemPosition(selectedPosition);
        requestLayout();
    }

    private int getItemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    public void setVisibleItemCount(int count) {
        // Values below 1 are raised to 1.
        visibleItemCount = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setIndicator(boolean indicator) {
        this.indicator = indicator;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setIndicatorSize(int size) {
        indicatorSize = size;
        invalidate();
    }

    public void setAtmospheric(boolean atmospheric) {
        this.atmospheric = atmospheric;
        invalidate();
    }

    /**
     * @param size text size in pixels
     */
    public void setItemTextSize(int size) {
        textPaint.setTextSize(size);
        updateItemHeight();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        updateItemHeight();
    }

    private void updateItemHeight() {
        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        // Row height is the larger of the font's line height and its text size, plus itemSpace.
        // For example, with a line height of 22 px, a text size of 21 px and itemSpace of 36 px, a
        // row is 58 px.
        itemHeight = Math.max(metrics.descent - metrics.ascent, (int) Math.ceil(textPaint.getTextSize())) + itemSpace;
        // Offsets are multiples of itemHeight, so the offset is rebuilt for the current row
        // whenever the height changes.
        setSelectedItemPosition(currentPosition);
        requestLayout();
    }

    /**
     * Jumps to the position without animation and without calling onItemSelected. The position
     * is clamped to the adapter's range.
     */
    public void setSelectedItemPosition(int position) {
        // Stops any running scroll first, so its pending settle can no longer report a selection.
        stopScroll();
        // With no items the range is empty: min(position, -1) gives -1 and the max lifts it to 0,
        // so an empty wheel always sits at row 0.
        position = Math.max(0, Math.min(position, getItemCount() - 1));
        selectedPosition = position;
        currentPosition = position;
        scrollOffset = position * itemHeight;
        invalidate();
    }

    public int getCurrentItemPosition() {
        return currentPosition;
    }

    /**
     * Scrolls to the position with an animation; onItemSelected follows once it settles there.
     */
    public void scrollToPosition(int position) {
        if (getItemCount() == 0) {
            return;
        }
        position = Math.max(0, Math.min(position, getItemCount() - 1));
        // Duration grows by 50 ms per row moved from the current row, starting at 250 ms and
        // capped at 800 ms. Moving 3 rows takes 400 ms, and moving 20 rows takes 800 ms instead of
        // 1250.
        scrollToOffset(position * itemHeight, Math.min(800, 250 + 50 * Math.abs(position - currentPosition)));
    }

    protected void onCurrentItemChanged(int position, Object item) {
    }

    protected void onItemSelected(int position, Object item) {
    }

    private void scrollToOffset(int offset, int duration) {
        stopScroll();
        // Set before the detached shortcut as well, so settle reports in both paths.
        settling = true;
        if (!isAttachedToWindow()) {
            // No frames come to a detached view, so it jumps straight to the end.
            setScrollOffset(offset);
            settle();
            return;
        }
        // Starts from the current offset, so a scroll that interrupts a drag continues from where
        // the drag stopped.
        scroller.startScroll(0, scrollOffset, 0, offset - scrollOffset, duration);
        postOnAnimation(scrollStep);
    }

    private void stopScroll() {
        scroller.forceFinished(true);
        removeCallbacks(scrollStep);
        settling = false;
    }

    private void settle() {
        settling = false;
        if (getItemCount() > 0) {
            // Reports the row the offset ended nearest to, not necessarily the row that was
            // requested.
            selectedPosition = currentPosition;
            onItemSelected(selectedPosition, adapter.getItem(selectedPosition));
        }
    }

    private int maxOffset() {
        // Offset of the last row. It is 0 for an empty or one-item list.
        return Math.max(0, (getItemCount() - 1) * itemHeight);
    }

    /** Offset of the row nearest to the given offset, within the list. */
    private int snapOffset(int offset) {
        // Example with itemHeight 60 and 3 items: an offset of 130 becomes 2.17 rows, rounds to 2
        // and gives 120. An offset of 200 rounds to 3 but is clamped to the maximum of 120.
        return Math.max(0, Math.min(Math.round(offset / (float) itemHeight) * itemHeight, maxOffset()));
    }

    private void setScrollOffset(int offset) {
        scrollOffset = offset;
        // Rounding switches rows halfway between them. With itemHeight 60, an offset of 89 maps to
        // row 1 and 90 maps to row 2.
        int position = Math.max(0, Math.min(Math.round(offset / (float) itemHeight), getItemCount() - 1));
        // The callback fires only when the centred row actually changes, and never for an empty
        // list.
        if (position != currentPosition && getItemCount() > 0) {
            currentPosition = position;
            onCurrentItemChanged(position, adapter.getItem(position));
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled or empty lets the touch pass to other views.
        if (!isEnabled() || getItemCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops any running scroll at once, which also cancels the selection
                // report that scroll would have made.
                stopScroll();
                if (getParent() != null) {
                    // Keeps scrolling parents from taking over the vertical gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                downY = event.getY();
                lastY = downY;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only after the finger passes the touch slop. Measuring from that
                // point stops the view from jumping by the slop distance.
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastY = event.getY();
                }
                if (dragging) {
                    // Moving the finger up gives a positive dy, so the offset grows and later rows
                    // rise. Example: lastY 100 and y 97.6 give dy 2 and lastY 98, and the
                    // remaining 0.4 px carries into the next event.
                    int dy = (int) (lastY - event.getY());
                    lastY -= dy;
                    setScrollOffset(Math.max(0, Math.min(scrollOffset + dy, maxOffset())));
                }
                break;
            case MotionEvent.ACTION_UP:
                // Velocity is measured in pixels per second and capped at the platform maximum.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                if (dragging && Math.abs(velocity) > minFlingVelocity && isAttachedToWindow()) {
                    stopScroll();
                    settling = true;
                    // The velocity is negated because an upward swipe has negative velocity but
                    // must increase the offset. The fling is bounded to the list's range.
                    scroller.fling(0, scrollOffset, 0, -velocity, 0, 0, 0, maxOffset());
                    // Moves the fling's end point to the nearest row, so every fling stops exactly
                    // on a row.
                    scroller.setFinalY(snapOffset(scroller.getFinalY()));
                    postOnAnimation(scrollStep);
                } else if (dragging || scrollOffset != snapOffset(scrollOffset) || currentPosition != selectedPosition) {
                    scrollToOffset(snapOffset(scrollOffset), 250);
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                scrollToOffset(snapOffset(scrollOffset), 250);
                recycleVelocityTracker();
                break;
        }
        return true;
    }

    private void recycleVelocityTracker() {
        velocityTracker.recycle();
        velocityTracker = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int textWidth = 0;
        for (int i = 0; i < getItemCount(); i++) {
            // The width is set by the widest label.
            textWidth = Math.max(textWidth, (int) Math.ceil(textPaint.measureText(adapter.getItem(i))));
        }
        int width = Math.max(textWidth + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        // The height fits visibleItemCount rows plus padding, and resolveSize then applies the
        // parent's limits.
        int height = Math.max(itemHeight * visibleItemCount + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        float centerX = (left + right) / 2f;
        float centerY = (top + bottom) / 2f;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Shifts the drawing y so the text is centred vertically on the row's centre line.
        float baseline = -(metrics.ascent + metrics.descent) / 2f;
        // Rows fade out linearly and are fully transparent half a row beyond the visible edge.
        float fadeDistance = visibleItemCount / 2f + 0.5f;
        // Draws two rows more than half the visible count on each side of the centre, so rows
        // sliding in during a scroll are already painted.
        int range = visibleItemCount / 2 + 2;

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int i = Math.max(0, currentPosition - range); i <= Math.min(getItemCount() - 1, currentPosition + range); i++) {
            // Distance from the centre in rows, which can be fractional. With itemHeight 60 and an
            // offset of 90, row 1 is at -0.5, half a row above the centre.
            float distance = (i * itemHeight - scrollOffset) / (float) itemHeight;
            textPaint.setAlpha(atmospheric ? (int) (255 * Math.max(0f, 1f - Math.abs(distance) / fadeDistance)) : 255);
            canvas.drawText(adapter.getItem(i), centerX, centerY + distance * itemHeight + baseline, textPaint);
        }
        canvas.restore();

        if (indicator) {
            float half = itemHeight / 2f;
            // Two lines, indicatorSize thick, placed just outside the top and bottom edges of the
            // centre row.
            canvas.drawRect(left, centerY - half - indicatorSize, right, centerY - half, indicatorPaint);
            canvas.drawRect(left, centerY + half, right, centerY + half + indicatorSize, indicatorPaint);
        }
    }
}
