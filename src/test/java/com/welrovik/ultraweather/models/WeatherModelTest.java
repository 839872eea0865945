/*
 * Checks with Robolectric that a WeatherModel built from one JSON weather answer fills its
 * location, current conditions, sun phase, hourly and daily forecasts and weather time, and that
 * it rejects an answer without its moon phase. The second test saves a model, waits for saveAll
 * through AppHarness.awaitFirst, then merges a fresh model into it with update. It checks that the
 * saved Location and Current objects are kept but overwritten, that request name and order stay
 * while the primary flag comes from the fresh model, and that saving again leaves one row per part
 * with the old forecast rows removed.
 */
package com.welrovik.ultraweather.models;

import com.activeandroid.query.Select;
import com.welrovik.ultraweather.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A weather answer parsed into the model, and update() copying a fresh answer into a saved model.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherModelTest {

    /**
     * org.json's lenient parser accepts the unquoted keys and single-quoted strings. The answer
     * has two hourly entries and one day entry, and the size and count checks below depend on
     * those numbers.
     */
    private static final String ANSWER = "{location:{city:'Lyon',lat:45.764,lng:4.8357,local_offset:'+0100'},"
            + "current:{fallout:0.4,visibility_km:9.5,visibility_mi:5.9,humidity:'71%',description:'Rain',temp_f:50.2,"
            + "feel_f:46.4,temp_c:10.1,feel_c:8.0,pressure_in:29.81,pressure_mb:1009.5,wind_mph:12.4,wind_kph:20.0,icon:'rain'},"
            + "sun_phase:{rise_hour:7,rise_minute:55,set_hour:17,set_minute:3},"
            + "moon_phase:{age:12,illumination:88,phase:'Waxing Gibbous'},"
            + "hourly_forecast:[{hour:14,icon:'rain',humidity:71,temp:10.1,feelslike:8.0},"
            + "{hour:15,icon:'nt_cloudy',humidity:65,temp:9.4,feelslike:7.2}],"
            + "day_forecast:[{period:0,icon:'rain',temp_min_f:41.0,temp_max_f:52.0,temp_min_c:5.0,temp_max_c:11.1}],"
            + "weather_time:'2026-01-15T13:20:00.000000'}";

    @Test
    public void answerIsParsedIntoEveryPart() throws Throwable {
        WeatherModel model = new WeatherModel(new JSONObject(ANSWER));
        assertTrue(model.hasData());
        assertEquals("Lyon", model.getLocation().getCity());
        assertEquals(4.8357, model.getLocation().getLng(), 0);
        assertEquals("+0100", model.getLocation().getLocalOffset());
        Current current = model.getCurrent();
        // A delta of 0 asks for exact equality, which holds because the parsed value and the
        // expected literal are the same decimal text.
        assertEquals(10.1, current.getTempC(), 0);
        assertEquals(46.4, current.getFeelF(), 0);
        assertEquals(29.81, current.getPressureIn(), 0);
        assertEquals("71%", current.getHumidity());
        assertEquals("Rain", current.getDescription());
        assertEquals(17, model.getSunPhase().getSetH());
        assertEquals(2, model.getHourlyForecast().size());
        assertEquals("nt_cloudy", model.getHourlyForecast().get(1).getIcon());
        assertEquals(11.1, model.getDayForecast().get(0).getTempMaxC(), 0);
        assertEquals("2026-01-15T13:20:00.000000", model.getWeatherTime());
        // Without a request name or coordinates, the location's stand in.
        assertEquals("Lyon", model.getRequestName());
        assertEquals(45.764, model.getRequestLat(), 0);

        // The same answer without moon_phase, which the constructor is expected to refuse.
        JSONObject partial = new JSONObject(ANSWER);
        partial.remove("moon_phase");
        try {
            new WeatherModel(partial);
            fail("an answer without its moon phase was taken");
        } catch (Throwable expected) {
        }
    }

    @Test
    public void updateCopiesTheFreshAnswerIntoTheSavedParts() throws Throwable {
        WeatherModel saved = new WeatherModel(new JSONObject(ANSWER));
        saved.setRequestName("Home");
        saved.setLocationOrder(2);
        // The wait, with the 5000 limit AppHarness takes, makes sure the rows and the model's id
        // exist before update and before the id is used in the queries below.
        AppHarness.awaitFirst(saved.saveAll(), 5000);
        // Both are held so that assertSame can show update reuses these objects instead of
        // swapping in the fresh model's.
        Location location = saved.getLocation();
        Current current = saved.getCurrent();

        // The fresh answer differs in city and current temperature and has only one hourly entry,
        // so each copied part can be told apart from the saved one.
        JSONObject answer = new JSONObject(ANSWER);
        answer.getJSONObject("location").put("city", "Milan");
        answer.getJSONObject("current").put("temp_c", -2.5);
        answer.getJSONArray("hourly_forecast").remove(1);
        WeatherModel fresh = new WeatherModel(answer);
        // Set only on the fresh model, to show update takes the primary flag from it, while the
        // request name and order, set only on the saved model, must survive.
        fresh.setPrimaryLocation(true);

        saved.update(fresh);
        assertSame(location, saved.getLocation());
        assertSame(current, saved.getCurrent());
        assertEquals("Milan", location.getCity());
        assertEquals(-2.5, current.getTempC(), 0);
        assertEquals(1, saved.getHourlyForecast().size());
        assertEquals("Home", saved.getRequestName());
        assertEquals(2, saved.getLocationOrder());
        assertTrue(saved.isPrimaryLocation());

        // Saved again: the parts' rows are rewritten and the old forecast rows are gone.
        AppHarness.awaitFirst(saved.saveAll(), 5000);
        // This counts every Location row, not just this model's, so a result of 1 shows the row
        // was rewritten rather than joined by a second one.
        assertEquals(1, new Select().from(Location.class).count());
        assertEquals("Milan", new Select().from(Location.class).where("WeatherModel = ?", saved.getId()).executeSingle().getCity());
        // One row, down from the two saved the first time, shows the earlier forecast rows were
        // deleted and not merely added to.
        assertEquals(1, new Select().from(HourlyForecast.class).where("WeatherModel = ?", saved.getId()).count());
        assertEquals(1, new Select().from(DayForecast.class).where("WeatherModel = ?", saved.getId()).count());
    }
}
