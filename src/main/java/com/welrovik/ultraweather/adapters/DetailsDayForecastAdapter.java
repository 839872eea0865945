/*
 * Shows hourly forecast items as a horizontal RecyclerView strip, binding each item through a
 * CropModeViewHolder and spacing items with SpacesItemDecoration. The temperature unit is read
 * from the default shared preferences when the adapter is built and is kept current by a
 * preference listener. That listener, setTempView and setTemperatureUnits each rebind every row
 * with notifyDataSetChanged. Items of exactly CustomHourlyForecast show their own time and a title
 * made from the icon name, with no temperature. Other items show the hour, humidity and a
 * temperature converted for the chosen unit and view.
 */
package com.welrovik.ultraweather.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.utils.Utils;
import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.WeatherConstants;
import com.welrovik.ultraweather.models.CustomHourlyForecast;
import com.welrovik.ultraweather.models.HourlyForecast;
import com.welrovik.ultraweather.models.WeatherModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

public class DetailsDayForecastAdapter extends BaseAbstractAdapter<HourlyForecast> {
    /**
     * Chooses between the measured and the feels-like temperature; starts as REAL.
     */
    private TempView tempView = TempView.REAL;
    /**
     * Replaced in the constructor by the unit stored in preferences.
     */
    private WeatherConstants.TemperatureUnits temperatureUnits = WeatherConstants.TemperatureUnits.FAHRENHEIT;
    /**
     * One decoration instance with 16 dp spacing, so the object removed on detach is the one added
     * on attach.
     */
    private SpacesItemDecoration decoration = new SpacesItemDecoration((int) Utils.dpToPx(16, getContext()), getContext());
    // Held here because the preferences hold their listeners weakly.
    private SharedPreferences.OnSharedPreferenceChangeListener unitListener;
    public DetailsDayForecastAdapter(List<HourlyForecast> originalItems, int layoutID, Context context) {
        super(originalItems, layoutID, context);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored int is an ordinal into TemperatureUnits.values(). 0, the default when nothing
        // is stored, selects the first constant, and a value outside the range throws
        // ArrayIndexOutOfBoundsException.
        this.temperatureUnits = WeatherConstants.TemperatureUnits.values()[preferences.getInt(WeatherConstants.PREFS_SETTINGS_UNITS_TEMPERATURE, 0)];
        preferences.registerOnSharedPreferenceChangeListener(unitListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only a change of the temperature unit key triggers a re-read and a full rebind;
                // other preference changes are ignored.
                if (key.equals(WeatherConstants.PREFS_SETTINGS_UNITS_TEMPERATURE)) {
                    temperatureUnits = WeatherConstants.TemperatureUnits.values()[preferences.getInt(WeatherConstants.PREFS_SETTINGS_UNITS_TEMPERATURE, 0)];
                    notifyDataSetChanged();
                }
            }
        });
    }

    public DetailsDayForecastAdapter(int layoutID, Context context) {
        // Starts with an empty list.
        this(new ArrayList<>(), layoutID, context);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Removed again on detach, so repeated attaching and detaching does not stack decorations.
        recyclerView.addItemDecoration(decoration);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeItemDecoration(decoration);
    }

    @Override
    protected BaseRecycleViewHolder<HourlyForecast> createViewHolder(View v) {
        return new CropModeViewHolder(v);
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        // Horizontal and not reversed, with predictive item animations switched off for this
        // layout manager.
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
    }

    public void setTempView(TempView tempView) {
        this.tempView = tempView;
        notifyDataSetChanged();
    }

    public void setTemperatureUnits(WeatherConstants.TemperatureUnits temperatureUnits) {
        this.temperatureUnits = temperatureUnits;
        notifyDataSetChanged();
    }

    public enum TempView {
        REAL, FEELSLIKE
    }

    public class CropModeViewHolder extends BaseAbstractAdapter<HourlyForecast>.BaseRecycleViewHolder<HourlyForecast> {
        @BindView(R.id.detail_day_time)
        AutofitTextView detailDayTime;
        @BindView(R.id.detail_day_icon)
        AppCompatImageView detailDayIcon;
        @BindView(R.id.detail_day_degree)
        AutofitTextView detailDayDegree;
        @BindView(R.id.detail_day_info_icon)
        AppCompatImageView detailDayInfoIcon;
        @BindView(R.id.detail_day_info)
        AutofitTextView detailDayInfo;

        public CropModeViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields above from itemView through the holder's binding class.
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void hold(HourlyForecast item, int position) {
            // An exact class test, so a subclass of CustomHourlyForecast takes the hourly branch.
            if (item.getClass() == CustomHourlyForecast.class) {
                detailDayIcon.setImageResource(WeatherModel.getResourceFor(item.getIcon()));
                detailDayTime.setText(((CustomHourlyForecast) item).getTime());
                // Capitalises only the first letter, so "partlycloudy" becomes "Partlycloudy". The
                // icon name must have at least one character, or substring throws.
                String title = item.getIcon().substring(0, 1).toUpperCase() + item.getIcon().substring(1);
                detailDayInfo.setText(title);
                // Holders are recycled, so the typeface, the temperature text and the info icon
                // left over from the other branch are reset here.
                detailDayTime.setTypeface(null, Typeface.NORMAL);
                detailDayInfo.setTypeface(null, Typeface.NORMAL);
                detailDayDegree.setText("");
                detailDayInfoIcon.setImageResource(0);
            } else {
                // Hourly items show humidity next to this icon.
                detailDayInfoIcon.setImageResource(R.drawable.ic_humidity);
                // The first position is labelled "Now" and drawn bold. Every other position resets
                // to normal weight, because a recycled holder may still be bold.
                if (position == 0) {
                    detailDayTime.setText("Now");
                    detailDayTime.setTypeface(null, Typeface.BOLD);
                    detailDayInfo.setTypeface(null, Typeface.BOLD);
                    detailDayDegree.setTypeface(null, Typeface.BOLD);
                } else {
                    // The hour is printed as returned, followed by ":00"; for example, 14 becomes
                    // "14:00".
                    detailDayTime.setText(String.format("%s:%s", String.valueOf(item.getHour()), "00"));
                    detailDayTime.setTypeface(null, Typeface.NORMAL);
                    detailDayInfo.setTypeface(null, Typeface.NORMAL);
                    detailDayDegree.setTypeface(null, Typeface.NORMAL);
                }
                // Only the integer part of the humidity is shown, with a percent sign; for
                // example, 63.8 becomes "63%".
                detailDayInfo.setText(String.format(Locale.getDefault(), "%s%s", String.valueOf(item.getHumidity().intValue()), "%"));
                final int fahrenheit;
                // For Celsius the item's values are shown unchanged. For Fahrenheit they are
                // converted with F = C × 1.8 + 32, and the cast truncates toward zero: 20.5 gives
                // 68.9 and shows 68°, while -20.3 gives -4.54 and shows -4°.
                switch (temperatureUnits) {
                    case CELSIUS:
                        switch (tempView) {
                            case REAL:
                                detailDayDegree.setText(String.format(Locale.getDefault(), "%s°", String.valueOf(item.getTemp().intValue())));
                                break;
                            case FEELSLIKE:
                                detailDayDegree.setText(String.format(Locale.getDefault(), "%s°", String.valueOf(item.getFeelslike().intValue())));
                                break;
                        }
                        break;

                    case FAHRENHEIT:
                        switch (tempView) {
                            case REAL:
                                fahrenheit = (int) ((item.getTemp() * 1.8) + 32);
                                detailDayDegree.setText(String.format(Locale.getDefault(), "%s°", String.valueOf(fahrenheit)));
                                break;
                            case FEELSLIKE:
                                fahrenheit = (int) ((item.getFeelslike() * 1.8) + 32);
                                detailDayDegree.setText(String.format(Locale.getDefault(), "%s°", String.valueOf(fahrenheit)));
                                break;
                        }
                        break;
                }
                detailDayIcon.setImageResource(WeatherModel.getResourceFor(item.getIcon()));
            }
        }
    }

    /**
     * Non-static, so it can read the adapter's item count to recognise the last item.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;
        private Drawable divider;

        public SpacesItemDecoration(int space, Context context) {
            this.space = space;
            this.divider = AppCompatResources.getDrawable(context, R.drawable.line_divider);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            int position = parent.getChildAdapterPosition(view);

            // The ends get the full space and inner edges half of it, so two neighbours leave a
            // full space between them. With a 16 dp space, each end gap is 16 dp and each inner
            // gap is 8 + 8 dp.
            if (position == 0) {
                outRect.left = space;
            } else {
                outRect.left = (int) (space * 0.5);
            }

            if (position == getItemCount() - 1) {
                outRect.right = space;
            } else {
                outRect.right = (int) (space * 0.5);
            }
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

            // Dividers span the list's height inside its top and bottom padding.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            // Stops one short of the child count, so no divider is drawn after the last laid-out
            // child.
            for (int i = 0; i < childCount - 1; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();
                // The divider starts half a space right of the child's right edge plus margin, and
                // its width is the drawable's intrinsic height. Example: a right edge at 200 px,
                // no margin, a 32 px space and a 2 px divider give bounds from 216 to 218 px.
                final int left = child.getRight() + params.rightMargin;
                final int right = left + this.divider.getIntrinsicHeight();
                this.divider.setBounds((int) (left + space * 0.5), top, (int) (right + space * 0.5), bottom);
                this.divider.draw(c);
            }
        }
    }
}
