/*
 * A LatLngFloor that also records the venue id, sent through a Parcel as the three parent doubles
 * followed by the venue string. Its own CREATOR makes Parcel reads build this subclass, and its
 * toDirectionWrapper adds the venue id.
 */
package io.pellatro.mapwizeformapbox.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LatLngFloorInVenue extends LatLngFloor {

    public static final Parcelable.Creator<LatLngFloorInVenue> CREATOR = new Parcelable.Creator<LatLngFloorInVenue>() {
        @Override
        public LatLngFloorInVenue createFromParcel(Parcel source) {
            return new LatLngFloorInVenue(source);
        }

        @Override
        public LatLngFloorInVenue[] newArray(int size) {
            return new LatLngFloorInVenue[size];
        }
    };

    String venueId;

    /**
     * lat and lon are unboxed for the parent constructor, so passing null for either throws
     * NullPointerException.
     */
    public LatLngFloorInVenue(Double lat, Double lon, Double floor, String venueId) {
        super(lat, lon, floor);
        this.venueId = venueId;
    }

    /**
     * Must read the exact order of writeToParcel below: latitude, longitude, floor, then venue id.
     */
    public LatLngFloorInVenue(Parcel source) {
        this.setLatitude(source.readDouble());
        this.setLongitude(source.readDouble());
        this.setFloor(source.readDouble());
        // Turns the Double.MAX_VALUE marker back into a missing floor.
        if (this.getFloor().equals(Double.MAX_VALUE)) {
            this.setFloor(null);
        }
        this.setVenueId(source.readString());
    }

    public String getVenueId() {
        return venueId;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        return new DirectionPointWrapper.Builder()
                .latitude(this.getLatitude()).longitude(this.getLongitude())
                .floor(this.getFloor()).venueId(getVenueId()).build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.getLatitude());
        dest.writeDouble(this.getLongitude());
        dest.writeDouble((this.getFloor()) != null ? this.getFloor() : Double.MAX_VALUE);
        // Written last so the parent field layout is unchanged, with the venue string appended
        // after it.
        dest.writeString(this.getVenueId());
    }
}
