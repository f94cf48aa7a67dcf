/*
 * A Parcelable holder of five strings: id, title, subtitle, details and language. Only title and
 * language have getters. An instance is written field by field to a Parcel and rebuilt through
 * CREATOR.
 */
package io.pellatro.mapwizeformapbox.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The texts of an object in one language. Missing texts are empty strings.
 */
public class Translation implements Parcelable {

    private String id;
    private String title;
    private String subTitle;
    private String details;
    private String language;

    public Translation(String id, String title, String subTitle, String details, String language) {
        this.id = id;
        this.title = title;
        this.subTitle = subTitle;
        this.details = details;
        this.language = language;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other would shift values into the wrong fields.
     */
    protected Translation(Parcel in) {
        id = in.readString();
        title = in.readString();
        subTitle = in.readString();
        details = in.readString();
        language = in.readString();
    }

    /**
     * Android uses this to rebuild Translation objects and arrays from a Parcel.
     */
    public static final Creator<Translation> CREATOR = new Creator<Translation>() {
        @Override
        public Translation createFromParcel(Parcel in) {
            return new Translation(in);
        }

        @Override
        public Translation[] newArray(int size) {
            return new Translation[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(subTitle);
        parcel.writeString(details);
        parcel.writeString(language);
    }

    @Override
    public String toString() {
        // Prints only the title and language. The id, subtitle and details are left out.
        return "Translation{" +
                "title='" + title + '\'' +
                ", language='" + language + '\'' +
                '}';
    }
}
