/*
 * Immutable description of one direction point: a position with floor, and optionally venue, place
 * and place-list ids. Values are either passed straight to the constructor or collected through
 * the nested Builder, whose build call hands them over in one step. Fields never change after
 * construction.
 */
package io.pellatro.mapwizeformapbox.model;

public class DirectionPointWrapper {

    /**
     * Mutable collector whose setters each return the builder itself, so calls can be chained; any
     * value never set stays null in the built wrapper.
     */
    public static class Builder {
        private Double latitude;
        private Double longitude;
        private Double floor;
        private String venueId;
        private String placeId;
        private String placeListId;

        public Builder() {
        }

        /**
         * Each call makes a new wrapper from the current values, so one builder can produce
         * several wrappers, and setting a value twice keeps only the last.
         */
        public DirectionPointWrapper build() {
            return new DirectionPointWrapper(latitude, longitude, floor, venueId, placeId, placeListId);
        }

        public Builder floor(Double floor) {
            this.floor = floor;
            return this;
        }

        public Builder latitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder placeId(String placeId) {
            this.placeId = placeId;
            return this;
        }

        public Builder placeListId(String placeListId) {
            this.placeListId = placeListId;
            return this;
        }

        public Builder venueId(String venueId) {
            this.venueId = venueId;
            return this;
        }
    }

    /**
     * Boxed Double fields let a missing coordinate or floor be null rather than zero.
     */
    private final Double latitude;
    private final Double longitude;
    private final Double floor;
    private final String venueId;
    private final String placeId;
    private final String placeListId;

    /**
     * Arguments are stored unchecked, so any of them may be null.
     */
    public DirectionPointWrapper(Double latitude, Double longitude, Double floor,
                                 String venueId, String placeId, String placeListId) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.floor = floor;
        this.venueId = venueId;
        this.placeId = placeId;
        this.placeListId = placeListId;
    }

    public Double getFloor() {
        return floor;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPlaceListId() {
        return placeListId;
    }

    public String getVenueId() {
        return venueId;
    }

    @Override
    public String toString() {
        return "DirectionPointWrapper{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", floor=" + floor +
                ", venueId='" + venueId + '\'' +
                ", placeId='" + placeId + '\'' +
                ", placeListId='" + placeListId + '\'' +
                '}';
    }
}
