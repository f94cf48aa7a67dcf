/*
 * Records, for one venue and universe pair, a timestamp per kind of loaded data: visible places,
 * places, place lists, layers and beacons. The seven-argument constructor also derives uniqId by
 * joining venueId and universeId; the no-argument constructor leaves strings null and timestamps
 * zero. The class only stores values and compares nothing itself.
 */
package io.pellatro.mapwizeformapbox.api;

public class LoadedState {
    private String venueId;
    private String universeId;
    /**
     * Set only by the seven-argument constructor; there is no setter for it.
     */
    private String uniqId;
    private long visiblePlacesTimestamp;
    private long placesTimestamp;
    private long placeListsTimestamp;
    private long layersTimestamp;
    private long beaconsTimestamp;


    public LoadedState(){}

    public LoadedState(String venueId, String universeId, long visiblePlacesTimestamp, long placesTimestamp, long placeListsTimestamp, long layersTimestamp, long beaconsTimestamp) {
        // Plain concatenation with no separator: venueId "v1" and universeId "u2" give "v1u2", and
        // a null part is written as the text "null".
        this.uniqId = venueId + universeId;
        this.venueId = venueId;
        this.universeId = universeId;
        this.visiblePlacesTimestamp = visiblePlacesTimestamp;
        this.placesTimestamp = placesTimestamp;
        this.placeListsTimestamp = placeListsTimestamp;
        this.layersTimestamp = layersTimestamp;
        this.beaconsTimestamp = beaconsTimestamp;
    }

    public long getBeaconsTimestamp() {
        return beaconsTimestamp;
    }

    public long getLayersTimestamp() {
        return layersTimestamp;
    }

    public long getPlaceListsTimestamp() {
        return placeListsTimestamp;
    }

    public long getPlacesTimestamp() {
        return placesTimestamp;
    }

    public String getUniqId() { return uniqId; }

    public String getUniverseId() {
        return universeId;
    }

    public String getVenueId() {
        return venueId;
    }

    public long getVisiblePlacesTimestamp() {
        return visiblePlacesTimestamp;
    }

    public void setBeaconsTimestamp(long beaconsTimestamp) {
        this.beaconsTimestamp = beaconsTimestamp;
    }

    public void setLayersTimestamp(long layersTimestamp) {
        this.layersTimestamp = layersTimestamp;
    }

    public void setPlaceListsTimestamp(long placeListsTimestamp) {
        this.placeListsTimestamp = placeListsTimestamp;
    }

    public void setPlacesTimestamp(long placesTimestamp) {
        this.placesTimestamp = placesTimestamp;
    }

    /**
     * Changes universeId alone; uniqId keeps the value the constructor built.
     */
    public void setUniverseId(String universeId) {
        this.universeId = universeId;
    }

    /**
     * Changes venueId alone; uniqId is not recomputed.
     */
    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    public void setVisiblePlacesTimestamp(long visiblePlacesTimestamp) {
        this.visiblePlacesTimestamp = visiblePlacesTimestamp;
    }

    @Override
    public String toString() {
        return "LoadedState{" +
                "venueId='" + venueId + '\'' +
                ", universeId='" + universeId + '\'' +
                ", visiblePlacesTimestamp=" + visiblePlacesTimestamp +
                ", placesTimestamp=" + placesTimestamp +
                ", placeListsTimestamp=" + placeListsTimestamp +
                ", layersTimestamp=" + layersTimestamp +
                ", beaconsTimestamp=" + beaconsTimestamp +
                '}';
    }
}
