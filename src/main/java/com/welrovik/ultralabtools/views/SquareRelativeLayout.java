package com.welrovik.ultralabtools.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.welrovik.ultralabtools.R;

/**
 * Forces its measured size to a square; the side is taken from the width, the height or their
 * average, chosen by orientation.
 */
public class SquareRelativeLayout extends RelativeLayout {

    // int values
    private final int BY_WIDTH = 0;
    // int values
    private final int BY_HEIGHT = 1;
    // int values
    private final int BY_AVERAGE = 2;

    // height of view
    private int height;
    // width of view
    private int width;

    // orientation of view
    private int orientation = BY_HEIGHT;

    /**
     * constructor
     *
     * @param context context
     */
    public SquareRelativeLayout(Context context) {
        super(context);

    }

    /**
     * constructor
     *
     * @param context context
     * @param attrs   set attribute
     */
    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context, attrs);
    }

    /**
     * constructor
     *
     * @param context  context
     * @param attrs    attribute
     * @param defStyle int value style
     */
    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context, attrs);
    }


    /**
     * init parameters of loading
     *
     * @param context get context
     * @param attrs   get set attributes
     */
    private void initialize(final Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SquareRelativeLayout);
        orientation = a.getInt(R.styleable.SquareRelativeLayout_orientation_relative, BY_WIDTH);
        a.recycle();

    }

    /**
     * Get size of view
     *
     * @param widthMeasureSpec  width view
     * @param heightMeasureSpec height view
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass measures normally so the natural width and height can be read below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // get Height of view
        height = getMeasuredHeight();
        // get width of view
        width = getMeasuredWidth();


        switch (orientation) {
            case BY_WIDTH:
                // Measures again with the width spec on both axes so the children are laid out in
                // the square too.
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                setMeasuredDimension(width, width);
                break;
            case BY_HEIGHT:
                super.onMeasure(heightMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(height, height);
                break;
            // Average side, e.g. width 300 and height 200 give 250; the children keep their
            // first-pass sizes.
            case BY_AVERAGE:
                setMeasuredDimension(((int) ((height + width) * 0.5f)), ((int) ((height + width) * 0.5f)));
                break;
            // Any other code keeps the normal, possibly non-square measure.
            default:
                break;
        }
    }

}
