/*
 * Listener for IndoorLocationEngine: Mapbox location engine callbacks plus indoor locations,
 * compass bearings in degrees and compass accuracy.
 */
package io.pellatro.mapwizeformapbox.navigation.locationengine;

import com.mapbox.android.core.location.LocationEngineListener;

import io.indoorlocation.core.IndoorLocation;

public interface IndoorLocationEngineListener extends LocationEngineListener {

    void onIndoorLocationChange(IndoorLocation location);

    void onCompassChanged(float bearing);

    void onCompassAccuracyChange(int accuracy);
}
