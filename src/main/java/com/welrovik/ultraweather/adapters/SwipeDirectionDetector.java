/*
 * Follows a ViewPager's scroll callbacks to report which way an ongoing swipe is heading, through
 * getDirection. It must be registered as the pager's page change listener to see any scrolling.
 * The answer is NONE whenever the pager rests or becomes idle.
 */
package com.welrovik.ultraweather.adapters;

import android.support.v4.view.ViewPager;

/**
 * Tells which way the pager is being scrolled. ViewPager reports the page at the left edge and the
 * fraction of the way to the page after it, so a scroll towards the next page reports the settled
 * page with a growing offset, and a scroll towards the previous page reports the page before it.
 * The settled page is the last one reported with an offset of exactly 0.
 */
public class SwipeDirectionDetector implements ViewPager.OnPageChangeListener {

    private Direction direction = Direction.NONE;
    /**
     * Stays 0 until the first rest is reported. Example: settled at 2, a drag towards 3 reports
     * position 2 with offset 0.4, which gives RIGHT. A drag towards 1 reports position 1 with
     * offset 0.7, which gives LEFT.
     */
    private int settledPosition;

    public SwipeDirectionDetector() {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (positionOffset == 0) {
            // The pager rests on this page.
            settledPosition = position;
            direction = Direction.NONE;
        } else if (position < settledPosition) {
            // The page before the settled one is coming in from the left.
            direction = Direction.LEFT;
        } else {
            // The page after the settled one is coming in from the right.
            direction = Direction.RIGHT;
        }
    }

    /**
     * Selection plays no part in the direction.
     */
    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Clears the direction when scrolling stops, even if the last offset reported was not 0.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            direction = Direction.NONE;
        }
    }

    public Direction getDirection() {
        return direction;
    }

    public enum Direction {
        RIGHT, LEFT, NONE
    }
}
