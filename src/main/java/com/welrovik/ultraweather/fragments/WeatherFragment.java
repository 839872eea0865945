/*
 * Shows one location's weather page. An empty container is inflated at once, and the real layout
 * is inflated on a background thread and attached on the main thread. Views are then bound and
 * filled from the WeatherModel passed in the arguments. setData clears the views and, when the
 * model has data, fills the hourly and daily adapters through fillAdapters and writes current
 * conditions in the units stored in the default shared preferences. A preference listener
 * re-renders one measurement when its unit setting changes; it is registered only after binding
 * and removed in onDestroyView. The weather time, read as UTC, is compared with the device clock
 * to decide which hourly entries are shown.
 */
package com.welrovik.ultraweather.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.WeatherConstants;
import com.welrovik.ultraweather.activities.WeatherActivity;
import com.welrovik.ultraweather.adapters.DetailsDayForecastAdapter;
import com.welrovik.ultraweather.adapters.DetailsWeekForecastAdapter;
import com.welrovik.ultraweather.models.Current;
import com.welrovik.ultraweather.models.CustomHourlyForecast;
import com.welrovik.ultraweather.models.DayForecast;
import com.welrovik.ultraweather.models.HourlyForecast;
import com.welrovik.ultraweather.models.WeatherModel;
import com.welrovik.ultraweather.views.CustomCollapsingToolbarLayout;
import com.welrovik.ultraweather.views.WidgetView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitTextView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fragment for a single weather location; build it with newInstance so the arguments hold the
 * model that onViewCreated reads.
 */
public class WeatherFragment extends Fragment implements WeatherConstants {


    private static final String TAG = "logd";
    /**
     * Starts true so setData and onDestroyView skip all view work until the background layout is
     * bound. It is set false only in the subscribe callback and back to true in onDestroyView.
     */
    private boolean destroyed = true;

    @BindView(R.id.weather_title)
    TextView weatherTitle;
    @BindView(R.id.weather_update_time)
    TextView weatherUpdateTime;
    @BindView(R.id.weather_widget)
    WidgetView widgetView;
    @BindView(R.id.weather_detail_day_list)
    RecyclerView weatherDetailDayList;
    @BindView(R.id.weather_detail_week_list)
    RecyclerView weatherDetailWeekList;
    @BindView(R.id.weather_info_fallout)
    AutofitTextView weatherInfoFallout;
    @BindView(R.id.weather_info_wind)
    AutofitTextView weatherInfoWind;
    @BindView(R.id.weather_info_pressure)
    AutofitTextView weatherInfoPressure;
    @BindView(R.id.weather_info_visibility)
    AutofitTextView weatherInfoVisibility;
    @BindView(R.id.weather_info_humidity)
    AutofitTextView weatherInfoHumidity;
    @BindView(R.id.weather_description)
    TextView weatherDescription;
    @BindView(R.id.weather_app_bar)
    AppBarLayout weatherAppBar;
    @BindView(R.id.weather_tabs)
    TabLayout weatherTabs;
    @BindView(R.id.weather_detail_day)
    TextSwitcher weatherDetailDay;
    @BindView(R.id.weather_detail_day_host)
    LinearLayout weatherDetailDayHost;
    @BindView(R.id.weather_detail_week_host)
    FrameLayout weatherDetailWeekHost;
    @BindView(R.id.weather_toolbar_layout)
    CustomCollapsingToolbarLayout weatherCollapsing;
    @BindView(R.id.weather_info_host)
    LinearLayout weatherInfoHost;

