/*
 * Callbacks for compass bearings in degrees and for accuracy changes.
 */
package io.pellatro.mapwizeformapbox.navigation.locationengine;

public interface CompassListener {
    void onCompassChanged(float bearing);

    void onCompassAccuracyChange(int accuracy);
}
