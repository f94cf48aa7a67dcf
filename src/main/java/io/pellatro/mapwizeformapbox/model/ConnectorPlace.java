/*
 * Holds one connector place, such as an elevator, stairs, ramp or escalator, with its venue,
 * floor, position, icon and type. The constructor packs the LatLng into a single string, and
 * getCoordinates unpacks it, so equals, hashCode and toString all work on that string form. When
 * the icon URL given is the literal text "null", the constructor replaces it with a built-in icon
 * chosen by type.
 */
package io.pellatro.mapwizeformapbox.model;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class ConnectorPlace {

    /**
     * Built-in fallback icons, one for each known connector type; they are not part of equals or
     * hashCode.
     */
    private final String elevatorIconUrl = "https://icons-cdn.example/placetypes/30/elevator.png";
    private final String escalatorIconUrl = "https://icons-cdn.example/placetypes/30/escalator.png";
    private final String stairsIconUrl = "https://icons-blob.example/placetypes/30/stairs.png";
    private final String rampIconUrl = "https://icons-cdn.example/placetypes/30/ramp.png";


    String id;
    String venueId;
    /**
     * Stored as "latitude,,,,longitude", for example LatLng(48.5, 2.3) becomes "48.5,,,,2.3"; it
     * stays null when no LatLng was given.
     */
    String coordinates;
    Double floor;
    String iconUrl;
    String type;

    public ConnectorPlace(String id, String venueId, LatLng coordinates, Double floor, String iconUrl, String type) {
        this.id = id;
        this.venueId = venueId;
        if (coordinates != null) {
            this.coordinates = coordinates.getLatitude() + ",,,," + coordinates.getLongitude();
        }
        this.floor = floor;
        this.iconUrl = iconUrl;
        this.type = type;

        // Only the four listed types get a fallback; any other type keeps the text "null" as its
        // icon URL.
        if (this.iconUrl.equals("null")) {
            switch (type) {
                case "ELEVATOR":
                    this.iconUrl = elevatorIconUrl;
                    break;
                case "STAIRS":
                    this.iconUrl = stairsIconUrl;
                    break;
                case "RAMP":
                    this.iconUrl = rampIconUrl;
                    break;
                case "ESCALATOR":
                    this.iconUrl = escalatorIconUrl;
                    break;
            }
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConnectorPlace that = (ConnectorPlace) o;

        // Compares all six fields null-safely, and iconUrl is compared after the fallback was
        // applied, so a place built with "null" equals one built with the matching built-in URL.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (venueId != null ? !venueId.equals(that.venueId) : that.venueId != null) return false;
        if (coordinates != null ? !coordinates.equals(that.coordinates) : that.coordinates != null) return false;
        if (floor != null ? !floor.equals(that.floor) : that.floor != null) return false;
        if (iconUrl != null ? !iconUrl.equals(that.iconUrl) : that.iconUrl != null) return false;
        return type != null ? type.equals(that.type) : that.type == null;
    }

    public LatLng getCoordinates() {
        if (coordinates != null) {
            // Splits on the four-comma separator, so "48.5,,,,2.3" gives ["48.5", "2.3"] and a new
            // LatLng(48.5, 2.3) is built on every call.
            String[] parts = coordinates.split(",,,,");
            return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        }
        return null;
    }

    public Double getFloor() {
        return floor;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getVenueId() {
        return venueId;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal places always hash alike.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (venueId != null ? venueId.hashCode() : 0);
        result = 31 * result + (coordinates != null ? coordinates.hashCode() : 0);
        result = 31 * result + (floor != null ? floor.hashCode() : 0);
        result = 31 * result + (iconUrl != null ? iconUrl.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ConnectorPlace{" +
                "id='" + id + '\'' +
                ", venueId='" + venueId + '\'' +
                ", coordinates=" + coordinates +
                ", floor=" + floor +
                ", iconUrl='" + iconUrl + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
