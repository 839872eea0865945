/*
 * Hosts the library's store in an example activity. The activity tells BaseAbstractActivity its
 * layout, its fragment container and the service it binds, and it places ExampleStoreFragment in
 * that container. Purchases are logged, restores ask BillingStandIn for the owned products, and
 * all user messages appear as Snackbars on the container.
 */
package com.welrovik.ultralabtools.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.activity.BaseAbstractActivity;

import stubserver.BillingStandIn;

/**
 * Example caller of the library's store: an activity of BaseAbstractActivity bound to
 * ExampleImageService that opens ExampleStoreFragment. Purchases go through the billing
 * stand-in (stubs/server/stubserver/BillingStandIn).
 */
public class ExampleStoreActivity extends BaseAbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment already added, so adding it
        // again would stack a second store screen on the first.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.example_container, new ExampleStoreFragment()).commit();
        }
    }

    @Override
    protected int getActivityId() {
        return R.layout.example_activity;
    }

    @Override
    protected int getFragmentContainer() {
        return R.id.example_container;
    }

    @Override
    protected void trackPurchase(String productId, String name) {
        // Purchases are only logged; nothing is sent anywhere.
        Log.d("example", "purchase: " + productId + " " + name);
    }

    @Override
    protected Intent getBackgroundServiceIntent(Activity activity) {
        // The base activity binds or starts this service; ExampleImageService supplies the packs
        // the store works with.
        return new Intent(activity, ExampleImageService.class);
    }

    /**
     * Downloads again every pack the billing reports as bought.
     */
    public void restorePurchases() {
        // restore hands back a stream that does nothing until it is subscribed. Success and
        // failure each end in one Snackbar, and the failure text carries the error's message.
        restore(BillingStandIn.getOwnedProducts())
                .subscribe(v -> showMessage("Purchases restored"), e -> showMessage("Restore failed: " + e.getMessage()));
    }

    @Override
    public void showMessage(String message) {
        // Every message is anchored to the fragment container, so that view must exist in
        // example_activity.
        Snackbar.make(findViewById(R.id.example_container), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showMessageWithAction(String message, String action, View.OnClickListener listener) {
        Snackbar.make(findViewById(R.id.example_container), message, Snackbar.LENGTH_LONG).setAction(action, listener).show();
    }
}