    private WeatherModel weatherModel;
    private DetailsDayForecastAdapter detailsDayForecastAdapter;
    private DetailsWeekForecastAdapter detailsWeekForecastAdapter;
    private SharedPreferences preferences;
    private Context context;
    private Unbinder unbinder;
    /**
     * Re-renders only the measurement whose unit key changed; any other key is ignored. Each
     * branch reads the stored int with default 0 and uses it as an index into the enum's values(),
     * so a stored index outside that range throws.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = (sharedPreferences, key) -> {

        switch (key) {

            case PREFS_SETTINGS_UNITS_TEMPERATURE: {

                // The stored value is the enum ordinal, so reordering TemperatureUnits changes
                // what a saved setting means.
                TemperatureUnits units = TemperatureUnits.values()[sharedPreferences.getInt(PREFS_SETTINGS_UNITS_TEMPERATURE, 0)];
                setTemperature(units);
                break;
            }

            case PREFS_SETTINGS_UNITS_PRESSURE: {


                PressureUnits units = PressureUnits.values()[sharedPreferences.getInt(PREFS_SETTINGS_UNITS_PRESSURE, 0)];
                setPressure(units);
                break;
            }

            case PREFS_SETTINGS_UNITS_WIND_SPEED: {

                WindSpeedUnits units = WindSpeedUnits.values()[sharedPreferences.getInt(PREFS_SETTINGS_UNITS_WIND_SPEED, 0)];
                setWind(units);
                break;
            }

            case PREFS_SETTINGS_UNITS_VISIBILITY: {

                // Reads through the preferences field rather than the callback argument; the field
                // is assigned before the listener is registered, so it is set whenever this runs.
                VisibilityUnits units = VisibilityUnits.values()[preferences.getInt(PREFS_SETTINGS_UNITS_VISIBILITY, 0)];
                setVisibility(units);
                break;
            }
        }
    };


    public WeatherFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returns only the lightweight placeholder, inflated without a parent, so the page appears
        // quickly; onViewCreated adds the full layout to it later.
        return inflater.inflate(R.layout.fragment_empty, null);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // the real layout is inflated off the main thread and attached to the empty container afterwards
        Observable.fromCallable(() -> LayoutInflater.from(view.getContext())
                .inflate(R.layout.fragment_weather, null))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(weatherView -> {

                    // A page dropped before its layout arrived is left as it is.
                    if (view != getView()) {
                        return;
                    }

                    ((ViewGroup) view).addView(weatherView);
                    // Binding has to come after addView, because the bound ids live in the
                    // attached child and are looked up from the container.
                    unbinder = ButterKnife.bind(this, view);
                    // Both lists have nested scrolling turned off, so they do not dispatch nested
                    // scroll events of their own.
                    weatherDetailWeekList.setNestedScrollingEnabled(false);
                    weatherDetailDayList.setNestedScrollingEnabled(false);

                    // This must be cleared before setData below runs, or setData would skip
                    // rendering entirely.
                    destroyed = false;
                    context = view.getContext();
                    preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // The listener is registered only after binding, so its callbacks always find
                    // bound views; onDestroyView unregisters it.
                    preferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);


                    // newInstance stores the model under BUNDLE_WEATHER. If the key is absent the
                    // model is null, and setData would fail on getRequestName.
                    weatherModel = getArguments().getParcelable(BUNDLE_WEATHER);
                    detailsDayForecastAdapter = new DetailsDayForecastAdapter(R.layout.item_detail_day, context);
                    detailsWeekForecastAdapter = new DetailsWeekForecastAdapter(R.layout.item_detail_week, context);

                    weatherDetailWeekList.setAdapter(detailsWeekForecastAdapter);

                    weatherDetailDayList.setAdapter(detailsDayForecastAdapter);

                    weatherTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {


                            // The tab position is used as an ordinal of TempView, so the number of
                            // tabs must not exceed the number of TempView values.
                            detailsDayForecastAdapter.setTempView(DetailsDayForecastAdapter.TempView.values()[tab.getPosition()]);
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });

                    weatherDetailDayList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                            super.onScrolled(recyclerView, dx, dy);

                            // The first visible row decides which day name the header shows.
                            int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                            // -1 means no row is visible, for example when the list is empty.
                            if (position != -1) {

                                HourlyForecast forecast = detailsDayForecastAdapter.getItem(position);

                                // Sunrise and sunset rows are CustomHourlyForecast items, and
                                // fillAdapters never sets a date on them, so they are skipped. The
                                // text is switched only when the date differs, so the switcher
                                // changes only when scrolling crosses into another day.
                                if (forecast != null && forecast.getClass() != CustomHourlyForecast.class && !forecast.getDate().equals(((TextView) weatherDetailDay.getCurrentView()).getText())) {
                                    weatherDetailDay.setText(forecast.getDate());
                                }
                            }
                        }
                    });

                    weatherAppBar.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {

                        // Once the bar has moved more than 10 pixels, the host is told to hide its
                        // swipe button. The cast assumes the host activity is a WeatherActivity.
                        if (getActivity() != null && Math.abs(verticalOffset) > 10) {
                            ((WeatherActivity) getActivity()).hideSwipeButton();
                        }

                        // The offset works out to half the raw scroll: verticalOffset = -200 gives
                        // |0.5 * range * (-200 / range)| = 100.
                        float halfScrollRange = appBarLayout.getTotalScrollRange() * 0.5f;
                        float scrollProgress = (float) verticalOffset / appBarLayout.getTotalScrollRange();

                        weatherCollapsing.setOffset(Math.abs(halfScrollRange * scrollProgress));
                    });

                    if ("free".equals("free")) {
                        weatherTabs.setVisibility(View.GONE);
                        weatherInfoHost.setVisibility(View.GONE);
                    }
                    // The first render uses the model taken from the arguments above.
                    setData(weatherModel);
                });
    }


    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // A page whose layout was never bound has no listener to unregister and nothing to unbind.
        if (destroyed) {
            return;
        }
        // Set before unbinding, so that a later update or setData call does not touch views that
        // have been unbound.
        destroyed = true;
        preferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        // Releases the ButterKnife bindings made in onViewCreated.
        unbinder.unbind();
    }


    /**
     * Stores the new model and re-renders it if the views are bound. Before binding, only the
     * field is set, and onViewCreated then replaces it with the model from the arguments.
     */
    public void update(WeatherModel weatherModel) {

        this.weatherModel = weatherModel;
        setData(weatherModel);
    }

