/*
 * Base for services bound in the same process. onBind always returns the same ServiceBinder, and
 * getService returns the enclosing service, so a connected client can call it directly.
 */
package com.welrovik.ultralabtools.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound background service. Binding returns a ServiceBinder, whose getService gives this instance.
 */
public abstract class BaseAbstractService extends Service {

    /**
     * One binder per service instance, returned to every client.
     */
    private final ServiceBinder binder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Receives the service once the activity is connected to it.
     */
    public interface Requester<T extends BaseAbstractService> {
        void requestService(T service);
    }

    public class ServiceBinder extends Binder {
        public BaseAbstractService getService() {
            return BaseAbstractService.this;
        }
    }
}
