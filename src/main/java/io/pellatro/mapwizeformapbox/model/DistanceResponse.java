/*
 * Groups one from point with a list of points that each carry their own distance and travel time.
 */
package io.pellatro.mapwizeformapbox.model;

import java.util.List;

public class DistanceResponse {
    DirectionPointWrapper from;
    List<DirectionPointWrapperAndDistance> distances;

    public DistanceResponse(DirectionPointWrapper from, List<DirectionPointWrapperAndDistance> distances) {
        this.from = from;
        this.distances = distances;
    }

    public List<DirectionPointWrapperAndDistance> getDistances() {
        return distances;
    }

    public DirectionPointWrapper getFrom() {
        return from;
    }
}