    /**
     * Renders a model into the bound views, and does nothing while destroyed is true. A model
     * without data leaves every field blank except the title.
     */
    private void setData(WeatherModel weatherModel) {

        if (!destroyed) {
            clearViews();

            weatherTitle.setText(weatherModel.getRequestName());

            if (weatherModel.hasData()) {

                // The adapters are filled first, because the icon and the "Today" temperature
                // below read their first items.
                fillAdapters();

                weatherUpdateTime.setText(getCityTime(weatherModel));

                weatherInfoFallout.setText(String.format("%s cm", weatherModel.getCurrent().getFallout()));

                WindSpeedUnits windSpeedUnits = WindSpeedUnits.values()[preferences.getInt(PREFS_SETTINGS_UNITS_WIND_SPEED, 0)];
                setWind(windSpeedUnits);

                PressureUnits pressureUnits = PressureUnits.values()[preferences.getInt(PREFS_SETTINGS_UNITS_PRESSURE, 0)];
                setPressure(pressureUnits);

                // This plain value is replaced by setVisibility at the end of this method with a
                // unit-suffixed text.
                weatherInfoVisibility.setText(String.valueOf(weatherModel.getCurrent().getVisibilityKm()));

                weatherInfoHumidity.setText(weatherModel.getCurrent().getHumidity());

                weatherDescription.setText(weatherModel.getCurrent().getDescription());

                int icon;

                // The icon comes from the first hourly row, or else from the first daily row, or
                // else a mostly-cloudy fallback. Hourly row 0 is always a real forecast, because
                // sun rows are only ever added after one.
                if (detailsDayForecastAdapter.getItemCount() > 0) {
                    icon = WeatherModel.getResourceFor(detailsDayForecastAdapter.getItem(0).getIcon());
                } else if (detailsWeekForecastAdapter.getItemCount() > 0) {
                    icon = WeatherModel.getResourceFor(detailsWeekForecastAdapter.getItem(0).getIcon());
                } else {
                    icon = R.drawable.ic_weather_mostly_cloudy;
                }

                widgetView.setIcon(AppCompatResources.getDrawable(context, icon));

                // Temperature is set after fillAdapters, so the "Today" min/max reads the filtered
                // week list.
                TemperatureUnits units = TemperatureUnits.values()[preferences.getInt(PREFS_SETTINGS_UNITS_TEMPERATURE, 0)];
                setTemperature(units);

                VisibilityUnits visibilityUnits = VisibilityUnits.values()[preferences.getInt(PREFS_SETTINGS_UNITS_VISIBILITY, 0)];
                setVisibility(visibilityUnits);
            }

        }
    }

