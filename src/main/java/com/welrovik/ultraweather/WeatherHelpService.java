/*
 * Keeps an ordered, in-memory list of weather locations, loads it from the database, refreshes old
 * entries over HTTP and writes changes back. getWeathersObservable fills the shared list, from the
 * database only when it is empty. updateWeatherObservable works only on entries already in that
 * list: it may first move the primary entry to the device's current location, then fetches weather
 * for entries older than DIFFERENCE, merges each response into its stored entry through modify,
 * saves it, and emits the list sorted by locationOrder. addLocation, remove, reOrder and save
 * change the same list, which getWeatherModels hands out directly.
 */
package com.welrovik.ultraweather;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;

import com.activeandroid.query.Select;
import com.koushikdutta.ion.Ion;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.tasks.events.EventHandler;
import com.welrovik.ultraweather.models.CityModel;
import com.welrovik.ultraweather.models.WeatherModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * The service passes itself as the Context for preferences, system services, permission checks and
 * Ion requests.
 */
public class WeatherHelpService extends BaseAbstractService {
    /**
     * Filled in order by getWeather(boolean, CityModel): latitude, longitude, the configuration
     * locale, then the primary flag, which %b prints as true or false.
     */
    public static final String URL_GET_WEATHER = "https://api.forecast.example/v1/weather/conditions?lat=%s&lng=%s&locale=%s&current=%b";
    // Minimum age of cached weather data before it is requested again
    public static final int DIFFERENCE = 10 * 60 * 1000;
    public static final String DEFAULT_LOCATION_NAME = "Current location";

    /**
     * Shared by every method below; getWeathersObservable replaces this field with a new
     * synchronized list, so a list obtained earlier from getWeatherModels may no longer be the one
     * the service uses.
     */
    private List<WeatherModel> weatherModels =
            Collections.synchronizedList(new ArrayList<WeatherModel>());
    /**
     * Registered through addErrorHandler and told each message in registration order by
     * handleError.
     */
    private List<ErrorHandler> errorHandlers =
            Collections.synchronizedList(new ArrayList<ErrorHandler>());

