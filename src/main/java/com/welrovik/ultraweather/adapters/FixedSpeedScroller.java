/*
 * Makes every scroll last DURATION milliseconds: both startScroll overloads forward to the
 * five-argument base method with DURATION and discard any duration the caller asked for.
 */
package com.welrovik.ultraweather.adapters;

import android.content.Context;
import android.widget.Scroller;

/**
 * A scroller that takes the same time for every scroll, whatever distance or duration the pager
 * asks for. WeatherActivity puts it into the pager's private scroller field.
 */
public class FixedSpeedScroller extends Scroller {

    private static final int DURATION = 500;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // This overload needs overriding too; otherwise the base class would use its own default
        // duration.
        super.startScroll(startX, startY, dx, dy, DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