    /**
     * Rebuilds both adapters from the model. Hourly entries are dated and filtered by how far the
     * device clock is ahead of the weather time, with sunrise and sunset rows inserted, and daily
     * entries are filtered by day. Change notification is turned off during the rebuild and turned
     * back on at the end.
     */
    private void fillAdapters() {

        detailsDayForecastAdapter.setNotifyOnChange(false);
        detailsWeekForecastAdapter.setNotifyOnChange(false);


        detailsDayForecastAdapter.clear();
        detailsWeekForecastAdapter.clear();


        // Day of month of the weather time. The week filter below also uses it.
        int weatherNormalDay = getWeatherNormalDay(weatherModel);
        // Device day-of-month minus weather day-of-month. Across a month boundary this can be
        // large or negative, for example 1 minus 31 gives -30, which falls to the default branch
        // and shows every entry.
        int shiftDaysBetweenWeatherAndDevice = getCurrentDeviceDay() - getWeatherNormalDay(weatherModel);
        // Device hour minus weather hour. For example, a weather time of 10:00 on the 5th and a
        // device time of 13:00 on the 5th gives a day shift of 0 and an hour shift of 3, so the
        // entries from index 3 onward are shown.
        int shiftHoursBetweenWeatherAndDevice = getCurrentDeviceHour() - getWeatherNormalHour(weatherModel);
        // Counts the days already crossed in the hourly list. It is raised after an entry with
        // hour 23, so the entries at hours 22, 23 and 0 get dates at +0, +0 and +1 days.
        int shiftDays = 0;

        for (int i = 0; i < weatherModel.getHourlyForecast().size(); i++) {

            HourlyForecast hourlyForecast = weatherModel.getHourlyForecast().get(i);
            hourlyForecast.setDate(getWeatherNormalDate(weatherModel, shiftDays));
            if (hourlyForecast.getHour() == 23) {
                shiftDays++;
            }

            // Each case applies the same add-plus-sun-rows logic and differs only in how many
            // leading entries it skips. The default branch, taken for any shift other than 0, 1 or
            // 2, keeps every entry.
            switch (shiftDaysBetweenWeatherAndDevice) {

                case 0: {
                    if (i >= shiftHoursBetweenWeatherAndDevice) {

                        detailsDayForecastAdapter.add(hourlyForecast);

                        // A sunrise row goes right after the hourly entry whose hour equals the
                        // sunrise hour, and only when the model reports a sun phase. The sunset
                        // check below works the same way.
                        if (weatherModel.getSunPhase().hasSunPhase() && weatherModel.getSunPhase().getRiseH() == hourlyForecast.getHour()) {

                            CustomHourlyForecast rise = new CustomHourlyForecast();

                            rise.setIcon("sunrise");

                            rise.setTime(String.format("%s:%s",
                                    String.valueOf(weatherModel.getSunPhase().getRiseH()),
                                    String.valueOf(weatherModel.getSunPhase().getRiseM())));
                            detailsDayForecastAdapter.add(rise);
                        }

                        if (weatherModel.getSunPhase().hasSunPhase() && weatherModel.getSunPhase().getSetH() == hourlyForecast.getHour()) {

                            CustomHourlyForecast sunset = new CustomHourlyForecast();

                            sunset.setIcon("sunset");

                            sunset.setTime(String.format("%s:%s",
                                    String.valueOf(weatherModel.getSunPhase().getSetH()),
                                    String.valueOf(weatherModel.getSunPhase().getSetM())));
                            detailsDayForecastAdapter.add(sunset);
                        }
                    }
                    break;
                }
                case 1: {
                    // add next day
                    if (i >= shiftHoursBetweenWeatherAndDevice + 23) {

                        detailsDayForecastAdapter.add(hourlyForecast);

                        if (weatherModel.getSunPhase().hasSunPhase() && weatherModel.getSunPhase().getRiseH() == hourlyForecast.getHour()) {

                            CustomHourlyForecast rise = new CustomHourlyForecast();

                            rise.setIcon("sunrise");

                            rise.setTime(String.format("%s:%s",
                                    String.valueOf(weatherModel.getSunPhase().getRiseH()),
                                    String.valueOf(weatherModel.getSunPhase().getRiseM())));
                            detailsDayForecastAdapter.add(rise);
                        }

                        if (weatherModel.getSunPhase().hasSunPhase() && weatherModel.getSunPhase().getSetH() == hourlyForecast.getHour()) {

                            CustomHourlyForecast sunset = new CustomHourlyForecast();

                            sunset.setIcon("sunset");

                            sunset.setTime(String.format("%s:%s",
                                    String.valueOf(weatherModel.getSunPhase().getSetH()),
                                    String.valueOf(weatherModel.getSunPhase().getSetM())));
                            detailsDayForecastAdapter.add(sunset);
                        }
                    }
                    break;
                }
                case 2: {
                    // Two days ahead: the same rule with 47 added to the hour shift.
                    if (i >= shiftHoursBetweenWeatherAndDevice + 47) {

                        detailsDayForecastAdapter.add(hourlyForecast);

                        if (weatherModel.getSunPhase().hasSunPhase() && weatherModel.getSunPhase().getRiseH() == hourlyForecast.getHour()) {

                            CustomHourlyForecast rise = new CustomHourlyForecast();

                            rise.setIcon("sunrise");

                            rise.setTime(String.format("%s:%s",
                                    String.valueOf(weatherModel.getSunPhase().getRiseH()),
                                    String.valueOf(weatherModel.getSunPhase().getRiseM())));
                            detailsDayForecastAdapter.add(rise);
                        }

                        if (weatherModel.getSunPhase().hasSunPhase() && weatherModel.getSunPhase().getSetH() == hourlyForecast.getHour()) {

                            CustomHourlyForecast sunset = new CustomHourlyForecast();

                            sunset.setIcon("sunset");

                            sunset.setTime(String.format("%s:%s",
                                    String.valueOf(weatherModel.getSunPhase().getSetH()),
                                    String.valueOf(weatherModel.getSunPhase().getSetM())));
                            detailsDayForecastAdapter.add(sunset);
                        }
                    }
                    break;
                }
                default: {
                    // No entries are skipped here, so past hours stay in the list.
                    detailsDayForecastAdapter.add(hourlyForecast);
                    if (weatherModel.getSunPhase().hasSunPhase() && weatherModel.getSunPhase().getRiseH() == hourlyForecast.getHour()) {

                        CustomHourlyForecast rise = new CustomHourlyForecast();

                        rise.setIcon("sunrise");

                        rise.setTime(String.format("%s:%s",
                                String.valueOf(weatherModel.getSunPhase().getRiseH()),
                                String.valueOf(weatherModel.getSunPhase().getRiseM())));
                        detailsDayForecastAdapter.add(rise);
                    }

                    if (weatherModel.getSunPhase().hasSunPhase() && weatherModel.getSunPhase().getSetH() == hourlyForecast.getHour()) {

                        CustomHourlyForecast sunset = new CustomHourlyForecast();

                        sunset.setIcon("sunset");

                        sunset.setTime(String.format("%s:%s",
                                String.valueOf(weatherModel.getSunPhase().getSetH()),
                                String.valueOf(weatherModel.getSunPhase().getSetM())));
                        detailsDayForecastAdapter.add(sunset);
                    }
                    break;
                }
            }

        }


        // A daily entry is kept when the device day is at most its period plus the weather day.
        // With weather day 5 and device day 6, period 0 is dropped and period 1 is kept.
        int deviceDay = getCurrentDeviceDay();

        for (DayForecast forecast : weatherModel.getDayForecast()) {

            if (deviceDay <= forecast.getPeriod() + weatherNormalDay) {
                detailsWeekForecastAdapter.add(forecast);
            }
        }

        // If the hour filter left nothing, the whole hourly list is shown instead, without sun
        // rows.
        if (detailsDayForecastAdapter.getItemCount() == 0) {
            detailsDayForecastAdapter.addAll(weatherModel.getHourlyForecast());
        }

        if (detailsDayForecastAdapter.getItemCount() != 0) {
            // The header starts on the first row's date. The scroll listener updates it after
            // that.
            weatherDetailDay.setText(detailsDayForecastAdapter.getItem(0).getDate());
        }


        detailsDayForecastAdapter.setNotifyOnChange(true);
        detailsWeekForecastAdapter.setNotifyOnChange(true);

    }


