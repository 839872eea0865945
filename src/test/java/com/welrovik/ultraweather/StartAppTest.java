/*
 * Starts the app the way the launcher would: it looks up the package's launch intent, loads the
 * named activity class by reflection and builds it with that intent. The first screen must ask for
 * location permission through the platform's permission request action. Once that is answered yes,
 * the screen it opens is followed, its text printed and a picture saved, and it must be
 * WeatherActivity. Native graphics mode makes the screenshot draw real pixels, and
 * installFromStore is not called, so the installer check's dialog shows.
 */
package com.welrovik.ultraweather;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.welrovik.ultraweather.activities.WeatherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as README's start command runs it: the launcher activity as Android starts it,
 * the permission question answered, the next screen followed, printed and saved as a picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherAsksForLocationThenOpensWeatherScreen() throws Exception {
        AppHarness.bindService(WeatherHelpService.class);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest through the launch intent, so the test follows
        // whatever activity is declared as the launcher.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        // The permission question is the first activity started for a result.
        Intent question = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", question.getAction());
        AppHarness.answerPermissions(splash, true);

        Activity next = AppHarness.followStarted(splash);
        // The launcher finishes itself once it has handed over to the next screen.
        assertTrue(splash.isFinishing());
        assertEquals(WeatherActivity.class, next.getClass());
        AppHarness.idleFor(500);
        String screen = AppHarness.screenText(next);
        System.out.println("== " + next.getClass().getSimpleName() + " ==\n" + screen);
        // The picture is written under target, relative to the working directory.
        AppHarness.screenshot(next, new File("target/start-screen.png"));
        // Started outside a store: the installer check's dialog is up.
        assertTrue(screen.contains("Google Play Store"));
    }
}
