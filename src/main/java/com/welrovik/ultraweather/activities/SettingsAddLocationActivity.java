/*
 * Lets the user add a weather location, either by typing a city name that is searched over HTTP
 * and picked from a result list, or by switching on the device's current location. Picking a city
 * or enabling current location returns RESULT_OK with EXTRA_UPDATE_WEATHER and EXTRA_CURRENT_ITEM,
 * then finishes. Each text change calls search, which cancels any request still pending before
 * starting a new one. The stored location list, read through the bound WeatherHelpService, decides
 * whether the start view appears on create and how back behaves. A receiver registered from
 * onResume to onPause retries auto location when location providers change.
 */
package com.welrovik.ultraweather.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.utils.Utils;
import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.WeatherHelpService;
import com.welrovik.ultraweather.adapters.LocationsAdapter;
import com.welrovik.ultraweather.models.CityModel;
import com.welrovik.ultraweather.models.WeatherModel;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SettingsAddLocationActivity extends BaseActivity {

    /**
     * The two placeholders take the URL-encoded query and the language tag built by
     * getKeyboardLocale, in that order.
     */
    public static final String SEARCH_URL = "http://api.forecast-service.example/v1/city/find?query=%s&lang=%s";

    /**
     * Built once in onCreate for provider-change broadcasts; onResume reuses it on every
     * registration.
     */
    private IntentFilter filter;

    @BindView(R.id.activity_add_location)
    CoordinatorLayout rootView;
    @BindView(R.id.settings_add_loc_back)
    View back;
    @BindView(R.id.settings_add_loc_list)
    RecyclerView settingsAddLocList;
    @BindView(R.id.settings_add_loc_progress)
    ProgressBar progress;
    @BindView(R.id.settings_add_loc_message_view)
    TextView messageView;
    @BindView(R.id.settings_start_view)
    View settingsStartView;
    @BindView(R.id.settings_add_loc_search_view)
    SearchView settingsAddLocSearchView;
    @BindView(R.id.settings_add_loc_auto)
    View settingsAutoLoc;

    private LocationsAdapter adapter;
    /**
     * Holds the last search request so the next search can cancel it before replacing it.
     */
    private Future<String> query;

    private BroadcastReceiver GPSBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires on any provider change while the screen is resumed, and continues only when
            // GPS is available. autoLocation still asks for permission and may finish the
            // activity.
            if (hasGpsConnection()) {
                autoLocation();
            }
        }
    };

    @Override
    protected int getFragmentContainer() {
        return 0;
    }

    @Override
    protected int getActivityId() {
        return R.layout.activity_settings_add_location;
    }

    @Override
    public void showMessage(String stringMessage) {
        Snackbar.make(rootView, stringMessage, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void showMessageWithAction(String stringMessage, String action, View.OnClickListener clickListener) {
        // The action text and listener are dropped; only the message appears, as a short snackbar.
        showMessage(stringMessage);
    }

    @Override
    protected void onInternetConnectionChanged(boolean hasInternet) {
        // Reruns the current query when the connection returns and the list is empty. An empty
        // query box is skipped, so the start view is not hidden for nothing.
        if (hasInternet && adapter.getItemCount() == 0) {
            if (settingsAddLocSearchView.getQuery().length() != 0) {
                search(settingsAddLocSearchView.getQuery().toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        // Both the indeterminate and the determinate drawables are tinted, so the bar takes the
        // accent colour in either mode.
        progress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);
        progress.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);

        filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        adapter = new LocationsAdapter(R.layout.item_settings_add_loc, this);
        settingsAddLocList.setAdapter(adapter);

        settingsAddLocSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                SettingsAddLocationActivity.this.search(s);
                // Returning false leaves the SearchView's own submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Searches on every keystroke; the pending request is cancelled inside search, so
                // typing "par" then "pari" keeps only the second request.
                SettingsAddLocationActivity.this.search(s);
                return false;
            }
        });

        adapter.setOnItemClickListener(new BaseAbstractAdapter.OnItemClickListener<CityModel>() {
            @Override
            public void onItemClicked(final CityModel cityModel, int position, View view) {

                requestService(serviceInterface -> {
                    // addLocation returns the new location's index, which is passed back as
                    // EXTRA_CURRENT_ITEM.
                    int index = ((WeatherHelpService) serviceInterface).addLocation(cityModel);

                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_UPDATE_WEATHER, true);
                    intent.putExtra(EXTRA_CURRENT_ITEM, index);

                    setResult(RESULT_OK, intent);
                    finish();

                });
            }

            @Override
            public void onItemLongClicked(CityModel cityModel, int position, View view) {
            }
        });
        // Decides between the start view and the no-internet message once the location list
        // arrives.
        checkLocations();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the receiver is live only while the screen is
        // in the foreground.
        registerReceiver(GPSBroadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(GPSBroadcastReceiver);
    }

    private void checkLocations() {
        requestService(serviceInterface -> ((WeatherHelpService) serviceInterface).getWeathersObservable().subscribe(weatherModels -> {
            // Shows the start view when nothing would be visible: no locations, or a single
            // primary location while the show-current preference is false. For example, a list
            // holding only the primary entry with the preference unset shows the start view.
            // Otherwise the no-internet message appears only when offline.
            if (weatherModels.isEmpty() || (weatherModels.size() == 1 && weatherModels.get(0).isPrimaryLocation()
                    && !PreferenceManager.getDefaultSharedPreferences(SettingsAddLocationActivity.this).getBoolean(PREFS_SETTINGS_LOCATION_SHOW_CURRENT, false))) {
                showStartView();
            } else if (!hasInternetConnection()) {
                messageView.setText(R.string.message_no_internet);
                messageView.setVisibility(View.VISIBLE);
            }
        }, throwable -> showMessage("Error loading locations")));
    }

    private void showStartView() {

        Utils.hideKeyboard(settingsAddLocSearchView, SettingsAddLocationActivity.this);

        // Hides the on-screen back control while the start view is shown.
        back.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        settingsStartView.setVisibility(View.VISIBLE);
    }

    public void search(String query) {

        // Surrounding spaces are dropped, so "  paris " is searched as "paris", and a query of
        // only spaces counts as empty.
        query = query.trim();

        // The start view is hidden on any search, even an empty or offline one.
        settingsStartView.setVisibility(View.GONE);
        if (!hasInternetConnection()) {
            messageView.setText(R.string.message_no_internet);
            messageView.setVisibility(View.VISIBLE);
            // When offline the list is cleared and the message is shown without sending a request.
            adapter.clear();
        } else if (query.isEmpty()) {
            adapter.clear();
        } else {
            messageView.setVisibility(View.GONE);
            // Upper-cases the first character before encoding, so "paris" is sent as "Paris". A
            // one-character query works because substring(1) gives an empty string.
            String uri = String.format(Locale.getDefault(), SEARCH_URL, URLEncoder.encode(query.substring(0, 1).toUpperCase() + query.substring(1)), getKeyboardLocale());
            if (this.query != null) {
                this.query.cancel(true);
            }
            progress.setVisibility(View.VISIBLE);
            // The request has a 60-second timeout, and the progress bar stays visible until the
            // callback runs.
            this.query = Ion.with(this)
                    .load(uri)
                    .setTimeout(60 * 1000)
                    .asString()
                    .setCallback((e, result) -> {
                        progress.setVisibility(View.GONE);
                        // On a network error only the progress bar is hidden; the list and message
                        // stay as they were.
                        if (e == null) {
                            List<CityModel> cityModels = new ArrayList<>();
                            try {
                                // A response that is not a JSON array leaves the list empty, which
                                // shows "nothing found". An element that fails to build a
                                // CityModel is skipped while the rest are kept.
                                JSONArray array = new JSONArray(result);
                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        cityModels.add(new CityModel(array.getJSONObject(i)));
                                    } catch (Throwable ignored) {
                                    }
                                }
                            } catch (Throwable ignored) {
                            }

                            fillAdapter(cityModels);
                        }
                    });
        }
    }

    private void fillAdapter(List<CityModel> cityModels) {
        adapter.clear();
        // The highlight text is read from the search box as typed, untrimmed, rather than from the
        // query that was sent.
        adapter.setSelectionText(settingsAddLocSearchView.getQuery().toString());
        adapter.addAll(cityModels);
        // An empty result list, including one caused by a bad response, shows the "nothing found"
        // message.
        if (cityModels.isEmpty()) {
            messageView.setText(R.string.message_nothing_found);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.settings_add_loc_auto)
    public void autoLocation() {
        // Asks for the location permissions first; every branch below runs in the permission
        // result.
        rxPermissions.request(PERMISSIONS_LOCATION)
                .subscribe(granted -> {
                    if (granted) {
                        if (hasInternetConnection() && hasGpsConnection()) {
                            requestService(serviceInterface -> {
                                WeatherModel weatherModel = ((WeatherHelpService) serviceInterface).getPrimary();
                                // A primary location is created only when none exists, so repeated
                                // taps do not add duplicates. The preference is then set so the
                                // current location is shown.
                                if (weatherModel == null) {
                                    ((WeatherHelpService) serviceInterface).addLocation(new CityModel(), true);
                                }
                                PreferenceManager.getDefaultSharedPreferences(SettingsAddLocationActivity.this).edit().putBoolean(PREFS_SETTINGS_LOCATION_SHOW_CURRENT, true).apply();

                                Intent intent = new Intent();
                                intent.putExtra(EXTRA_UPDATE_WEATHER, true);
                                // Always reports item 0 as current for the auto location.
                                intent.putExtra(EXTRA_CURRENT_ITEM, 0);

                                setResult(RESULT_OK, intent);
                                finish();
                            });
                        } else if (!hasInternetConnection()) {
                            // A missing connection is reported before a missing GPS when both are
                            // absent.
                            showMessage(getResources().getString(R.string.no_internet_connection));
                        } else {
                            showMessage(getResources().getString(R.string.no_gps_connection));
                        }
                    } else {
                        showMessage("Permissions denied");
                    }
                });
    }

    @OnClick(R.id.settings_add_loc_back)
    public void exit() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        requestService(serviceInterface -> ((WeatherHelpService) serviceInterface).getWeathersObservable().subscribe(weatherModels -> {
            // A single hidden primary location keeps the user on the screen and offers a "Show"
            // action; only tapping it saves the preference and completes back. With no locations
            // at all, the result carries EXTRA_FORCE_FINISH instead. In every other case back
            // proceeds with RESULT_CANCELED.
            if (!weatherModels.isEmpty() && weatherModels.size() == 1 && weatherModels.get(0).isPrimaryLocation()
                    && !PreferenceManager.getDefaultSharedPreferences(SettingsAddLocationActivity.this).getBoolean(PREFS_SETTINGS_LOCATION_SHOW_CURRENT, false)) {
                Snackbar.make(rootView, "Show current location", Snackbar.LENGTH_SHORT)
                        .setAction("Show", v -> {
                            PreferenceManager.getDefaultSharedPreferences(SettingsAddLocationActivity.this).edit().putBoolean(PREFS_SETTINGS_LOCATION_SHOW_CURRENT, true).apply();
                            setResult(RESULT_CANCELED);
                            SettingsAddLocationActivity.super.onBackPressed();
                        })
                        .show();


            } else if (weatherModels.isEmpty()) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_FORCE_FINISH, true);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                setResult(RESULT_CANCELED);
                SettingsAddLocationActivity.super.onBackPressed();
            }
        }, throwable -> {
            // The list cannot be read: back closes the screen as with saved locations.
            setResult(RESULT_CANCELED);
            SettingsAddLocationActivity.super.onBackPressed();
        }));
    }

    /**
     * Builds the language tag for the search URL from the keyboard's subtype locale, turning
     * underscores into hyphens. If no subtype or locale is available, the resulting exception
     * falls back to the app configuration locale, and then to the literal "en_US".
     */
    private String getKeyboardLocale() {
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            InputMethodSubtype ims = imm.getCurrentInputMethodSubtype();
            String locale = ims.getLocale().replace("_", "-");
            if(locale.length() == 2) {
                // A two-letter locale is expanded with its upper-cased copy, so "de" becomes
                // "de-DE". A full "en_US" becomes "en-US" and is left as it is.
                locale = locale+"-"+locale.toUpperCase();
            }
            return locale;
        } catch (Throwable e) {
            try {
                String locale = getResources().getConfiguration().locale.toString().replace("_", "-");
                if(locale.length() == 2) {
                    locale = locale+"-"+locale.toUpperCase();
                }
                return locale;
            } catch (Throwable ignored) {
                return "en_US";
            }
        }
    }
}
