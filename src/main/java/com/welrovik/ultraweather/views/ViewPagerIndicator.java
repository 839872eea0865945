/*
 * Draws one mark per page of a ViewPager and keeps its size and highlight in step with that pager.
 * setPager hooks up a page-change listener, which only moves the highlight and redraws. It also
 * attaches a data observer on the adapter, which re-reads the page count and current page and asks
 * for a new layout, because the width depends on the count. onMeasure sizes the row from the
 * count, radius and spacing, and onDraw centres the same row in whatever size the parent granted.
 */
package com.welrovik.ultraweather.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of the pager, with the current page's dot fully opaque. With the
 * primary drawable on, the first page (the current location) is drawn as a small arrow instead of a
 * dot.
 */
public class ViewPagerIndicator extends View {

    /**
     * Alpha values for the shared white paint: the current page's mark is opaque, and the others
     * are about 40 % opaque.
     */
    private static final int SELECTED_ALPHA = 255;
    private static final int UNSELECTED_ALPHA = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrowPath = new Path();
    /**
     * Dot radius and the distance between neighbouring dot centres, fixed at 3 and 10
     * density-independent pixels in the constructor.
     */
    private final float radius;
    private final float spacing;

    private ViewPager pager;
    private int count;
    private int current;
    private boolean usePrimaryDrawable;

    /**
     * Registered with the adapter only inside setPager, so it can only fire once pager is set, and
     * refresh can rely on it.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The page count does not change here, so a redraw is enough and no new measure is
            // requested.
            current = position;
            invalidate();
        }
    };

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        float density = context.getResources().getDisplayMetrics().density;
        radius = 3 * density;
        spacing = 10 * density;

        // setColor also makes the paint fully opaque; onDraw then lowers the alpha per mark.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Follows the pager's page changes and its adapter's data changes. The adapter must already be
     * set on the pager.
     */
    public void setPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(pageChangeListener);

        PagerAdapter adapter = pager.getAdapter();
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }

        refresh();
    }

    public void setUsePrimaryDrawable(boolean usePrimaryDrawable) {
        this.usePrimaryDrawable = usePrimaryDrawable;
        invalidate();
    }

    private void refresh() {
        PagerAdapter adapter = pager.getAdapter();
        // With no adapter the count is 0. onMeasure then falls back to the padding alone, and
        // onDraw draws nothing.
        count = adapter == null ? 0 : adapter.getCount();
        current = pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spans from the first to the last centre plus one radius on each side. For
        // example, 3 pages at density 2 (radius 6, spacing 20) give 40 + 12 = 52 px plus padding.
        // min(1, count) drops the radius term when there are no pages, and adding 0.5 before the
        // cast rounds to the nearest pixel.
        int width = (int) (getPaddingLeft() + getPaddingRight() + Math.max(0, count - 1) * spacing + 2 * radius * Math.min(1, count) + 0.5f);
        // Three radii fit the arrow, which reaches 1.5 radius above and below its centre. Turning
        // on the primary mark therefore never needs a new measure.
        int height = (int) (getPaddingTop() + getPaddingBottom() + 3 * radius + 0.5f);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (count == 0) {
            return;
        }

        float contentWidth = (count - 1) * spacing;
        // startX is the first centre: the span between the first and last centres is placed in the
        // middle of the space inside the padding.
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < count; i++) {
            float centerX = startX + i * spacing;
            // Alpha is set on every pass because one paint serves all the marks.
            paint.setAlpha(i == current ? SELECTED_ALPHA : UNSELECTED_ALPHA);

            if (i == 0 && usePrimaryDrawable) {
                drawArrow(canvas, centerX, centerY);
            } else {
                canvas.drawCircle(centerX, centerY, radius, paint);
            }
        }
    }

    /**
     * A navigation arrow pointing up and to the right, a bit larger than a dot.
     */
    private void drawArrow(Canvas canvas, float centerX, float centerY) {
        // The path is reused and reset on each call, so drawing allocates nothing. Its points run
        // from the tip at the upper right to the far left, then to an inner notch near the centre,
        // then to the bottom point.
        float size = radius * 1.5f;
        arrowPath.reset();
        arrowPath.moveTo(centerX + size, centerY - size);
        arrowPath.lineTo(centerX - size, centerY - size * 0.1f);
        arrowPath.lineTo(centerX - size * 0.1f, centerY + size * 0.1f);
        arrowPath.lineTo(centerX + size * 0.1f, centerY + size);
        arrowPath.close();
        canvas.drawPath(arrowPath, paint);
    }
}
