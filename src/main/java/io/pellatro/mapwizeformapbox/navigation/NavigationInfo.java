package io.pellatro.mapwizeformapbox.navigation;

/**
 * Sent on each snapped update: metres left, seconds left, and the snap offset.
 */
public class NavigationInfo {
    double duration;
    double distance;
    double locationDelta; //The error distance between the device location and the snapped location

    public double getDistance() {
        return distance;
    }

    public double getDuration() {
        return duration;
    }

    public double getLocationDelta() {
        return locationDelta;
    }
}
