// Stand-in for io.indoorlocation.core.IndoorLocationProviderListener (not served by any registry
// here): the callbacks a provider sends to its listeners.
package io.indoorlocation.core;

public interface IndoorLocationProviderListener {
    void onProviderStarted();
    void onProviderStopped();
    void onProviderError(Error error);
    void onIndoorLocationChange(IndoorLocation indoorLocation);
}
