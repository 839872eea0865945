package stubserver;

/*
 * Stand-in for the weather server behind WeatherHelpService.URL_GET_WEATHER
 * (https://api.forecast.example/v1/weather/conditions?lat=...&lng=...&locale=...&current=...),
 * which can't be had here. For the lat and lng asked it answers the JSON object that
 * WeatherModel(JSONObject) reads, computed from the coordinates and the time of the request:
 * - "location": the nearest city of stubs/data/cities.json, the coordinates asked and the city's
 *   UTC offset as "+HHMM";
 * - "current": the conditions now; "sun_phase": today's local sunrise and sunset (-1 when the sun
 *   does not rise or set); "moon_phase": age, illuminated percent and phase name;
 * - "hourly_forecast": 48 hours from the current local hour on ("hour" is the local hour 0-23,
 *   temperatures in Celsius); "day_forecast": 7 days, "period" 0 (today) to 6;
 * - "weather_time": the time of the answer in UTC as "yyyy-MM-dd'T'HH:mm:ss.SSSSSS".
 * The weather itself is a smooth made-up field: a climate from the latitude and the season, a
 * daily cycle, and waves whose phases come from a hash of the coordinates, so places and hours
 * differ and nothing is canned. Night hours (between sunset and sunrise) get "nt_" icons.
 * A test holds back the answers for a place, as a slow network would, while the JVM-wide property
 * "stubservers.weather.hold" is the latitude that the request gives.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class WeatherServer implements HttpHandler {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    private static final int HOURS = 48;
    private static final int DAYS = 7;
    /** A new moon: 2000-01-06 18:14 UTC. */
    private static final long NEW_MOON = 947182440000L;
    private static final double SYNODIC_MONTH = 29.530588853;

    public WeatherServer() {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"/v1/weather/conditions".equals(exchange.getRequestURI().getPath())) {
            StubServers.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> params = CityServer.params(exchange.getRequestURI());
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(params.get("lat"));
            lng = Double.parseDouble(params.get("lng"));
        } catch (RuntimeException e) {
            StubServers.send(exchange, 400, "text/plain", "lat and lng are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        while (params.get("lat").equals(System.getProperty("stubservers.weather.hold"))) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        try {
            StubServers.sendJson(exchange, answer(lat, lng, System.currentTimeMillis()).toString());
        } catch (JSONException e) {
            StubServers.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The whole answer for a place at a time (ms since the epoch).
     */
    static JSONObject answer(double lat, double lng, long time) throws IOException, JSONException {
        // Whole seconds, so the fraction reads the same as micro- or milliseconds.
        long now = time / 1000 * 1000;
        JSONObject city = nearestCity(lat, lng);
        String offset = city.getString("offset");
        long offsetMs = offsetMinutes(offset) * 60000L;
        long localNow = now + offsetMs;
        LocalDate today = LocalDate.ofEpochDay(Math.floorDiv(localNow, DAY));

        JSONObject answer = new JSONObject();

        JSONObject location = new JSONObject();
        location.put("city", city.getString("name"));
        location.put("lat", lat);
        location.put("lng", lng);
        location.put("local_offset", offset);
        answer.put("location", location);

        answer.put("current", current(conditions(lat, lng, now, offsetMs)));

        Sun sun = new Sun(lat, lng, offsetMs, today);
        JSONObject sunPhase = new JSONObject();
        int rise = sun.hasRiseAndSet() ? (int) Math.round(sun.rise * 60) % 1440 : -1;
        int set = sun.hasRiseAndSet() ? (int) Math.round(sun.set * 60) % 1440 : -1;
        sunPhase.put("rise_hour", rise < 0 ? -1 : rise / 60);
        sunPhase.put("rise_minute", rise < 0 ? -1 : rise % 60);
        sunPhase.put("set_hour", set < 0 ? -1 : set / 60);
        sunPhase.put("set_minute", set < 0 ? -1 : set % 60);
        answer.put("sun_phase", sunPhase);

        answer.put("moon_phase", moonPhase(now));

        JSONArray hourly = new JSONArray();
        long firstLocalHour = Math.floorDiv(localNow, HOUR) * HOUR;
        for (int i = 0; i < HOURS; i++) {
            long localHour = firstLocalHour + i * HOUR;
            // The first hour is "now", so it shows the current conditions.
            Conditions c = conditions(lat, lng, i == 0 ? now : localHour - offsetMs, offsetMs);
            JSONObject item = new JSONObject();
            item.put("hour", (int) Math.floorMod(localHour / HOUR, 24L));
            item.put("icon", c.icon);
            item.put("humidity", c.humidity);
            item.put("temp", round(c.temp, 1));
            item.put("feelslike", round(c.feelsLike, 1));
            hourly.put(item);
        }
        answer.put("hourly_forecast", hourly);

        JSONArray days = new JSONArray();
        for (int period = 0; period < DAYS; period++) {
            long midnight = today.plusDays(period).toEpochDay() * DAY - offsetMs;
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            Conditions cloudiest = null;
            for (int h = 0; h < 24; h++) {
                Conditions c = conditions(lat, lng, midnight + h * HOUR, offsetMs);
                min = Math.min(min, c.temp);
                max = Math.max(max, c.temp);
                // The day's icon is the weather of its cloudiest daytime hour.
                if (h >= 9 && h <= 18 && (cloudiest == null || c.clouds > cloudiest.clouds)) {
                    cloudiest = c;
                }
            }
            JSONObject day = new JSONObject();
            day.put("period", period);
            day.put("icon", cloudiest.dayIcon);
            day.put("temp_min_f", round(min * 1.8 + 32, 1));
            day.put("temp_max_f", round(max * 1.8 + 32, 1));
            day.put("temp_min_c", round(min, 1));
            day.put("temp_max_c", round(max, 1));
            days.put(day);
        }
        answer.put("day_forecast", days);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        answer.put("weather_time", format.format(new Date(now)) + ".000000");
        return answer;
    }

    private static JSONObject current(Conditions c) throws JSONException {
        JSONObject current = new JSONObject();
        current.put("fallout", round(c.fallout, 1));
        current.put("visibility_km", round(c.visibilityKm, 1));
        current.put("visibility_mi", round(c.visibilityKm * 0.621371, 1));
        current.put("humidity", c.humidity + "%");
        current.put("description", c.description);
        current.put("temp_f", round(c.temp * 1.8 + 32, 1));
        current.put("feel_f", round(c.feelsLike * 1.8 + 32, 1));
        current.put("temp_c", round(c.temp, 1));
        current.put("feel_c", round(c.feelsLike, 1));
        current.put("pressure_in", round(c.pressureMb * 0.02953, 2));
        current.put("pressure_mb", round(c.pressureMb, 1));
        current.put("wind_mph", round(c.windKph / 1.609344, 1));
        current.put("wind_kph", round(c.windKph, 1));
        current.put("icon", c.icon);
        return current;
    }

    private static JSONObject moonPhase(long now) throws JSONException {
        double age = ((now - NEW_MOON) / (double) DAY) % SYNODIC_MONTH;
        if (age < 0) {
            age += SYNODIC_MONTH;
        }
        String[] names = {"New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous",
                "Full Moon", "Waning Gibbous", "Last Quarter", "Waning Crescent"};
        JSONObject moon = new JSONObject();
        moon.put("age", (int) age);
        moon.put("illumination", (int) Math.round((1 - Math.cos(2 * Math.PI * age / SYNODIC_MONTH)) / 2 * 100));
        moon.put("phase", names[(int) Math.floor(age / SYNODIC_MONTH * 8 + 0.5) % 8]);
        return moon;
    }

    /**
     * The weather at a place at a time (ms since the epoch, UTC).
     */
    static Conditions conditions(double lat, double lng, long time, long offsetMs) {
        double hours = time / (double) HOUR;
        long local = time + offsetMs;
        LocalDate date = LocalDate.ofEpochDay(Math.floorDiv(local, DAY));
        double localHour = Math.floorMod(local, DAY) / (double) HOUR;
        double absLat = Math.abs(lat);

        Conditions c = new Conditions();
        c.clouds = clamp(0.5 + 0.6 * wave(lat, lng, hours, 0), 0, 1);

        // Climate: warm at the equator, colder and more seasonal towards the poles; summer peaks
        // in mid July in the north and in mid January in the south.
        double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 196) / 365.25) * (lat < 0 ? -1 : 1);
        double climate = -12 + 40 * Math.cos(Math.toRadians(lat)) + 0.16 * absLat * season;
        double daily = 4.5 * (1 - 0.6 * c.clouds) * Math.cos(2 * Math.PI * (localHour - 15) / 24);
        c.temp = climate + daily + 3 * wave(lat, lng, hours, 1) - 2 * (c.clouds - 0.5);

        c.humidity = (int) Math.round(clamp(35 + 55 * c.clouds + 10 * wave(lat, lng, hours, 2) - 0.3 * (c.temp - 15), 10, 100));
        c.windKph = 6 + 14 * (0.5 + 0.5 * wave(lat, lng, hours, 3)) + (c.clouds > 0.8 ? 50 * (c.clouds - 0.8) : 0);
        c.pressureMb = 1013 + 12 * wave(lat, lng, hours, 4) - 16 * (c.clouds - 0.5);
        c.visibilityKm = 16 - 10 * Math.max(0, c.clouds - 0.55) / 0.45;
        c.fallout = c.clouds >= 0.8 ? (c.clouds - 0.78) * 6 : 0;

        String kind;
        if (c.temp < -10) {
            kind = "flurries";
        } else if (c.temp < -2) {
            kind = "snow";
        } else if (c.temp <= 1.5) {
            kind = "sleet";
        } else if (c.temp > 20 && wave(lat, lng, hours, 5) > 0.2) {
            kind = "tstorms";
        } else {
            kind = "rain";
        }
        String icon;
        if (c.clouds < 0.08) {
            icon = "sunny";
        } else if (c.clouds < 0.2) {
            icon = "clear";
        } else if (c.clouds < 0.32) {
            icon = "mostlysunny";
        } else if (c.clouds < 0.42) {
            icon = c.temp > 27 && c.humidity < 45 ? "hazy" : "partlysunny";
        } else if (c.clouds < 0.52) {
            icon = "partlycloudy";
        } else if (c.clouds < 0.7) {
            icon = c.clouds < 0.62 ? "mostlycloudy" : "cloudy";
            if (c.humidity >= 85 && localHour >= 3 && localHour < 9) {
                icon = "fog";
                c.visibilityKm = 0.8;
            }
        } else if (c.clouds < 0.8) {
            icon = "chance" + kind;
        } else {
            icon = kind;
        }
        c.dayIcon = icon;

        // Night icons: between sunset and sunrise of the local day ("sunny" has no night face).
        if (!new Sun(lat, lng, offsetMs, date).isDay(localHour)) {
            if ("sunny".equals(icon)) {
                icon = "clear";
            }
            c.icon = "nt_" + icon;
        } else {
            c.icon = icon;
        }
        c.description = describe(icon);

        // Felt temperature: wind chill in the cold, apparent temperature otherwise.
        double windMs = c.windKph / 3.6;
        if (c.temp <= 10 && c.windKph >= 4.8) {
            double v = Math.pow(c.windKph, 0.16);
            c.feelsLike = 13.12 + 0.6215 * c.temp - 11.37 * v + 0.3965 * c.temp * v;
        } else {
            double vapour = c.humidity / 100.0 * 6.105 * Math.exp(17.27 * c.temp / (237.7 + c.temp));
            c.feelsLike = c.temp + 0.33 * vapour - 0.7 * windMs - 4;
        }
        return c;
    }

    private static String describe(String icon) {
        switch (icon) {
            case "sunny":
                return "Sunny";
            case "clear":
                return "Clear";
            case "mostlysunny":
                return "Mostly Sunny";
            case "partlysunny":
                return "Partly Sunny";
            case "hazy":
                return "Haze";
            case "partlycloudy":
                return "Partly Cloudy";
            case "mostlycloudy":
                return "Mostly Cloudy";
            case "cloudy":
                return "Overcast";
            case "fog":
                return "Fog";
            case "chancerain":
                return "Chance of Rain";
            case "chancesnow":
                return "Chance of Snow";
            case "chanceflurries":
                return "Chance of Flurries";
            case "chancesleet":
                return "Chance of Sleet";
            case "chancetstorms":
                return "Chance of a Thunderstorm";
            case "rain":
                return "Rain";
            case "snow":
                return "Snow";
            case "flurries":
                return "Flurries";
            case "sleet":
                return "Sleet";
            case "tstorms":
                return "Thunderstorm";
            default:
                return icon;
        }
    }

    /**
     * A smooth wave of time, about -1 to 1, whose phases come from a hash of the place; k picks
     * one of several independent waves.
     */
    private static double wave(double lat, double lng, double hours, int k) {
        double seed = fraction(Math.sin(lat * 12.9898 + lng * 78.233 + k * 37.719) * 43758.5453);
        return 0.5 * Math.sin(hours / (9 + 4 * k) + 2 * Math.PI * seed)
                + 0.3 * Math.sin(hours / (23 + 7 * k) + 2 * Math.PI * fraction(seed * 7.1))
                + 0.2 * Math.sin(hours / (3.7 + k) + 2 * Math.PI * fraction(seed * 13.3));
    }

    private static double fraction(double x) {
        return x - Math.floor(x);
    }

    private static double clamp(double x, double min, double max) {
        return Math.max(min, Math.min(max, x));
    }

    private static double round(double x, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(x * scale) / scale;
    }

    /**
     * Minutes east of UTC of an offset written "+HHMM".
     */
    static int offsetMinutes(String offset) {
        int minutes = Integer.parseInt(offset.substring(1, 3)) * 60 + Integer.parseInt(offset.substring(3, 5));
        return offset.charAt(0) == '-' ? -minutes : minutes;
    }

    /**
     * The city of the data file nearest to a place (great-circle distance).
     */
    static JSONObject nearestCity(double lat, double lng) throws IOException, JSONException {
        JSONArray cities = CityServer.cities();
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            double p1 = Math.toRadians(lat);
            double p2 = Math.toRadians(city.getDouble("lat"));
            double dp = p2 - p1;
            double dl = Math.toRadians(city.getDouble("lng") - lng);
            double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                    + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
            double distance = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            if (distance < best) {
                best = distance;
                nearest = city;
            }
        }
        return nearest;
    }

    /** The weather at one place and time. */
    static final class Conditions {
        double clouds;
        double temp;
        double feelsLike;
        int humidity;
        double windKph;
        double pressureMb;
        double visibilityKm;
        double fallout;
        /** Icon as seen by day. */
        String dayIcon;
        /** Icon at that time, "nt_" at night. */
        String icon;
        String description;
    }

    /**
     * Rough sunrise and sunset of a local day, in local hours (0-24), from the sun's declination,
     * the equation of time and the longitude.
     */
    static final class Sun {
        double rise = -1;
        double set = -1;
        boolean polarDay;
        boolean polarNight;

        Sun(double lat, double lng, long offsetMs, LocalDate date) {
            int day = date.getDayOfYear();
            double declination = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + day) / 365.0);
            double b = 2 * Math.PI * (day - 81) / 364.0;
            double equationOfTime = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
            double noon = 12 - lng / 15 + offsetMs / (double) HOUR - equationOfTime / 60;
            double phi = Math.toRadians(lat);
            double cos = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(declination))
                    / (Math.cos(phi) * Math.cos(declination));
            if (cos >= 1) {
                polarNight = true;
            } else if (cos <= -1) {
                polarDay = true;
            } else {
                double halfDay = Math.toDegrees(Math.acos(cos)) / 15;
                rise = Math.floorMod((long) Math.round((noon - halfDay) * 60), 1440L) / 60.0;
                set = Math.floorMod((long) Math.round((noon + halfDay) * 60), 1440L) / 60.0;
            }
        }

        boolean hasRiseAndSet() {
            return !polarDay && !polarNight;
        }

        boolean isDay(double localHour) {
            if (polarDay || polarNight) {
                return polarDay;
            }
            return rise <= set ? localHour >= rise && localHour < set : localHour >= rise || localHour < set;
        }
    }
}
