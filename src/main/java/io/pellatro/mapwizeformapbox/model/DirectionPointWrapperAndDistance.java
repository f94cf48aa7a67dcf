/*
 * Extends a direction point with the distance and travel time tied to it, as listed inside a
 * distance response.
 */
package io.pellatro.mapwizeformapbox.model;

public class DirectionPointWrapperAndDistance extends DirectionPointWrapper {

    /**
     * Primitive doubles, unlike the inherited boxed fields, so these values are never null.
     */
    private double distance;
    private double traveltime;

    public DirectionPointWrapperAndDistance(Double latitude, Double longitude, Double floor,
                                            String venueId, String placeId, String placeListId,
                                            double distance, double traveltime) {
        super(latitude, longitude, floor, venueId, placeId, placeListId);
        this.distance = distance;
        this.traveltime = traveltime;
    }

    public double getDistance() {
        return distance;
    }

    public double getTraveltime() {
        return traveltime;
    }
}
