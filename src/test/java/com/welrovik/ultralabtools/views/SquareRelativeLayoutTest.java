/*
 * Measures a SquareRelativeLayout inside a real activity under a fixed 300 by 200 size. It checks
 * the square side that each orientation setting gives and the size its child gets. The orientation
 * comes either from an attribute set made with Robolectric's builder or is left out.
 */
package com.welrovik.ultralabtools.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welrovik.ultralabtools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

/** Job 18: the layout measures square by its width, its height or their average (app:orientation_relative). */
@RunWith(RobolectricTestRunner.class)
public class SquareRelativeLayoutTest {

    /**
     * This is a field initializer, and JUnit makes a new test instance per test method, so each
     * test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Measures a 300x200 layout with a match_parent child; returns {side, child width, child height}. */
    private int[] measure(SquareRelativeLayout layout) {
        View child = new View(activity);
        layout.addView(child, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // EXACTLY specs ask for 300 wide and 200 high, so any other result comes from the layout's
        // own choice.
        layout.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(200, EXACTLY));
        // Every orientation must end square, so width equals height in every case.
        assertEquals(layout.getMeasuredWidth(), layout.getMeasuredHeight());
        return new int[]{layout.getMeasuredWidth(), child.getMeasuredWidth(), child.getMeasuredHeight()};
    }

    private SquareRelativeLayout fromXml(String orientation) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        // Null leaves the attribute out entirely, which tests the XML default rather than a value.
        if (orientation != null) attrs.addAttribute(R.attr.orientation_relative, orientation);
        return new SquareRelativeLayout(activity, attrs.build());
    }

    @Test
    public void measuresSquareByWidthHeightOrAverage() {
        // The square's side; the children are measured again in it, except for the average.
        assertEquals(300, measure(fromXml("width"))[0]);
        assertEquals(300, measure(fromXml("width"))[2]);
        int[] byHeight = measure(fromXml("height"));
        assertEquals(200, byHeight[0]);
        assertEquals(200, byHeight[1]);
        int[] average = measure(fromXml("average"));
        // The average is (300 + 200) / 2 = 250, yet the child keeps 300 by 200, the sizes from the
        // original specs.
        assertEquals(250, average[0]);
        assertEquals(300, average[1]);
        assertEquals(200, average[2]);

        // Without the attribute, XML takes the width; built in code, the height.
        assertEquals(300, measure(fromXml(null))[0]);
        // The code constructor passes no attributes, and there the side comes out as 200, the
        // height.
        assertEquals(200, measure(new SquareRelativeLayout(activity))[0]);
    }
}
