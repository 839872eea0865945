/*
 * Lets the user manage saved weather locations and the current-location entry. On creation it
 * binds the views and fills the list with each non-primary WeatherModel from WeatherHelpService.
 * It also syncs the switch and title with the stored show-current preference; toggling the switch
 * goes through showPrimary, which may fall back to autoLocation. A deletion shows an Undo snackbar
 * and only reaches the service when the snackbar closes without Undo. Adding a location or
 * enabling auto location finishes this screen with a result for the caller, and onStop asks the
 * service to reorder.
 */
package com.welrovik.ultraweather.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.WeatherHelpService;
import com.welrovik.ultraweather.adapters.SettingEditLocationsAdapter;
import com.welrovik.ultraweather.models.CityModel;
import com.welrovik.ultraweather.models.WeatherModel;

import java.util.Locale;

public class SettingsEditLocationActivity extends BaseActivity implements SettingEditLocationsAdapter.OnItemsStateChanged {

    @BindView(R.id.settings_edit_loc_title)
    AppCompatTextView primaryLocationTitle;
    @BindView(R.id.settings_edit_loc_list)
    RecyclerView list;
    @BindView(R.id.activity_settings_edit_loc)
    View rootView;
    @BindView(R.id.settings_edit_loc_switch)
    SwitchCompat locationSwitch;
    private SharedPreferences preferences;

