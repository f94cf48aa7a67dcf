/*
 * A Mapbox LatLng extended with an optional floor that can be passed in an Android Parcel and used
 * as a direction point. writeToParcel and the Parcel constructor must agree on the order latitude,
 * longitude, floor; a null floor travels as Double.MAX_VALUE. toDirectionWrapper copies only
 * position and floor, so the wrapper has no venue or place ids.
 */
package io.pellatro.mapwizeformapbox.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class LatLngFloor extends LatLng implements Parcelable, DirectionPoint {

    private Double floor;

    public LatLngFloor() {
        super();
    }

    public LatLngFloor(double lat, double lng, Double floor) {
        super(lat, lng);
        this.floor = floor;
    }

    /**
     * Copies the position and leaves the floor unknown.
     */
    public LatLngFloor(LatLng latLng) {
        super(latLng);
        this.floor = null;
    }

    /**
     * Used by Android to rebuild instances from a Parcel and to size arrays of them.
     */
    public static final Parcelable.Creator<LatLngFloor> CREATOR
            = new Parcelable.Creator<LatLngFloor>() {
        public LatLngFloor createFromParcel(Parcel in) {
            return new LatLngFloor(in);
        }

        public LatLngFloor[] newArray(int size) {
            return new LatLngFloor[size];
        }
    };

    /**
     * Reads in the order writeToParcel wrote; a real floor equal to Double.MAX_VALUE would also
     * come back as null.
     */
    public LatLngFloor(Parcel in) {
        this.setLatitude(in.readDouble());
        this.setLongitude(in.readDouble());
        this.floor = in.readDouble();
        // Double.MAX_VALUE marks a missing floor
        if (this.floor.equals(Double.MAX_VALUE)) {
            this.floor = null;
        }
    }

    public Double getFloor() {
        return floor;
    }

    public void setFloor(Double floor) {
        this.floor = floor;
    }

    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        return new DirectionPointWrapper.Builder()
                .latitude(this.getLatitude()).longitude(this.getLongitude())
                .floor(this.getFloor()).build();
    }

    @Override
    public String toString() {
        return "LatLngFloor{" +
                "latitude=" + super.getLatitude() +
                "longitude=" + super.getLongitude() +
                "floor=" + floor +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.getLatitude());
        dest.writeDouble(this.getLongitude());
        // Parcel cannot hold a null double, so a missing floor is written as Double.MAX_VALUE.
        dest.writeDouble((this.getFloor()) != null ? this.getFloor() : Double.MAX_VALUE);
    }
}