    /**
     * Empties both adapters and blanks every text and the widget, so data from a previous model
     * never remains when the new one lacks it.
     */
    private void clearViews() {


        detailsDayForecastAdapter.clear();
        detailsWeekForecastAdapter.clear();

        weatherUpdateTime.setText("");

        weatherInfoFallout.setText("");

        weatherInfoWind.setText("");

        weatherInfoPressure.setText("");

        weatherInfoVisibility.setText("");

        weatherInfoHumidity.setText("");

        weatherDescription.setText("");

        widgetView.setIcon(null);

        widgetView.setTemperature("");
        widgetView.setRealFeel("");
        widgetView.setFullTemperature("");

        weatherInfoVisibility.setText("");
    }


    /**
     * Nothing is written when the model has no current conditions. intValue truncates, so 9.8 km
     * shows as "9 km".
     */
    private void setVisibility(VisibilityUnits units) {

        if (weatherModel.getCurrent() == null) {
            return;
        }

        switch (units) {

            case KM: {
                weatherInfoVisibility.setText(String.format("%s km", String.valueOf(weatherModel.getCurrent().getVisibilityKm().intValue())));
                break;
            }

            case MI: {
                weatherInfoVisibility.setText(String.format("%s mi", String.valueOf(weatherModel.getCurrent().getVisibilityMi().intValue())));
                break;
            }
        }
    }


