/*
 * Splash start step: asks for location permission, then opens WeatherActivity and finishes,
 * whether or not the permission was granted.
 */
package com.welrovik.ultraweather.activities;

import android.content.Intent;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.welrovik.ultralabtools.activity.BaseAbstractSplashActivity;
import com.welrovik.ultraweather.WeatherConstants;

public class SplashActivity extends BaseAbstractSplashActivity {

    @Override
    protected void start() {
        new RxPermissions(this).
                request(WeatherConstants.PERMISSIONS_LOCATION).subscribe(granted -> {
            startActivity(new Intent(this, WeatherActivity.class));
            finish();
        });
    }
}
