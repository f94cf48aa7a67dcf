// Stand-in for io.indoorlocation.core.IndoorLocation (the indoor-location library is not served by
// any registry here): an android.location.Location with a floor, nothing more.
package io.indoorlocation.core;

import android.location.Location;

public class IndoorLocation extends Location {

    private final Double floor;

    public IndoorLocation(String provider, double latitude, double longitude, Double floor, long time) {
        super(provider);
        setLatitude(latitude);
        setLongitude(longitude);
        setTime(time);
        this.floor = floor;
    }

    public IndoorLocation(Location location, Double floor) {
        super(location);
        this.floor = floor;
    }

    /** Null when the floor is not known. */
    public Double getFloor() {
        return floor;
    }
}