    private SettingEditLocationsAdapter locationsAdapter;
    /**
     * One shared listener instance, so code that sets the switch itself can detach it and reattach
     * the same object afterwards, keeping showPrimary from firing on those changes.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener =
            (compoundButton, isChecked) -> showPrimary(isChecked);

    @Override
    protected int getFragmentContainer() {
        return 0;
    }

    @Override
    protected int getActivityId() {
        return R.layout.activity_settings_edit_location;
    }

    @Override
    protected void onInternetConnectionChanged(boolean hasInternetConnection) {
        // do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // This activity is passed as the OnItemsStateChanged callback, so deletions and moves in
        // the adapter arrive at onItemDeleted and onItemMoved.
        locationsAdapter = new SettingEditLocationsAdapter(R.layout.item_edit_location, this, this);
        list.setAdapter(locationsAdapter);

        requestService(service -> {
            WeatherHelpService weatherHelpService = (WeatherHelpService) service;
            weatherHelpService.getWeathersObservable().subscribe(weathers -> {
                for (WeatherModel model : weathers)
                    if (!model.isPrimaryLocation()) locationsAdapter.add(model);

                // When the preference is false or unset, the switch keeps its layout state and the
                // title is left untouched.
                if (preferences.getBoolean(PREFS_SETTINGS_LOCATION_SHOW_CURRENT, false)) {
                    WeatherModel model = weatherHelpService.getPrimary();

                    if (model == null) {
                        locationSwitch.setChecked(false);
                        primaryLocationTitle.setText(getResources().getString(R.string.current_location));
                    } else {
                        locationSwitch.setChecked(true);
                        primaryLocationTitle.setText(String.format("%s(%s)", getResources().getString(R.string.current_location),
                                model.getRequestName()));
                    }
                }

                // The listener is attached only after the initial setChecked calls, so restoring
                // the saved state does not run showPrimary.
                locationSwitch.setOnCheckedChangeListener(checkedChangeListener);
            }, throwable -> showMessage("Error loading locations"));

        });

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Failures from reaching the service while stopping are swallowed so they cannot crash the
        // activity on its way out.
        try {
            requestService(service -> ((WeatherHelpService) service).reOrder());
        } catch (Throwable throwable) {
            // Nothing
        }
    }

    @Override
    public void onItemDeleted(WeatherModel weatherModel) {
        // The position is captured before the snackbar shows so Undo can put the model back where
        // it was; indexOf gives -1 if the adapter no longer holds it.
        int weatherModelPosition = locationsAdapter.getAll().indexOf(weatherModel);

        Snackbar.make(rootView, String.format(Locale.getDefault(), "%s location removed.",
                weatherModel.getRequestName()), Snackbar.LENGTH_SHORT).
                setAction("Undo", view -> locationsAdapter.add(weatherModel, weatherModelPosition))
                .setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);

                        // Remove for good unless the user pressed Undo
                        if (event != DISMISS_EVENT_ACTION) requestService(weatherHelpService -> ((WeatherHelpService) weatherHelpService).remove(weatherModel));
                    }
                }).show();
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // do nothing
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.settings_edit_loc_add)
    public void addLocation() {
        // Nothing checks the request code, because onActivityResult handles every request the same way.
        startActivityForResult(new Intent(this, SettingsAddLocationActivity.class),
                REQUEST_CODE_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Whatever the add screen returned, code and data, is passed unchanged to this activity's
        // own caller before closing, e.g. RESULT_CANCELED with null data if the user backed out.
        setResult(resultCode, data);
        finish();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.settings_edit_loc_close)
    public void close() {
        // Set before onBackPressed so the caller receives a cancelled result from this screen.
        setResult(RESULT_CANCELED);
        this.onBackPressed();
    }

    public void autoLocation() {
        // Location permission is requested on each call. The service is used only when permission
        // is granted and both internet and GPS are available; otherwise a message names the failed
        // check, with internet checked first.
        rxPermissions.request(PERMISSIONS_LOCATION).subscribe(granted -> {
            if (granted) {
                if (hasInternetConnection() && hasGpsConnection()) {

                    requestService(service -> {
                        WeatherHelpService weatherHelpService = (WeatherHelpService) service;

                        WeatherModel weatherModel = weatherHelpService.getPrimary();

                        // A blank CityModel is added, with true passed, only when no primary
                        // exists yet, so calling this again with a primary present adds nothing.
                        if (weatherModel == null)
                            weatherHelpService.addLocation(new CityModel(), true);

                        // The switch is turned on with its listener detached, since otherwise
                        // setChecked would call showPrimary and trigger another permission
                        // request.
                        locationSwitch.setOnCheckedChangeListener(null);
                        locationSwitch.setChecked(true);
                        locationSwitch.setOnCheckedChangeListener(checkedChangeListener);
                        PreferenceManager.getDefaultSharedPreferences(this)
                                .edit().putBoolean(PREFS_SETTINGS_LOCATION_SHOW_CURRENT, true).apply();

                        // The result asks the caller to update weather and to show item 0.
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_UPDATE_WEATHER, true);
                        intent.putExtra(EXTRA_CURRENT_ITEM, 0);
                        setResult(RESULT_OK, intent);
                        finish();
                    });

                } else if (!hasInternetConnection()) {
                    showMessage(getResources().getString(R.string.no_internet_connection));
                } else {
                    showMessage(getResources().getString(R.string.no_gps_connection));
                }
            } else {
                showMessage("Permissions denied");
            }
        });
    }

    public void showPrimary(boolean show) {
        requestService(service -> {
            WeatherModel weatherModel = ((WeatherHelpService) service).getPrimary();

            locationSwitch.setOnCheckedChangeListener(null);

            // With a primary present, only the preference, switch and title change; e.g.
            // show=false stores false and the title becomes just the current-location text.
            if (weatherModel != null) {
                preferences.edit().putBoolean(PREFS_SETTINGS_LOCATION_SHOW_CURRENT, show).apply();

                if (show) {
                    locationSwitch.setChecked(true);
                    primaryLocationTitle.setText(String.format("%s(%s)", getResources().getString(R.string.current_location),
                            weatherModel.getRequestName()));
                } else {
                    locationSwitch.setChecked(false);
                    primaryLocationTitle.setText(getResources().getString(R.string.current_location));
                }

                locationSwitch.setOnCheckedChangeListener(checkedChangeListener);
            } else {
                // Without a primary the switch is forced off and autoLocation is tried; if that
                // succeeds it turns the switch on and finishes the screen.
                locationSwitch.setOnCheckedChangeListener(null);
                locationSwitch.setChecked(false);
                locationSwitch.setOnCheckedChangeListener(checkedChangeListener);
                autoLocation();
            }
        });
    }

    @Override
    public void showMessage(String message) {
        // Both message helpers anchor their snackbars to rootView, so they need the binding done
        // in onCreate first.
        Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void showMessageWithAction(String message, String action, View.OnClickListener onClickListener) {
        Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).setAction(action, onClickListener).show();
    }
}