    /**
     * The adapters get the new unit even when there are no current conditions, so the lists still
     * switch units. The "Today" line uses the first entry in the filtered week list, and is left
     * unchanged when that list is empty.
     */
    private void setTemperature(TemperatureUnits units) {


        detailsDayForecastAdapter.setTemperatureUnits(units);
        detailsWeekForecastAdapter.setTemperatureUnits(units);

        Current current = weatherModel.getCurrent();

        switch (units) {


            case FAHRENHEIT: {


                if (current != null) {
                    widgetView.setTemperature(String.format(Locale.getDefault(), " %s°", String.valueOf(current.getTempF().intValue())));
                    widgetView.setRealFeel(String.format(Locale.getDefault(), "RealFeel: %s°", String.valueOf(current.getFeelF().intValue())));
                }

                if (detailsWeekForecastAdapter.getItemCount() != 0) {
                    widgetView.setFullTemperature(String.format(Locale.getDefault(), "Today: %s°/ %s°",
                            String.valueOf(detailsWeekForecastAdapter.getItem(0).getTempMinF().intValue()),
                            String.valueOf(detailsWeekForecastAdapter.getItem(0).getTempMaxF().intValue())));
                }

                break;
            }
            case CELSIUS: {

                if (current != null) {
                    widgetView.setTemperature(String.format(Locale.getDefault(), " %s°", String.valueOf(current.getTempC().intValue())));
                    widgetView.setRealFeel(String.format(Locale.getDefault(), "RealFeel: %s°", String.valueOf(current.getFeelC().intValue())));
                }

                if (detailsWeekForecastAdapter.getItemCount() != 0) {
                    widgetView.setFullTemperature(String.format(Locale.getDefault(), "Today: %s°/ %s°",
                            String.valueOf(detailsWeekForecastAdapter.getItem(0).getTempMinC().intValue()),
                            String.valueOf(detailsWeekForecastAdapter.getItem(0).getTempMaxC().intValue())));
                }
                break;
            }
        }
    }

