/*
 * Lists the services a host activity gives its fragments: bound-service access, connectivity
 * checks, fragment navigation, cache clearing, going back, and user messages.
 */
package com.welrovik.ultralabtools.fragments;

import android.os.Bundle;
import android.view.View;

import com.welrovik.ultralabtools.services.BaseAbstractService;

/**
 * What the fragments ask of their host activity.
 */
public interface BaseTransactionHandler {

    /**
     * Hands the bound service to the requester, at once when connected, otherwise once the
     * connection comes.
     */
    void requestService(BaseAbstractService.Requester requester);

    boolean hasInternetConnection();

    void changeFragment(Bundle args, BaseAbstractFragment f);

    void clearCache();

    void goBack();

    void showMessage(String message);

    /**
     * The listener handles the action, as in PrivacyPoliceActivity's Snackbar version of this
     * method.
     */
    void showMessageWithAction(String message, String action, View.OnClickListener listener);
}