    /**
     * Emits the locations once, sorted by locationOrder, and keeps that sorted list as the shared
     * list; later calls reuse it instead of reading the database.
     */
    public Observable<List<WeatherModel>> getWeathersObservable() {

        Observable<WeatherModel> observable;
        // Only an empty list triggers a database read: every WeatherModel row is selected through
        // ActiveAndroid and each one is passed through prePopulate before sorting.
        if (weatherModels.isEmpty()) {
            observable = Observable
                    .fromCallable(new Callable<List<WeatherModel>>() {
                        @Override
                        public List<WeatherModel> call() throws Exception {
                            return new Select().from(WeatherModel.class).execute();
                        }
                    })
                    .flatMapIterable(
                            models -> models)
                    .flatMap(
                            weatherModel -> Observable.fromCallable(weatherModel::prePopulate));
        } else {
            // The current list is read inside fromCallable, so it is taken when the chain runs on
            // its new thread, not when this method is called.
            observable = Observable.fromCallable(this::getWeatherModels)
                    .flatMapIterable(i -> i);
        }

        // Ascending by locationOrder, so the primary entry with order 0 comes first; for example
        // orders 2, 0 and 1 give the primary entry, then order 1, then order 2.
        return observable.toSortedList(
                (first, second) -> first.getLocationOrder() < second.getLocationOrder() ? -1
                        : first.getLocationOrder() == second.getLocationOrder() ? 0 : 1)
                .doOnNext(models -> weatherModels = Collections.synchronizedList(models))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits exactly one item: the primary entry moved to the current coordinates, or null when the
     * location could not be found or is switched off.
     */
    private Observable<WeatherModel> updatePrimaryLocation() {
        return getCurrentLocation()
                .onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return null;
                })
                .flatMap(new Func1<CityModel, Observable<WeatherModel>>() {
                    @Override
                    public Observable<WeatherModel> call(final CityModel model) {
                        return model == null ? Observable.just(null)
                                : Observable.create(new Observable.OnSubscribe<WeatherModel>() {
                            @Override
                            public void call(Subscriber<? super WeatherModel> subscriber) {
                                // An existing primary entry is reused so its stored data and
                                // database row remain; without one, a new entry is made with order
                                // 0 and inserted at index 0.
                                WeatherModel weatherModel = getPrimary();
                                if (weatherModel == null) {
                                    weatherModel = new WeatherModel();
                                    weatherModel.setRequestLng(model.getLng());
                                    weatherModel.setRequestLat(model.getLat());
                                    weatherModel.setRequestName(model.getName());
                                    weatherModel.setPrimaryLocation(true);
                                    weatherModel.setLocationOrder(0);
                                    weatherModels.add(0, weatherModel);
                                } else {
                                    weatherModel.setLocationOrder(0);
                                    weatherModel.setRequestLat(model.getLat());
                                    weatherModel.setRequestLng(model.getLng());
                                    // The entry keeps its name but takes the new coordinates, and
                                    // its timestamp, which updateWeatherObservable compares with
                                    // DIFFERENCE, is reset.
                                    weatherModel.resetTimeStamp();
                                }

                                subscriber.onNext(weatherModel);
                                subscriber.onCompleted();
                            }
                        });
                    }
                });
    }

    /**
     * Emits one CityModel carrying only latitude and longitude, or an error when the setting is
     * off, no location permission is granted, no provider exists, or the provider is disabled.
     */
    public Observable<CityModel> getCurrentLocation() {
        // The setting defaults to false, so the current location is used only after it has been
        // switched on.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(WeatherConstants.PREFS_SETTINGS_LOCATION_SHOW_CURRENT, false)) {
            return Observable.error(new RuntimeException("Current location not used"));
        }

        return Observable.create(
                new Observable.OnSubscribe<CityModel>() {
                    @Override
                    public void call(final Subscriber<? super CityModel> subscriber) {
                        try {
                            final LocationManager locationManager =
                                    (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                            // Either fine or coarse permission is enough; the error is raised only
                            // when both are missing.
                            if (ActivityCompat.checkSelfPermission(WeatherHelpService.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission(WeatherHelpService.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                            != PackageManager.PERMISSION_GRANTED) {
                                subscriber.onError(new RuntimeException("Permissions denied"));
                            } else {

                                // The same listener serves both providers, so the first fix from
                                // whichever provider is registered ends the request.
                                LocationListener locationListener = new LocationListener() {
                                    @Override
                                    public void onLocationChanged(Location location) {
                                        if (location == null) {
                                            subscriber.onError(new RuntimeException("Can't get current location"));
                                        } else {
                                            CityModel model = new CityModel();
                                            model.setLat(location.getLatitude());
                                            model.setLng(location.getLongitude());
                                            subscriber.onNext(model);
                                            subscriber.onCompleted();

                                            // removeUpdates is called here only while a location
                                            // permission is still held; otherwise the listener
                                            // goes when the subscriber unsubscribes.
                                            if (ActivityCompat.checkSelfPermission(WeatherHelpService.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                                    != PackageManager.PERMISSION_GRANTED &&
                                                    ActivityCompat.checkSelfPermission(WeatherHelpService.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                                            != PackageManager.PERMISSION_GRANTED) {
                                                return;
                                            }

                                            // After the first fix no further updates are wanted,
                                            // because the subscriber has already completed.
                                            locationManager.removeUpdates(this);
                                        }
                                    }

                                    @Override
                                    public void onStatusChanged(String s, int i, Bundle bundle) {

                                    }

                                    @Override
                                    public void onProviderEnabled(String s) {

                                    }

                                    @Override
                                    public void onProviderDisabled(String s) {
                                        // A disabled network provider makes the listener
                                        // re-register on GPS; any other disabled provider ends the
                                        // request with an error.
                                        if (s.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                                        } else {
                                            subscriber.onError(new RuntimeException(s + " provider is disabled"));
                                            if (ActivityCompat.checkSelfPermission(WeatherHelpService.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                                    != PackageManager.PERMISSION_GRANTED &&
                                                    ActivityCompat.checkSelfPermission(WeatherHelpService.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                                            != PackageManager.PERMISSION_GRANTED) {
                                                return;
                                            }

                                            locationManager.removeUpdates(this);
                                        }

                                    }
                                };
                                // The listener goes when the subscriber unsubscribes, with or
                                // without a fix.
                                subscriber.add(Subscriptions.create(() -> locationManager.removeUpdates(locationListener)));

                                // getAllProviders also lists disabled providers, so this picks
                                // network whenever the device has it, and disabling it later is
                                // handled by onProviderDisabled; a time and distance of 0 ask for
                                // updates as soon as they are available.
                                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                                } else if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                                } else {
                                    subscriber.onError(new RuntimeException("No GPS providers found!"));
                                }
                            }
                        } catch (Throwable t) {
                            // Any exception thrown while setting up, for example by the location
                            // manager, reaches the subscriber as onError instead of escaping.
                            subscriber.onError(t);
                        }
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.newThread());
    }

    /**
     * Emits one sorted list of refreshed or unchanged entries; entries whose fetch or merge failed
     * are left out of that list but stay in the shared list.
     */
    public Observable<List<WeatherModel>> updateWeatherObservable() {
        // A failed location step is ignored, and the value it emits is dropped; it only starts the
        // read of the shared list.
        return updatePrimaryLocation().onErrorReturn(throwable -> null)
                .flatMap(i -> Observable.fromCallable(this::getWeatherModels))
                .flatMapIterable(i -> i)
                .flatMap(
                        weatherModel -> {
                            Observable<WeatherModel> observable;
                            // With DIFFERENCE at 600000 ms, an entry stamped 11 minutes ago
                            // (660000 ms) is fetched again, while one stamped 5 minutes ago is
                            // passed on as it is.
                            if (System.currentTimeMillis() - weatherModel.getTimeStamp()
                                    > DIFFERENCE) {
                                if (weatherModel.isPrimaryLocation()) {
                                    EventHandler
                                            .event(EventHandler.Events.EVENT_TRACK_STATS, this, "");
                                }
                                // The response is merged on its own new thread into the matching
                                // stored entry, saved through saveAll, and any error becomes null,
                                // so one failing location doesn't stop the others.
                                observable = getWeather(weatherModel)
                                        .flatMap(
                                                fetchedModel -> Observable
                                                        .fromCallable(() -> modify(fetchedModel))
                                                        .subscribeOn(Schedulers.newThread()))
                                        .filter(i -> i != null)
                                        .flatMap(result -> result.saveAll())
                                        .onErrorReturn(throwable -> null);
                            } else {
                                observable = Observable.fromCallable(() -> weatherModel);
                            }

                            return observable;
                        })
                .filter(i -> i != null)
                .toSortedList((first, second) -> first.getLocationOrder() < second.getLocationOrder() ? -1
                        : first.getLocationOrder() == second.getLocationOrder() ? 0 : 1)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Finds the stored entry for a fetched model and updates it in place, so the shared list holds
     * the new data; returns null when nothing matches.
     */
    public WeatherModel modify(WeatherModel model) {
        WeatherModel result = null;

        for (WeatherModel storedModel : weatherModels) {
            com.welrovik.ultraweather.models.Location location = storedModel.getLocation();
            // The first test compares location coordinates and requires model.getLocation() to be
            // non-null whenever the stored entry has a location; the second compares request
            // coordinates, treating -1 as unset. Both use exact double equality, and the first
            // match wins.
            if ((location != null && location.getLat() == model.getLocation().getLat()
                    && location.getLng() == model.getLocation().getLng())
                    || (storedModel.getRequestLng() != -1 && storedModel.getRequestLat() != -1
                    && model.getRequestLng() != -1 && model.getRequestLat() != -1
                    && storedModel.getRequestLat() == model.getRequestLat()
                    && storedModel.getRequestLng() == model.getRequestLng())) {
                result = storedModel;
                break;
            }
        }

        if (result != null) {
            result.update(model);
            return result;
        }

        return null;
    }

    /**
     * Rebuilds the request from the stored request name and coordinates, so a merged entry is
     * fetched again at the same place.
     */
    public Observable<WeatherModel> getWeather(WeatherModel weatherModel) {
        CityModel model = new CityModel();
        model.setName(weatherModel.getRequestName());
        model.setLat(weatherModel.getRequestLat());
        model.setLng(weatherModel.getRequestLng());

        return getWeather(weatherModel.isPrimaryLocation(), model);
    }

    /**
     * Requests made for a CityModel alone are never marked as the primary location.
     */
    public Observable<WeatherModel> getWeather(CityModel model) {
        return getWeather(false, model);
    }

    /**
     * Emits one parsed WeatherModel carrying the request's name, coordinates and primary flag, or
     * one error.
     */
    public Observable<WeatherModel> getWeather(final boolean isPrimary, final CityModel model) {
        return Observable.create(
                subscriber -> {
                    String request = String.format(Locale.getDefault(), URL_GET_WEATHER,
                            model.getLat(), model.getLng(),
                            getResources().getConfiguration().locale, isPrimary);

                    // Ion's whole response cache is cleared before each request, and noCache is
                    // added, so every call goes to the network.
                    Ion.getDefault(this).configure().getResponseCache().clear();
                    // The timeout is 50 * 1000 = 50000 ms.
                    Ion.with(this).load(request)
                            .setTimeout(50 * 1000)
                            .noCache()
                            .asString()
                            .setCallback(
                                    (e, result) -> {
                                        // A transport error, a null body and an empty body all
                                        // give the same generic error.
                                        if (e != null || result == null || result.isEmpty()) {
                                            subscriber
                                                    .onError(new RuntimeException("Get weather failed"));
                                        } else {
                                            // Any failure while parsing the body or building the
                                            // model is reported through onError.
                                            try {
                                                WeatherModel weatherModel =
                                                        new WeatherModel(new JSONObject(result));
                                                // Copying the request fields onto the parsed model
                                                // lets modify match it by request coordinates even
                                                // when its location coordinates differ.
                                                weatherModel.setPrimaryLocation(isPrimary);
                                                weatherModel.setRequestName(model.getName());
                                                weatherModel.setRequestLat(model.getLat());
                                                weatherModel.setRequestLng(model.getLng());
                                                subscriber.onNext(weatherModel);
                                                subscriber.onCompleted();
                                            } catch (Throwable t) {
                                                subscriber.onError(t);
                                            }
                                        }
                                    });
                });
    }

    /**
     * Returns the first entry flagged primary in list order, or null when there is none.
     */
    public WeatherModel getPrimary() {
        for (WeatherModel weatherModel : weatherModels) {
            if (weatherModel.isPrimaryLocation()) {
                return weatherModel;
            }
        }

        return null;
    }

    /**
     * Adds or finds a non-primary entry.
     */
    public int addLocation(CityModel model) {
        return addLocation(model, false);
    }

    /**
     * Returns the list index of an existing entry with the same request or location coordinates;
     * nothing is added then. Otherwise it returns the index of the new entry, the last one. The new
     * entry is only held in memory until save().
     */
    public int addLocation(CityModel model, boolean primary) {
        int index;
        for (index = 0; index < weatherModels.size(); index++) {
            WeatherModel storedModel = weatherModels.get(index);
            com.welrovik.ultraweather.models.Location location = storedModel.getLocation();

            // Request coordinates are checked first, then location coordinates, both by exact
            // equality; the first match in list order is returned.
            if ((model.getLat() == storedModel.getRequestLat()
                    && model.getLng() == storedModel.getRequestLng())
                    || (location != null
                    && model.getLat() == storedModel.getLocation().getLat()
                    && model.getLng() == storedModel.getLocation().getLng())) {
                return index;
            }
        }

        WeatherModel weatherModel = new WeatherModel();
        com.welrovik.ultraweather.models.Location location =
                new com.welrovik.ultraweather.models.Location();
        location.setWeatherModel(weatherModel);
        location.setCity(model.getName());
        location.setLng(model.getLng());
        location.setLat(model.getLat());
        weatherModel.setPrimaryLocation(primary);
        weatherModel.setRequestName(model.getName());
        weatherModel.setRequestLat(model.getLat());
        weatherModel.setRequestLng(model.getLng());

        // Primary entries get order 0. Others come after the saved ones, numbered from 1 as in
        // reOrder: a list of 3 gives 4, or 3 when one of them is the primary entry.
        weatherModel.setLocationOrder(
                primary ? 0 : weatherModels.size() + (getPrimary() == null ? 1 : 0));

        weatherModel.setLocation(location);

        // The new entry is appended whatever its order, so it takes its sorted place only after
        // reOrder or the next getWeathersObservable call.
        weatherModels.add(weatherModel);

        return weatherModels.size() - 1;
    }

    /**
     * Takes the entry out of memory, deletes it through delete, and returns the same shared list;
     * the orders of the remaining entries are not renumbered here.
     */
    public Observable<List<WeatherModel>> remove(WeatherModel weatherModel) {
        weatherModels.remove(weatherModel);
        weatherModel.delete();

        return Observable.just(weatherModels);
    }

    /**
     * Starts saveAll for each entry in list order and returns without waiting for the results.
     */
    public void save() {
        Observable.just(weatherModels)
                .flatMapIterable(i -> i)
                .flatMap(WeatherModel::saveAll)
                .subscribe();
    }

    /**
     * Puts the entries in the order the user gave them on the edit screen, which sets the
     * locationOrder of the same model objects, and saves them. The primary entry keeps order 0 and
     * stays first; the others are numbered from 1 in their new order.
     */
    public void reOrder() {
        // Holding the list's lock keeps other calls made through the synchronized wrapper from
        // running between the sort and the renumbering.
        synchronized (weatherModels) {
            Collections.sort(weatherModels,
                    (first, second) -> first.getLocationOrder() < second.getLocationOrder() ? -1
                            : first.getLocationOrder() == second.getLocationOrder() ? 0 : 1);

            // For example, a primary entry with order 0 and others with orders 5 and 2 sort to
            // primary, 2, 5 and are renumbered 0, 1, 2.
            int order = 1;
            for (WeatherModel weatherModel : weatherModels) {
                weatherModel.setLocationOrder(weatherModel.isPrimaryLocation() ? 0 : order++);
            }
        }

        // Saving happens after the lock is released, using the orders just set.
        save();
    }

    /**
     * Returns the shared list itself, not a copy, so changes made by callers reach the service.
     */
    public List<WeatherModel> getWeatherModels() {
        return weatherModels;
    }

    /**
     * Passes the message to each registered handler in registration order.
     */
    private void handleError(String error) {
        for (ErrorHandler handler : errorHandlers) {
            handler.onError(error);
        }
    }

    public void addErrorHandler(ErrorHandler errorHandler) {
        errorHandlers.add(errorHandler);
    }

    /**
     * Receives error messages as plain strings from handleError.
     */
    public interface ErrorHandler {
        void onError(String error);
    }

    /**
     * Has no members of its own; it only sets BaseAbstractService.Requester's type argument to
     * this service.
     */
    public interface WeatherRequester extends BaseAbstractService.Requester<WeatherHelpService> {

    }

}
