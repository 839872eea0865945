/*
 * Exercises WeatherHelpService directly: adding places, fetching and saving weather, reading it
 * back through a fresh service, the refresh rule and removing duplicate places by coordinates.
 * city builds a CityModel from a JSON object with name, lat and lng keys. The observables are
 * awaited through AppHarness.awaitFirst with a timeout, so each test blocks until the first list
 * is emitted or time runs out.
 */
package com.welrovik.ultraweather;

import com.welrovik.ultraweather.models.CityModel;
import com.welrovik.ultraweather.models.WeatherModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The service's weather: a city added, fetched from the weather stand-in, saved and read back; the
 * ten-minute rule of the refresh; one entry per place.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherHelpServiceTest {

    static CityModel city(String name, double lat, double lng) throws Exception {
        return new CityModel(new JSONObject().put("name", name).put("lat", lat).put("lng", lng));
    }

    @Test
    public void addedCityIsFetchedSavedAndReadBackByANewService() throws Exception {
        WeatherHelpService service = AppHarness.bindService(WeatherHelpService.class);
        // The first place added gets index 0.
        assertEquals(0, service.addLocation(city("Lisbon", 38.7223, -9.1393)));

        // updateWeatherObservable fetches weather for every place and emits the updated list.
        List<WeatherModel> updated = AppHarness.awaitFirst(service.updateWeatherObservable(), 20000);
        assertEquals(1, updated.size());
        WeatherModel fetched = updated.get(0);
        assertTrue(fetched.hasData());

        // The next start: a new service reads the saved weather from the database.
        WeatherHelpService next = Robolectric.setupService(WeatherHelpService.class);
        List<WeatherModel> stored = AppHarness.awaitFirst(next.getWeathersObservable(), 10000);
        assertEquals(1, stored.size());
        WeatherModel model = stored.get(0);
        assertEquals("Lisbon", model.getRequestName());
        assertEquals("Lisbon", model.getLocation().getCity());
        assertEquals(38.7223, model.getLocation().getLat(), 0);
        // The location's offset, city and coordinates all survive the round trip through the
        // database.
        assertEquals("+0000", model.getLocation().getLocalOffset());
        assertEquals(fetched.getCurrent().getTempC(), model.getCurrent().getTempC());
        assertEquals(fetched.getCurrent().getDescription(), model.getCurrent().getDescription());
        // All 48 hourly and 7 daily entries are stored and read back.
        assertEquals(48, model.getHourlyForecast().size());
        assertEquals(7, model.getDayForecast().size());
        assertEquals(fetched.getWeatherTime(), model.getWeatherTime());
        // Loaded weather counts as old, so the next refresh fetches it.
        assertEquals(0, model.getTimeStamp());
    }

    @Test
    public void refreshFetchesOnlyWeatherOlderThanTenMinutes() throws Exception {
        WeatherHelpService service = AppHarness.bindService(WeatherHelpService.class);
        service.addLocation(city("Madrid", 40.4168, -3.7038));
        service.addLocation(city("Minsk", 53.9045, 27.5615));
        List<WeatherModel> first = AppHarness.awaitFirst(service.updateWeatherObservable(), 20000);
        assertEquals(2, first.size());
        WeatherModel madrid = first.get(0);
        WeatherModel minsk = first.get(1);
        // The stamps are copied into plain longs because the second refresh changes the same
        // objects in place.
        long madridStamp = madrid.getTimeStamp();
        long minskStamp = minsk.getTimeStamp();

        // Sleeping 5 ms ensures a new stamp differs from the old one at millisecond resolution.
        Thread.sleep(5);
        // resetTimeStamp marks Minsk's data as old; Madrid's is only moments old, well inside ten
        // minutes.
        minsk.resetTimeStamp();
        List<WeatherModel> second = AppHarness.awaitFirst(service.updateWeatherObservable(), 20000);
        assertEquals(2, second.size());
        // The same Madrid object comes back, not a new one.
        assertSame(madrid, second.get(0));
        // Madrid's weather is fresh and passed through; Minsk's was marked old and fetched again.
        assertEquals(madridStamp, madrid.getTimeStamp());
        assertNotEquals(minskStamp, minsk.getTimeStamp());
        assertTrue(minsk.getTimeStamp() > minskStamp);
    }

    @Test
    public void placesAreOrderedAsAddedOnceEachAndCurrentLocationComesFirst() throws Exception {
        WeatherHelpService service = AppHarness.bindService(WeatherHelpService.class);
        assertEquals(0, service.addLocation(city("Milan", 45.4642, 9.19)));
        assertEquals(1, service.addLocation(city("Munich", 48.1351, 11.582)));
        // The same place again: its index comes back and nothing is added.
        assertEquals(0, service.addLocation(city("Milano", 45.4642, 9.19)));
        service.addLocation(city("Here", 0, 0), true);
        // Three models: Milan, Munich and the current location.
        assertEquals(3, service.getWeatherModels().size());
        // Mumbai gets index 3 because the current location counts as one of the list's entries.
        assertEquals(3, service.addLocation(city("Mumbai", 19.076, 72.8777)));

        List<WeatherModel> sorted = AppHarness.awaitFirst(service.getWeathersObservable(), 10000);
        // The current location sorts first, ahead of the places in the order they were added.
        assertSame(service.getPrimary(), sorted.get(0));
        assertEquals("Milan", sorted.get(1).getRequestName());
        assertEquals("Munich", sorted.get(2).getRequestName());
        assertEquals("Mumbai", sorted.get(3).getRequestName());
    }
}
