/*
 * Models a named list of places, referenced by id, with translations and publish and search flags,
 * and passes it between Android components as a Parcel. The place ids are kept as one string
 * joined with ",,,," and are split again by getPlaceIds. Unlike Place, getTranslations returns the
 * internal list itself and getUniverses returns null, so callers must not modify the first and
 * must handle null from the second. The Parcel constructor and writeToParcel must keep the same
 * field order.
 */
package io.pellatro.mapwizeformapbox.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaceList implements Parcelable, DirectionPoint, PellatroObject {

    private String placeListId;
    private String name;
    private String alias;
    private List<Translation> translations;
    /**
     * Place ids joined with ",,,,"; e.g. ["a1", "b2"] is stored as "a1,,,,b2".
     */
    private String placeIdsJoined;
    private String icon;
    private boolean published;
    private boolean searchable;
    private String venueId;

    public PlaceList(String placeListId, String name, String alias, List<Translation> translations, List<String> placeIds, String icon, boolean published, boolean searchable, String venueId) {
        this.placeListId = placeListId;
        this.name = name;
        this.alias = alias;
        this.translations = translations;
        // placeIds must be non-null. An id containing ",,,," would split into two ids on read.
        this.placeIdsJoined = TextUtils.join(",,,,", placeIds);
        this.icon = icon;
        this.published = published;
        this.searchable = searchable;
        this.venueId = venueId;
    }

    public PlaceList(Parcel in) {
        placeListId = in.readString();
        name = in.readString();
        alias = in.readString();
        translations = new ArrayList<>();
        // readList appends into an existing list, so the list is created first.
        in.readList(this.translations, Translation.class.getClassLoader());
        placeIdsJoined = in.readString();
        icon = in.readString();
        published = in.readByte() != 0;
        searchable = in.readByte() != 0;
        venueId = in.readString();
    }

    public static final Creator<PlaceList> CREATOR = new Creator<PlaceList>() {
        @Override
        public PlaceList createFromParcel(Parcel in) {
            return new PlaceList(in);
        }

        @Override
        public PlaceList[] newArray(int size) {
            return new PlaceList[size];
        }
    };

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public String getId() {
        return placeListId;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<String> getPlaceIds() {
        // Returns a fixed-size list. An empty id list was joined to "", which splits into one
        // empty id.
        return Arrays.asList(placeIdsJoined.split(",,,,"));
    }

    /**
     * Looks for an exact language match and otherwise falls back to the first translation; an
     * empty list makes get(0) throw IndexOutOfBoundsException.
     */
    @Override
    public Translation getTranslation(String language) {
        for(Translation translation : translations) {
            if(translation.getLanguage().equals(language)) {
                return translation;
            }
        }
        return translations.get(0);
    }

    @Override
    public List<Translation> getTranslations() {
        return translations;
    }

    @Override
    public List<Universe> getUniverses() {
        // Place lists carry no universes, and null is returned rather than an empty list.
        return null;
    }

    public String getVenueId() {
        return venueId;
    }

    public boolean isPublished() {
        return published;
    }

    public boolean isSearchable() {
        return searchable;
    }

    @Override
    public String toString() {
        return "PlaceList{" +
                "id='" + placeListId + '\'' +
                ", name='" + name + '\'' +
                ", alias='" + alias + '\'' +
                ", translations=" + translations +
                ", placeIds='" + placeIdsJoined + '\'' +
                ", icon='" + icon + '\'' +
                ", isPublished=" + published +
                ", isSearchable=" + searchable +
                '}';
    }

    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // The wrapper gets only the list id, set through placeListId rather than placeId.
        return new DirectionPointWrapper.Builder().placeListId(placeListId).build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(placeListId);
        parcel.writeString(name);
        parcel.writeString(alias);
        parcel.writeList(translations);
        parcel.writeString(this.placeIdsJoined);
        parcel.writeString(this.icon);
        parcel.writeByte((byte) (published ? 1 : 0));
        parcel.writeByte((byte) (searchable ? 1 : 0));
        parcel.writeString(venueId);
    }
}