    /**
     * Pressure is rendered only when current conditions exist. The millibar value is truncated
     * before it is scaled: 1013 mb gives 759 for MM (1013 × 0.75 = 759.75) and 101 for KPA. Each
     * unit label comes from the enum's toString.
     */
    private void setPressure(PressureUnits units) {

        Current current = weatherModel.getCurrent();

        if (current != null) {

            switch (units) {

                case INCHES: {
                    weatherInfoPressure.setText(String.format("%s %s", String.valueOf(current.getPressureIn().intValue()), PressureUnits.INCHES.toString()));
                    break;
                }
                case MM: {
                    weatherInfoPressure.setText(String.format("%s %s", String.valueOf((int) (current.getPressureMb().intValue() * 0.75)), PressureUnits.MM.toString()));
                    break;
                }
                case KPA: {
                    weatherInfoPressure.setText(String.format("%s %s", String.valueOf((int) (current.getPressureMb().intValue() * 0.1)), PressureUnits.KPA.toString()));
                    break;
                }
                case MBAR: {
                    weatherInfoPressure.setText(String.format("%s %s", String.valueOf((current.getPressureMb().intValue())), PressureUnits.MBAR.toString()));
                    break;
                }

            }
        }
    }

    /**
     * MS and KNOTS are derived from km/h and truncated: 36 km/h gives 10 m/s (36 × 0.2778 =
     * 10.0008) and 19 knots (36 × 0.54 = 19.44).
     */
    private void setWind(WindSpeedUnits units) {

        Current current = weatherModel.getCurrent();

        if (current != null) {

            switch (units) {

                case M_H: {
                    weatherInfoWind.setText(String.format("%s %s", String.valueOf(current.getWindMph().intValue()), WindSpeedUnits.M_H.toString()));
                    break;
                }
                case KM_H: {
                    weatherInfoWind.setText(String.format("%s %s", String.valueOf(current.getWindKph().intValue()), WindSpeedUnits.KM_H.toString()));
                    break;
                }
                case M_S: {
                    weatherInfoWind.setText(String.format("%s %s", String.valueOf((int) (current.getWindKph().doubleValue() * 0.2778)), WindSpeedUnits.M_S.toString()));
                    break;
                }
                case KNOTS: {
                    weatherInfoWind.setText(String.format("%s %s", String.valueOf((int) (current.getWindKph().doubleValue() * 0.54)), WindSpeedUnits.KNOTS.toString()));
                    break;
                }
            }
        }
    }


    /**
     * Collapses the app bar with animation. The null check covers calls made before binding, since
     * the field is unset until the layout arrives.
     */
    public void expand() {

        if (weatherAppBar != null) {
            weatherAppBar.setExpanded(false, true);
        }
    }


    /**
     * Puts the model under BUNDLE_WEATHER, the key that onViewCreated reads.
     */
    public static WeatherFragment newInstance(WeatherModel weatherModel) {

        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_WEATHER, weatherModel);
        WeatherFragment fragment = new WeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Parses the weather time as UTC with the pattern yyyy-MM-dd'T'HH:mm:ss and formats it as
     * HH:mm in the device's default zone. It returns an empty string if parsing fails.
     */
    public String getWeatherNormalTime(WeatherModel model) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", getResources().getConfiguration().locale);
        SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm");
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date convertedDate = null;

