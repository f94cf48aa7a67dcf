// Stand-in for io.indoorlocation.core.IndoorLocationProvider (not served by any registry here):
// the base class of a position source. A subclass starts and stops its source and calls the
// dispatch methods; the base keeps the last location and tells every listener.
package io.indoorlocation.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class IndoorLocationProvider {

    private final List<IndoorLocationProviderListener> listeners = new CopyOnWriteArrayList<>();
    private IndoorLocation lastLocation;

    public abstract void start();

    public abstract void stop();

    public abstract boolean isStarted();

    public void addListener(IndoorLocationProviderListener listener) {
        listeners.add(listener);
    }

    public IndoorLocation getLastLocation() {
        return lastLocation;
    }

    public void dispatchIndoorLocationChange(IndoorLocation location) {
        lastLocation = location;
        for (IndoorLocationProviderListener listener : listeners) {
            listener.onIndoorLocationChange(location);
        }
    }

    public void dispatchOnProviderStarted() {
        for (IndoorLocationProviderListener listener : listeners) {
            listener.onProviderStarted();
        }
    }

    public void dispatchOnProviderStopped() {
        for (IndoorLocationProviderListener listener : listeners) {
            listener.onProviderStopped();
        }
    }

    public void dispatchOnProviderError(Error error) {
        for (IndoorLocationProviderListener listener : listeners) {
            listener.onProviderError(error);
        }
    }
}
