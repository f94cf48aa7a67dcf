/*
 * Holds the parameters of one direction request: a start point, a list of destinations, optional
 * waypoints and three boolean options that stay false unless set. DirectionRequestJson reads it
 * through the getters to build the request body.
 */
package io.pellatro.mapwizeformapbox.api;

import io.pellatro.mapwizeformapbox.model.DirectionPointWrapper;

import java.util.List;

class DirectionRequest {

    private DirectionPointWrapper from;
    /**
     * A list, so one request can carry several destinations; a null list leaves the "to" key out
     * of the JSON body.
     */
    private List<DirectionPointWrapper> to;
    private List<DirectionPointWrapper> waypoints;
    /**
     * Written into the "options" object as "isAccessible"; waypointOptimize and optimized go there
     * under their own names.
     */
    private boolean accessible;
    private boolean waypointOptimize;
    private boolean optimized;

    DirectionRequest() {
    }

    void setWaypointOptimize(boolean waypointOptimize) {
        this.waypointOptimize = waypointOptimize;
    }

    public void setOptimized(boolean optimized) {
        this.optimized = optimized;
    }

    void setFrom(DirectionPointWrapper from) {
        this.from = from;
    }

    DirectionPointWrapper getFrom() {
        return from;
    }

    void setTo(List<DirectionPointWrapper> to) {
        this.to = to;
    }

    List<DirectionPointWrapper> getTo() {
        return to;
    }

    void setWaypoints(List<DirectionPointWrapper> waypoints) {
        this.waypoints = waypoints;
    }

    List<DirectionPointWrapper> getWaypoints() {
        return waypoints;
    }

    void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    boolean isAccessible() {
        return accessible;
    }

    boolean isWaypointOptimize() {
        return waypointOptimize;
    }

    boolean isOptimized() {
        return optimized;
    }

    @Override
    public String toString() {
        return "DirectionRequestObject{" +
                "from=" + from +
                ", to=" + to +
                ", waypoints=" + waypoints +
                ", isAccessible=" + accessible +
                ", isWaypointOptimize=" + waypointOptimize +
                '}';
    }
}