        try {
            convertedDate = inputFormat.parse(model.getWeatherTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return convertedDate == null ? "" : outputFormat.format(convertedDate);
    }

    /**
     * Current device time as HH:mm in the default zone.
     */
    public String getCurrentDeviceTime() {

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date resultdate = new Date(System.currentTimeMillis());
        return sdf.format(resultdate);
    }

    /**
     * Formats the current instant in a zone built from the location's local offset. The offset
     * string is parsed as an integer and multiplied by 36000 to give the raw offset in
     * milliseconds. Any failure, such as a non-numeric offset, is swallowed, and the time is then
     * formatted in the device's default zone.
     */
    public String getCityTime(WeatherModel model) {

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date resultdate = new Date(System.currentTimeMillis());

        TimeZone timeZone = TimeZone.getTimeZone(model.getLocation().getLocalOffset());

        try {

            int rawOffset = Integer.parseInt(model.getLocation().getLocalOffset()) * 60 * 60 * 10;

            timeZone.setRawOffset(rawOffset);
            sdf.setTimeZone(timeZone);

        } catch (Throwable ignore) {
        }

        return sdf.format(resultdate);
    }

    /**
     * Day of month of the weather time, parsed as UTC and formatted in the device zone, so it can
     * differ from the UTC day. It returns 0 when parsing fails.
     */
    public int getWeatherNormalDay(WeatherModel model) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", getResources().getConfiguration().locale);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd");
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date convertedDate = null;

        try {
            convertedDate = inputFormat.parse(model.getWeatherTime());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return Integer.parseInt(convertedDate == null ? "0" : outputFormat.format(convertedDate));
    }

    /**
     * Formats the weather time plus addDays whole days, each 86400000 ms, as for example "Monday,
     * March 05" in the default locale and zone. Any failure gives an empty string.
     */
    public String getWeatherNormalDate(WeatherModel model, int addDays) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", getResources().getConfiguration().locale);
        SimpleDateFormat outputFormat = new SimpleDateFormat("EEEE, MMMM dd");
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date convertedDate;
        String formattedDate;

        try {
            long timeInMillis = inputFormat.parse(model.getWeatherTime()).getTime();
            timeInMillis += (TimeUnit.DAYS.toMillis(1) * addDays);

            convertedDate = new Date(timeInMillis);
            formattedDate = outputFormat.format(convertedDate);

        } catch (Throwable e) {
            formattedDate = "";
        }

        return formattedDate;
    }

    /**
     * Hour of the weather time, parsed as UTC and formatted in the device zone. It returns 0 when
     * parsing fails.
     */
    public int getWeatherNormalHour(WeatherModel model) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", getResources().getConfiguration().locale);
        SimpleDateFormat outputFormat = new SimpleDateFormat("HH");
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date convertedDate = null;

        try {
            convertedDate = inputFormat.parse(model.getWeatherTime());
        } catch (Throwable e) {
            return 0;
        }

        return Integer.parseInt(convertedDate == null ? "0" : outputFormat.format(convertedDate));
    }

    /**
     * Device hour, 0 to 23, in the default zone, for comparison with getWeatherNormalHour.
     */
    public int getCurrentDeviceHour() {

        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        Date resultdate = new Date(System.currentTimeMillis());
        return Integer.parseInt(sdf.format(resultdate));
    }

    /**
     * Device day of month in the default zone, for comparison with getWeatherNormalDay.
     */
    public int getCurrentDeviceDay() {

        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        Date resultdate = new Date(System.currentTimeMillis());
        return Integer.parseInt(sdf.format(resultdate));
    }


    /**
     * Icon name of the current conditions, or an empty string when there is no model or no current
     * data.
     */
    public String getBackgroundName() {

        return weatherModel == null ? "" : (weatherModel.getCurrent() == null ? "" : weatherModel.getCurrent().getIcon());
    }

    @Override
    public String toString() {

        // Names the location when a model is set, and otherwise falls back to the default Fragment
        // text.
        return weatherModel == null ? super.toString() : "Fragment for: " + weatherModel.getRequestName();
    }
}
