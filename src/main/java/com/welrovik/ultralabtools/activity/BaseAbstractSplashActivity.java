/*
 * Runs the subclass's start() right after the base onCreate and sets no content view.
 */
package com.welrovik.ultralabtools.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher screen without a layout. A subclass decides in start() what opens next.
 */
public abstract class BaseAbstractSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so the activity is fully created before start runs.
        start();
    }

    protected abstract void start();
}
