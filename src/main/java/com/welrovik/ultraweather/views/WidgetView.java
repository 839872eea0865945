/*
 * Compound view that inflates the current-conditions layout into itself and offers one setter per
 * part shown. Callers pass in a ready drawable and strings that are already formatted.
 */
package com.welrovik.ultraweather.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovik.ultraweather.R;

/**
 * The current conditions block of a weather page: the condition icon next to the temperature, the
 * real feel and today's range.
 */
public class WidgetView extends LinearLayout {

    private ImageView icon;
    private TextView temperature;
    private TextView realFeel;
    private TextView fullTemperature;

    public WidgetView(Context context) {
        this(context, null);
    }

    public WidgetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Orientation is set on this view because inflating with attachToRoot true adds the
        // layout's children directly under this LinearLayout.
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_widget, this, true);

        // These lookups work only after inflate has added the children. Each field is set once
        // here and then used only by the setters below.
        icon = (ImageView) findViewById(R.id.widget_icon);
        temperature = (TextView) findViewById(R.id.widget_temperature);
        realFeel = (TextView) findViewById(R.id.widget_real_feel);
        fullTemperature = (TextView) findViewById(R.id.widget_full_temperature);
    }

    /**
     * A null drawable clears the icon.
     */
    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    public void setTemperature(String text) {
        temperature.setText(text);
    }

    public void setRealFeel(String text) {
        realFeel.setText(text);
    }

    public void setFullTemperature(String text) {
        fullTemperature.setText(text);
    }
}
