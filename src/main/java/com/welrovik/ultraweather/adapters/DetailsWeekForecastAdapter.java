/*
 * Binds DayForecast items into rows whose day name comes from today's date plus the row's item
 * index, not from the forecast itself. The temperature unit is read once from the default shared
 * preferences at construction, and after that it changes only through setTemperatureUnits, which
 * redraws all rows. Icons are mapped through WeatherModel.getResourceFor, and temperatures are
 * shown as whole degrees with a degree sign.
 */
package com.welrovik.ultraweather.adapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.WeatherConstants;
import com.welrovik.ultraweather.models.DayForecast;
import com.welrovik.ultraweather.models.WeatherModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Vertical list of day forecasts: the day name, the condition icon and the day's minimum and
 * maximum in the chosen unit. WeatherFragment keeps only the days from today on, so row 0 is today
 * and each next row one day later.
 */
public class DetailsWeekForecastAdapter extends BaseAbstractAdapter<DayForecast> {

    /**
     * Decides which pair of getters hold uses, Fahrenheit or Celsius.
     */
    private WeatherConstants.TemperatureUnits temperatureUnits;

    public DetailsWeekForecastAdapter(List<DayForecast> originalItems, int layoutID, Context context) {
        // An ordinal beyond the constants of TemperatureUnits makes the array lookup throw
        // ArrayIndexOutOfBoundsException.
        super(originalItems, layoutID, context);

        // The stored int is an ordinal of TemperatureUnits; 0 is the first constant.
        temperatureUnits = WeatherConstants.TemperatureUnits.values()[PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("prefs.settings.units.temperature", 0)];
    }

    public DetailsWeekForecastAdapter(int layoutID, Context context) {
        // Starts empty; items are added later through add or addAll.
        this(new ArrayList<>(), layoutID, context);
    }

    @Override
    protected BaseRecycleViewHolder<DayForecast> createViewHolder(View v) {
        // Every row uses the same holder type, which looks up its four views once when it is
        // created.
        return new DayViewHolder(v);
    }

    /**
     * Redraws every row, since each shows temperatures.
     */
    public void setTemperatureUnits(WeatherConstants.TemperatureUnits temperatureUnits) {
        this.temperatureUnits = temperatureUnits;
        notifyDataSetChanged();
    }

    public class DayViewHolder extends BaseAbstractAdapter<DayForecast>.BaseRecycleViewHolder<DayForecast> {
        private final TextView dayName;
        private final ImageView dayIcon;
        private final TextView dayMin;
        private final TextView dayMax;

        public DayViewHolder(View itemView) {
            super(itemView);
            dayName = (TextView) itemView.findViewById(R.id.detail_week_day);
            dayIcon = (ImageView) itemView.findViewById(R.id.detail_week_icon);
            dayMin = (TextView) itemView.findViewById(R.id.detail_week_min);
            dayMax = (TextView) itemView.findViewById(R.id.detail_week_max);
        }

        @Override
        public void hold(DayForecast forecast, int position) {
            Calendar calendar = Calendar.getInstance();
            // Example: on a Monday, position 2 gives Wednesday. The date is computed again on
            // every bind, so after midnight the rows follow the new day once they are rebound.
            calendar.add(Calendar.DAY_OF_YEAR, position);
            // EEEE gives the full weekday name in the device language, e.g. "Wednesday" in
            // English.
            dayName.setText(new SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.getTime()));

            // The icon resource is chosen from the forecast's icon value, not from the row
            // position.
            dayIcon.setImageResource(WeatherModel.getResourceFor(forecast.getIcon()));

            switch (temperatureUnits) {
                case FAHRENHEIT:
                    // intValue drops the fraction toward zero, e.g. 21.7 shows 21° and -3.8 shows
                    // -3°.
                    dayMin.setText(String.format(Locale.getDefault(), "%s°", String.valueOf(forecast.getTempMinF().intValue())));
                    dayMax.setText(String.format(Locale.getDefault(), "%s°", String.valueOf(forecast.getTempMaxF().intValue())));
                    break;
                case CELSIUS:
                    // Same formatting as the Fahrenheit case, but using the Celsius getters.
                    dayMin.setText(String.format(Locale.getDefault(), "%s°", String.valueOf(forecast.getTempMinC().intValue())));
                    dayMax.setText(String.format(Locale.getDefault(), "%s°", String.valueOf(forecast.getTempMaxC().intValue())));
                    break;
            }
        }
    }
}
