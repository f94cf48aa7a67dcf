/*
 * A Parcelable pair of an id and a name, with equality and hashing based on the id alone. It can
 * be written to a Parcel and rebuilt through CREATOR.
 */
package io.pellatro.mapwizeformapbox.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A view of a venue's content. Universes parsed from id arrays have an empty name.
 */
public class Universe implements Parcelable {

    private String id;
    private String name;

    public Universe(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads id and then name, the same order writeToParcel uses. Both orders must change together.
     */
    protected Universe(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    public static final Creator<Universe> CREATOR = new Creator<Universe>() {
        @Override
        public Universe createFromParcel(Parcel in) {
            return new Universe(in);
        }

        @Override
        public Universe[] newArray(int size) {
            return new Universe[size];
        }
    };

    public String getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
    }

    @Override
    public String toString() {
        return "Universe{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    /**
     * Equality and hashCode depend only on the id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares classes exactly, so a subclass instance never equals a Universe.
        if (o == null || getClass() != o.getClass()) return false;

        Universe universe = (Universe) o;

        // The name is ignored, so ("u1", "Main") equals ("u1", "").
        return id.equals(universe.id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }
}
