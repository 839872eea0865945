/*
 * Lets the user choose display units for temperature, pressure, wind speed and visibility, pick a
 * saved location, and open store, feedback and privacy screens. onCreate reads each unit from the
 * default SharedPreferences as an enum ordinal, checks the matching radio button, and then
 * installs listeners that write the chosen ordinal back. onResume rebuilds the location rows from
 * the weather service's observable each time the screen returns to the foreground. Picking a
 * location finishes with RESULT_OK and an index in EXTRA_CURRENT_ITEM, back finishes with
 * RESULT_CANCELED, and results from screens started here are forwarded unchanged.
 */
package com.welrovik.ultraweather.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.WeatherConstants.PressureUnits;
import com.welrovik.ultraweather.WeatherConstants.TemperatureUnits;
import com.welrovik.ultraweather.WeatherConstants.VisibilityUnits;
import com.welrovik.ultraweather.WeatherConstants.WindSpeedUnits;
import com.welrovik.ultraweather.WeatherHelpService;
import com.welrovik.ultraweather.models.WeatherModel;

/**
 * Registers itself as a preference listener so that showPrimary follows changes to the
 * show-current-location setting while the activity is alive.
 */
public class SettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @BindView(R.id.settings_group_temperature)
    RadioGroup groupTemperature;
    @BindView(R.id.settings_group_pressure)
    RadioGroup groupPressure;
    @BindView(R.id.settings_group_wind)
    RadioGroup groupWind;
    @BindView(R.id.settings_group_visibility)
    RadioGroup groupVisibility;
    @BindView(R.id.settings_location_group)
    LinearLayout locationsGroup;
    @BindView(R.id.settings_current_location)
    View currentLocations;
    @BindView(R.id.settings_units_group_visibility)
    View settingsUnitsGroupVisibility;
    @BindView(R.id.settings_units_group_wind)
    View settingsUnitsGroupWind;
    @BindView(R.id.settings_units_group_press)
    View settingsUnitsGroupPress;

    /**
     * The app's default preferences, obtained in onCreate; every unit read and write and every
     * showPrimary lookup goes through this object.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Whether the current-location row may appear. It stays true until onResume reads the stored
     * value, and onSharedPreferenceChanged keeps it current, but the row's visibility is only
     * recomputed in onResume.
     */
    private boolean showPrimary = true;

    @Override
    protected int getFragmentContainer() {
        return 0;
    }

    @Override
    protected int getActivityId() {
        return R.layout.activity_settings;
    }

    @Override
    public void showMessage(String message) {
        // The snackbar is attached to the window's content view, so it needs no particular anchor
        // in the layout.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showMessageWithAction(String message, String action, View.OnClickListener onClickListener) {

    }

    @Override
    protected void onInternetConnectionChanged(boolean connected) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is registered before the radio groups get their change listeners, so their
        // writes also reach onSharedPreferenceChanged, which only acts on the
        // show-current-location key.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Binding must happen before any use of the annotated fields below, which are null until
        // then.
        ButterKnife.bind(this);

        // the free build hides the visibility, wind and pressure unit settings
        if ("free".equals("free")) {
            settingsUnitsGroupVisibility.setVisibility(View.GONE);
            settingsUnitsGroupWind.setVisibility(View.GONE);
            settingsUnitsGroupPress.setVisibility(View.GONE);
        }

        // Each unit is stored as an enum ordinal. A missing key gives 0, the first constant, and a
        // stored number outside the enum's range makes values()[...] throw
        // ArrayIndexOutOfBoundsException. For example, a stored 2 for pressure selects
        // PressureUnits.values()[2].
        PressureUnits press = PressureUnits.values()[sharedPreferences.getInt(PREFS_SETTINGS_UNITS_PRESSURE, 0)];
        TemperatureUnits temperature = TemperatureUnits.values()[sharedPreferences.getInt(PREFS_SETTINGS_UNITS_TEMPERATURE, 0)];
        WindSpeedUnits wind = WindSpeedUnits.values()[sharedPreferences.getInt(PREFS_SETTINGS_UNITS_WIND_SPEED, 0)];
        VisibilityUnits visibility = VisibilityUnits.values()[sharedPreferences.getInt(PREFS_SETTINGS_UNITS_VISIBILITY, 0)];

        // A constant that has no case here leaves its group with no checked button.
        switch (visibility) {
            case KM:
                groupVisibility.check(R.id.settings_button_kilo);
                break;
            case MI:
                groupVisibility.check(R.id.settings_button_mile);
                break;
        }

        switch (press) {
            case INCHES:
                groupPressure.check(R.id.settings_button_inches);
                break;
            case MM:
                groupPressure.check(R.id.settings_button_mm);
                break;
            case KPA:
                groupPressure.check(R.id.settings_button_kpa);
                break;
            case MBAR:
                groupPressure.check(R.id.settings_button_mbar);
                break;
        }

        switch (temperature) {
            case FAHRENHEIT:
                groupTemperature.check(R.id.settings_button_f);
                break;
            case CELSIUS:
                groupTemperature.check(R.id.settings_button_c);
                break;
        }

        switch (wind) {
            case M_H:
                groupWind.check(R.id.settings_button_mh);
                break;
            case KM_H:
                groupWind.check(R.id.settings_button_kmh);
                break;
            case M_S:
                groupWind.check(R.id.settings_button_ms);
                break;
            case KNOTS:
                groupWind.check(R.id.settings_button_knots);
                break;
        }

        // Listeners are attached only after the initial check calls above, so restoring the saved
        // state does not write it straight back. Each listener stores the ordinal of the picked
        // constant with apply(), the same encoding read at startup. An unmatched id, such as -1
        // when a group is cleared, writes nothing.
        groupVisibility.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.settings_button_kilo:
                    sharedPreferences.edit()
                            .putInt(PREFS_SETTINGS_UNITS_VISIBILITY, VisibilityUnits.KM.ordinal())
                            .apply();
                    break;
                case R.id.settings_button_mile:
                    sharedPreferences.edit()
                            .putInt(PREFS_SETTINGS_UNITS_VISIBILITY, VisibilityUnits.MI.ordinal())
                            .apply();
                    break;
            }
        });

        groupPressure.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.settings_button_inches:
                    sharedPreferences.edit()
                            .putInt(PREFS_SETTINGS_UNITS_PRESSURE, PressureUnits.INCHES.ordinal())
                            .apply();
                    break;
                case R.id.settings_button_mm:
                    sharedPreferences.edit()
                            .putInt(PREFS_SETTINGS_UNITS_PRESSURE, PressureUnits.MM.ordinal())
                            .apply();
                    break;
                case R.id.settings_button_kpa:
                    sharedPreferences.edit()
                            .putInt(PREFS_SETTINGS_UNITS_PRESSURE, PressureUnits.KPA.ordinal())
                            .apply();
                    break;
                case R.id.settings_button_mbar:
                    sharedPreferences.edit()
                            .putInt(PREFS_SETTINGS_UNITS_PRESSURE, PressureUnits.MBAR.ordinal())
                            .apply();
                    break;
            }
        });

        groupTemperature.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.settings_button_f:
                    sharedPreferences.edit()
                            .putInt(PREFS_SETTINGS_UNITS_TEMPERATURE, TemperatureUnits.FAHRENHEIT.ordinal())
                            .apply();
                    break;
                case R.id.settings_button_c:
                    sharedPreferences.edit()
                            .putInt(PREFS_SETTINGS_UNITS_TEMPERATURE, TemperatureUnits.CELSIUS.ordinal())
                            .apply();
                    break;
            }
        });

        groupWind.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.settings_button_mh:
                    sharedPreferences.edit()
                            .putInt(PREFS_SETTINGS_UNITS_WIND_SPEED, WindSpeedUnits.M_H.ordinal())
                            .apply();
                    break;
                case R.id.settings_button_kmh:
                    sharedPreferences.edit()
                            .putInt(PREFS_SETTINGS_UNITS_WIND_SPEED, WindSpeedUnits.KM_H.ordinal())
                            .apply();
                    break;
                case R.id.settings_button_ms:
                    sharedPreferences.edit()
                            .putInt(PREFS_SETTINGS_UNITS_WIND_SPEED, WindSpeedUnits.M_S.ordinal())
                            .apply();
                    break;
                case R.id.settings_button_knots:
                    sharedPreferences.edit()
                            .putInt(PREFS_SETTINGS_UNITS_WIND_SPEED, WindSpeedUnits.KNOTS.ordinal())
                            .apply();
                    break;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is reread on every resume, so a setting changed elsewhere is picked up on return.
        // The default true shows the row when nothing is stored.
        showPrimary = sharedPreferences.getBoolean(PREFS_SETTINGS_LOCATION_SHOW_CURRENT, true);
        // The callback receives the bound service, cast here to WeatherHelpService, and every view
        // update below runs inside it.
        requestService(service -> {
            WeatherHelpService weatherService = (WeatherHelpService) service;
            WeatherModel primary = weatherService.getPrimary();
            // The current-location row shows only when a primary location exists and the setting
            // allows it.
            if (primary != null && showPrimary) {
                currentLocations.setVisibility(View.VISIBLE);
            } else {
                currentLocations.setVisibility(View.GONE);
            }

            // Removes the rows added earlier while keeping the first two children and the last
            // one. For example, with 5 children, i runs 3 and then 2, leaving 3 children, so rows
            // are not duplicated across resumes.
            for (int i = locationsGroup.getChildCount() - 2; i >= 2; i--) {
                locationsGroup.removeViewAt(i);
            }
            weatherService.getWeathersObservable()
                    .subscribe(weatherModels -> {
                        for (int i = 0; i < weatherModels.size(); i++) {
                            WeatherModel weatherModel = weatherModels.get(i);

                            // The primary location is skipped here because it has its own row.
                            if (!weatherModel.isPrimaryLocation()) {
                                View viewWeather = LayoutInflater.from(this)
                                        .inflate(R.layout.item_location, null);

                                AppCompatTextView title = (AppCompatTextView) viewWeather.findViewById(R.id.settings_custom_location_title);
                                title.setText(weatherModel.getRequestName());

                                // Inserting at getChildCount() - 1 places each row before the last
                                // child, which stays at the end.
                                locationsGroup.addView(viewWeather, locationsGroup.getChildCount() - 1);
                                // The tag holds i, the position in the full list including any
                                // primary entry, not the row's position among the shown rows. For
                                // example, with the list [primary, A, B], B's row is tagged 2.
                                viewWeather.setTag(i);
                                viewWeather.setOnClickListener(view -> {
                                    final Intent intent = new Intent();
                                    // The tag is read back when the row is clicked, so each row
                                    // reports its own list index.
                                    intent.putExtra(EXTRA_CURRENT_ITEM, ((Integer) view.getTag()).intValue());
                                    setResult(RESULT_OK, intent);
                                    finish();
                                });
                            }
                        }
                    }, throwable -> showMessage("Error loading locations"));
        });
    }

    @OnClick(R.id.settings_rate_app)
    public void rateApp() {
        // The store app's market URI is tried first. If no app handles it, startActivityForResult
        // throws and the web URL is tried on the same intent. If the second launch also fails, the
        // failure is ignored and the click does nothing.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivityForResult(intent, 8);
        } catch (Exception e) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivityForResult(intent, 8);
            } catch (Throwable e1) {
            }
        }
    }

    @OnClick(R.id.settings_more_apps)
    public void moreApps() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // Uses the same fallback as rateApp, first the store search URI and then the web
            // search page.
            intent.setData(Uri.parse("market://search?q=pub:Sample+Studio"));
            startActivityForResult(intent, 8);
        } catch (Exception e) {
            try {
                intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio"));
                startActivityForResult(intent, 8);
            } catch (Throwable e1) {
            }
        }
    }

    @OnClick(R.id.settings_chat)
    public void sendFeedback() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the handlers to apps that send email, and the chooser
        // lets the user pick one of them.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@weather-app.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " feedback");
        try {
            startActivity(Intent.createChooser(intent, "Send feedback"));
        } catch (ActivityNotFoundException ex) {
            //show not email client
            showMessage(getResources().getString(R.string.no_email_clients));
        }
    }

    @OnClick(R.id.settings_pp)
    public void privacyPolice() {
        startActivity(new Intent(this, PrivacyPoliceActivity.class));
    }

    @OnClick(R.id.settings_edit_location)
    public void editLocations() {
        // Whatever the edit screen returns is passed on unchanged by onActivityResult.
        startActivityForResult(new Intent(this, SettingsEditLocationActivity.class), REQUEST_CODE_SETTINGS);
    }

    @OnClick(R.id.settings_current_location)
    public void currentLocation() {
        final Intent intent = new Intent();
        // 0 is sent for the current-location row, while location rows send the list index taken
        // from their tag.
        intent.putExtra(EXTRA_CURRENT_ITEM, 0);
        setResult(RESULT_OK, intent);
        finish();
    }

    @OnClick(R.id.settings_back)
    public void back() {
        // RESULT_CANCELED with no data tells the caller that no location was picked.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Every result from an activity started here, whatever its request code, closes this screen
     * and passes resultCode and data to the caller unchanged. This includes returns from the store
     * launches made with code 8.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the show-current-location key is handled; the unit keys written by the radio groups
        // also arrive here and fall through the switch.
        switch (key) {
            case PREFS_SETTINGS_LOCATION_SHOW_CURRENT:
                showPrimary = sharedPreferences.getBoolean(PREFS_SETTINGS_LOCATION_SHOW_CURRENT, true);
                break;
        }
    }
}
