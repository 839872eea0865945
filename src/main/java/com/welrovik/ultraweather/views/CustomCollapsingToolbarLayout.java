/*
 * Collapsing toolbar layout with one added operation, setOffset, which shifts all of its direct
 * children vertically by the same amount.
 */
package com.welrovik.ultraweather.views;

import android.content.Context;
import android.support.design.widget.CollapsingToolbarLayout;
import android.util.AttributeSet;

/**
 * A collapsing layout whose content can be shifted while the app bar scrolls. WeatherFragment passes
 * half of the distance the bar has scrolled, so the content moves up at half the scrolling speed.
 */
public class CustomCollapsingToolbarLayout extends CollapsingToolbarLayout {

    public CustomCollapsingToolbarLayout(Context context) {
        super(context);
    }

    public CustomCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Moves every child down by offset pixels, 0 being their place in the expanded bar.
     */
    public void setOffset(float offset) {
        // setTranslationY changes only where each child is drawn, not its laid-out position.
        // Calling this on every scroll step therefore triggers no new layout.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
    }
}
