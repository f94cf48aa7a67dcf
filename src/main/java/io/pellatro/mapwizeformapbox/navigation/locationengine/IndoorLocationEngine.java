/*
 * Adapts an IndoorLocationProvider to the Mapbox LocationEngine API and forwards its locations,
 * together with the CompassEngine's bearings, to the registered IndoorLocationEngineListeners.
 * setProvider must be called before activate has any effect and before getLastLocation, which
 * reads from the provider. activate and deactivate start and stop the provider and the compass
 * together.
 */
package io.pellatro.mapwizeformapbox.navigation.locationengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.android.core.location.LocationEngine;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.indoorlocation.core.IndoorLocationProviderListener;

import java.util.ArrayList;
import java.util.List;

public class IndoorLocationEngine extends LocationEngine implements IndoorLocationProviderListener, CompassListener {

    private IndoorLocationProvider provider;
    private CompassEngine compassEngine;
    /**
     * Prevents the provider and the compass from being started or stopped twice.
     */
    private boolean active = false;
    private List<IndoorLocationEngineListener> listeners = new ArrayList<>();

    public IndoorLocationEngine(Context context) {
        compassEngine = new CompassEngine(context, this);
    }

    @Override
    public void activate() {
        // Without a provider, activate does nothing and the compass stays off as well.
        if (provider != null) {
            if(!active) {
                provider.start();
                compassEngine.start();
                active = true;
            }
        }
    }

    public void addIndoorLocationEngineListener(IndoorLocationEngineListener engineListener) {
        listeners.add(engineListener);
    }

    @Override
    public void deactivate() {
        if (provider != null) {
            if(active) {
                provider.stop();
                compassEngine.stop();
                active = false;
            }

        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public IndoorLocation getLastLocation() {
        return provider.getLastLocation();
    }

    @Override
    public boolean isConnected() {
        // Connected means a provider is set and reports itself as started.
        return provider != null && provider.isStarted();
    }

    @Override
    public Type obtainType() {
        return null;
    }

    @Override
    public void onCompassAccuracyChange(int accuracy) {
        for (IndoorLocationEngineListener engineListener : listeners) {
            engineListener.onCompassAccuracyChange(accuracy);
        }
    }

    @Override
    public void onCompassChanged(float bearing) {
        for (IndoorLocationEngineListener engineListener : listeners) {
            engineListener.onCompassChanged(bearing);
        }
    }

    @Override
    public void onIndoorLocationChange(final IndoorLocation location) {
        // Listeners are called on the main thread through a posted Runnable, whatever thread the
        // provider delivers on, and each listener receives the same location object.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (IndoorLocationEngineListener engineListener : listeners) {
                    engineListener.onIndoorLocationChange(location);
                }
            }
        });
    }

    @Override
    public void onProviderError(Error error) {

    }

    @Override
    public void onProviderStarted() {

    }

    @Override
    public void onProviderStopped() {

    }

    public void removeIndoorLocationEngineListener(IndoorLocationEngineListener engineListener) {
        listeners.remove(engineListener);
    }

    /**
     * Locations come only through the provider listener, so Mapbox requests to start or stop
     * updates have no effect.
     */
    @Override
    public void removeLocationUpdates() {
        // Do nothing
    }

    @SuppressLint("MissingPermission")
    @Override
    public void requestLocationUpdates() {
        //Do nothing
    }

    public void setProvider(IndoorLocationProvider provider) {
        this.provider = provider;
        // Registers this engine with the provider so its location changes reach
        // onIndoorLocationChange.
        this.provider.addListener(this);
    }
}
