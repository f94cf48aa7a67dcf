/*
 * Models one map place: its ids, names, display style values, visibility flags, bounding box,
 * geometry and translations, and moves it between Android components as a Parcel. Tags, marker,
 * entrance and geometry are kept as strings. They are decoded on every call to getTags, getMarker,
 * getEntrance and getGeometry, so each call returns a fresh object and toString pays the same
 * decoding cost. An optional customStyle overrides single style values: getCurrentStyle and the
 * fill and stroke color getters prefer its non-null values, while getStyle returns only the
 * place's own values. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them.
 */
package io.pellatro.mapwizeformapbox.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.pellatro.mapwizeformapbox.api.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Parcelable, DirectionPoint, PellatroObject {
    @Override
    public String toString() {
        // Builds the text through the decoding getters, so each call splits the tag, marker and
        // entrance strings and parses the geometry. It needs tagsJoined, translations and
        // universes to be non-null.
        return "Place{" +
                "id='" + placeId + '\'' +
                ", venueId='" + venueId + '\'' +
                ", name='" + name + '\'' +
                ", alias='" + alias + '\'' +
                ", icon='" + icon + '\'' +
                ", strokeWidth='" + strokeWidth + '\'' +
                ", fillColor='" + fillColor + '\'' +
                ", strokeColor='" + strokeColor + '\'' +
                ", fillOpacity='" + fillOpacity + '\'' +
                ", strokeOpacity='" + strokeOpacity + '\'' +
                ", order=" + order +
                ", floor=" + floor +
                ", placeTypeId='" + placeTypeId + '\'' +
                ", isPublished=" + published +
                ", isSearchable=" + searchable +
                ", isVisible=" + visible +
                ", isClickable=" + clickable +
                ", tags='" + getTags() + '\'' +
                ", marker='" + getMarker() + '\'' +
                ", entrance='" + getEntrance() + '\'' +
                ", geometry='" + getGeometry() + '\'' +
                ", translations=" + getTranslations() +
                ", universes=" + getUniverses() +
                '}';
    }

    /**
     * Android uses this to rebuild a Place from a Parcel through the Parcel constructor, and to
     * allocate typed arrays.
     */
    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    private String placeId;
    private String venueId;
    private String name;
    private String alias;
    private String icon;
    /**
     * Tags joined with ",,,," as the separator; getTags splits them back.
     */
    private String tagsJoined;
    /**
     * Null when no marker was given, and getMarker then returns null; entranceCoords works the
     * same way for getEntrance.
     */
    private String markerCoords;
    private String entranceCoords;
    /**
     * Raw geometry text, handed to Parser.parseGeometry on every getGeometry call.
     */
    private String geometryAsString;
    private List<Translation> translations;
    private List<Universe> universes;
    /**
     * Per-place overrides, where null means none. The main constructor leaves it null, so it is
     * set only by setCustomStyle or read back from a parcel.
     */
    private Style customStyle;

    private Integer strokeWidth;
    private String fillColor;
    private String strokeColor;
    private Double fillOpacity;
    private Double strokeOpacity;
    private Integer order;
    private Double floor;
    private String placeTypeId;
    private Boolean published;
    private Boolean searchable;
    private Boolean visible;
    private Boolean clickable;
    /**
     * Bounding box read by getCenter; getBounds ignores these four values and works from the
     * geometry instead.
     */
    private Double latitudeMin;
    private Double latitudeMax;
    private Double longitudeMin;
    private Double longitudeMax;
    private Boolean markerDisplay;
    /**
     * Free-form JSON, carried through a parcel as its string form.
     */
    private JSONObject data;

    /**
     * Stores values as given except tags, marker and entrance, which are encoded to strings. Tags
     * must be a non-null list for TextUtils.join, and a null marker or entrance leaves its string
     * null.
     */
    public Place(String placeId, String venueId, String name, String alias, String icon, String fillColor, String strokeColor, Double fillOpacity, Double strokeOpacity, Integer strokeWidth, Integer order, Double floor, String placeTypeId, Boolean published, Boolean searchable, Boolean visible, Boolean clickable, List<String> tags, LatLngFloor marker, LatLngFloor entrance, String geometryAsString, List<Universe> universes, List<Translation> translations, Double latitudeMin, Double latitudeMax, Double longitudeMin, Double longitudeMax, Boolean markerDisplay, JSONObject data) {
        this.placeId = placeId;
        this.venueId = venueId;
        this.name = name;
        this.alias = alias;
        this.icon = icon;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.fillOpacity = fillOpacity;
        this.strokeOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
        this.order = order;
        this.floor = floor;
        this.placeTypeId = placeTypeId;
        this.published = published;
        this.searchable = searchable;
        this.visible = visible;
        this.clickable = clickable;
        // Example: tags ["shop", "food"] become "shop,,,,food". A tag that itself contains ",,,,"
        // would come back as two tags.
        this.tagsJoined = TextUtils.join(",,,,", tags);
        // Marker and entrance are kept as "lat,,,,lng,,,,floor" strings
        if(marker != null) {
            // A null floor is concatenated as the text "null", which getMarker recognizes and
            // turns back into null; e.g. (48.85, 2.35, null) becomes "48.85,,,,2.35,,,,null".
            this.markerCoords = marker.getLatitude() + ",,,," + marker.getLongitude() + ",,,," + marker.getFloor();
        }
        if(entrance != null) {
            this.entranceCoords = entrance.getLatitude() + ",,,," + entrance.getLongitude() + ",,,," + entrance.getFloor();
        }
        this.geometryAsString = geometryAsString;
        this.universes = universes;
        this.translations = translations;
        this.latitudeMin = latitudeMin;
        this.latitudeMax = latitudeMax;
        this.longitudeMin = longitudeMin;
        this.longitudeMax = longitudeMax;
        this.markerDisplay = markerDisplay;
        this.data = data;
    }

    /**
     * Reads fields in writeToParcel's order, and a change to either order must be mirrored in the
     * other. The four flags and markerDisplay always come back non-null because they are rebuilt
     * from bytes.
     */
    public Place(Parcel in) {
        placeId = in.readString();
        venueId = in.readString();
        name = in.readString();
        alias = in.readString();
        icon = in.readString();
        markerCoords = in.readString();
        fillColor = in.readString();
        strokeColor = in.readString();
        placeTypeId = in.readString();
        tagsJoined = in.readString();
        entranceCoords = in.readString();
        geometryAsString = in.readString();
        fillOpacity = in.readDouble();
        latitudeMin = in.readDouble();
        latitudeMax = in.readDouble();
        longitudeMin = in.readDouble();
        longitudeMax = in.readDouble();
        strokeOpacity = in.readDouble();
        strokeWidth = in.readInt();
        order = in.readInt();
        floor = in.readDouble();
        published = in.readByte() != 0;
        searchable = in.readByte() != 0;
        visible = in.readByte() != 0;
        clickable = in.readByte() != 0;
        // readList appends into an existing list, so both lists are allocated first.
        translations = new ArrayList<>();
        in.readList(translations, Translation.class.getClassLoader());
        universes = new ArrayList<>();
        in.readList(universes, Universe.class.getClassLoader());
        // writeParcelable writes a null marker for a missing customStyle, which readParcelable
        // returns as null.
        customStyle = in.readParcelable(Style.class.getClassLoader());
        markerDisplay = in.readByte() != 0;
        try {
            // A null string here means data was null when it was written.
            String dataString = in.readString();
            data = dataString == null ? null : new JSONObject(dataString);
        } catch (JSONException e) {
            // A string written from a JSONObject always parses again.
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strings and customStyle may be null. Every boxed number and flag is unboxed by writeDouble,
     * writeInt or the ternary, so each must be non-null before a Place is parceled.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(placeId);
        parcel.writeString(venueId);
        parcel.writeString(name);
        parcel.writeString(alias);
        parcel.writeString(icon);
        parcel.writeString(markerCoords);
        parcel.writeString(fillColor);
        parcel.writeString(strokeColor);
        parcel.writeString(placeTypeId);
        parcel.writeString(tagsJoined);
        parcel.writeString(entranceCoords);
        parcel.writeString(geometryAsString);
        parcel.writeDouble(fillOpacity);
        parcel.writeDouble(latitudeMin);
        parcel.writeDouble(latitudeMax);
        parcel.writeDouble(longitudeMin);
        parcel.writeDouble(longitudeMax);
        parcel.writeDouble(strokeOpacity);
        parcel.writeInt(strokeWidth);
        parcel.writeInt(order);
        parcel.writeDouble(floor);
        parcel.writeByte((byte) (published ? 1 : 0));
        parcel.writeByte((byte) (searchable ? 1 : 0));
        parcel.writeByte((byte) (visible ? 1 : 0));
        parcel.writeByte((byte) (clickable? 1 : 0));
        parcel.writeList(translations);
        parcel.writeList(universes);
        parcel.writeParcelable(customStyle, i);
        parcel.writeByte((byte) (markerDisplay? 1 : 0));
        parcel.writeString(data == null ? null : data.toString());
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public LatLngBounds getBounds() {
        LatLngBounds.Builder builder;
        LatLngBounds bounds = null;
        // A spread of 0.0001 degrees of latitude, roughly 11 metres.
        double extend = 0.0001;
        // A point gets a box that has extent only in latitude: for (10, 20) the result spans
        // latitude 9.9999 to 10.0001 at longitude 20. getGeometry re-parses the string on each of
        // these calls.
        if(getGeometry() instanceof Point) {
            Point point = (Point) getGeometry();
            bounds = new LatLngBounds.Builder()
                    .include(new LatLng(point.latitude() - extend, point.longitude()))
                    .include(new LatLng(point.latitude() + extend, point.longitude()))
                    .build();
        } else if(getGeometry() instanceof Polygon) {
            Polygon polygon = (Polygon) getGeometry();
            builder = new LatLngBounds.Builder();
            // Every ring of the polygon is included, inner ones too, so the box covers all of its
            // vertices.
            for(List<Point> points : polygon.coordinates()) {
                for(Point point : points) {
                    builder.include(new LatLng(point.latitude(),point.longitude()));
                }
            }
            bounds = builder.build();
        }


        // Null for any other geometry type, or when the geometry text fails to parse.
        return bounds;
    }

    /**
     * Midpoint of the stored bounding box, not of the geometry: latitudeMin 10 and latitudeMax 12
     * give 11. All four bounds must be non-null, since they are unboxed.
     */
    public LatLngFloor getCenter() {
        double centerLat = (latitudeMax + latitudeMin) / 2;
        double centerLon = (longitudeMax + longitudeMin) / 2;
        return new LatLngFloor(centerLat, centerLon, getFloor());
    }

    public Boolean getClickable() {
        return clickable;
    }

    /**
     * Merges field by field: a non-null customStyle value wins, and otherwise the place's own
     * value is used, so with no customStyle the result matches getStyle. Example: a customStyle
     * with only fillColor set yields that color, with every other value taken from the place.
     */
    public Style getCurrentStyle() {
        String markerUrl = (customStyle != null)? ((customStyle.getMarkerUrl() != null) ? customStyle.getMarkerUrl() : this.icon) : this.icon;
        String strokeColor = (customStyle != null)? ((customStyle.getStrokeColor() != null) ? customStyle.getStrokeColor() : this.strokeColor) : this.strokeColor;
        Double strokeOpacity = (customStyle != null)? ((customStyle.getStrokeOpacity() != null) ? customStyle.getStrokeOpacity() : this.strokeOpacity) : this.strokeOpacity;
        Integer strokeWidth = (customStyle != null)? ((customStyle.getStrokeWidth() != null) ? customStyle.getStrokeWidth() : this.strokeWidth) : this.strokeWidth;
        String fillColor = (customStyle != null)? ((customStyle.getFillColor() != null) ? customStyle.getFillColor() : this.fillColor) : this.fillColor;
        Double fillOpacity = (customStyle != null)? ((customStyle.getFillOpacity() != null) ? customStyle.getFillOpacity() : this.fillOpacity) : this.fillOpacity;
        Boolean markerDisplay = (customStyle != null)? ((customStyle.getMarkerDisplay() != null) ? customStyle.getMarkerDisplay() : this.markerDisplay) : this.markerDisplay;
        // The place has no shapeDisplay of its own, so true is used whenever customStyle does not
        // set one.
        Boolean shapeDisplay = (customStyle != null)? ((customStyle.getShapeDisplay() != null) ? customStyle.getShapeDisplay() : true) : true;

        return new Style(markerUrl, strokeColor, strokeOpacity, strokeWidth, fillColor, fillOpacity, markerDisplay, shapeDisplay);
    }

    public Style getCustomStyle() {
        return customStyle;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Splits "lat,,,,lng,,,,floor" into three parts, and a floor part of "null" maps back to a
     * null floor. Returns null when no entrance was stored.
     */
    public LatLngFloor getEntrance() {

        LatLngFloor entrance = null;
        Double floor = null;
        if(entranceCoords != null) {
            String[] coordsStr = entranceCoords.split(",,,,");
            if(!coordsStr[2].equals("null")) {
                floor = Double.parseDouble(coordsStr[2]);
            }
            entrance = new LatLngFloor(Double.parseDouble(coordsStr[0]), Double.parseDouble(coordsStr[1]), floor);
        }
        return entrance;
    }

    /**
     * Prefers a non-null customStyle value, as getFillOpacity and getStrokeColor also do.
     */
    public String getFillColor() {
        return (customStyle != null && customStyle.getFillColor() != null) ? customStyle.getFillColor() : this.fillColor;
    }

    public Double getFillOpacity() {
        return (customStyle != null && customStyle.getFillOpacity() != null) ? customStyle.getFillOpacity() : this.fillOpacity;
    }

    public Double getFloor() {
        return floor;
    }

    /**
     * Parses geometryAsString on every call. A JSONException leaves the result null, so callers
     * must handle null.
     */
    public Geometry getGeometry() {
        Geometry geometry = null;
        try {
            geometry = Parser.parseGeometry(geometryAsString);
        } catch (JSONException e) {

        }
        return geometry;
    }

    public String getGeometryAsString() {
        return geometryAsString;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public String getId() {
        return placeId;
    }

    public Double getLatitudeMax() {
        return latitudeMax;
    }

    public Double getLatitudeMin() {
        return latitudeMin;
    }

    public Double getLongitudeMax() {
        return longitudeMax;
    }

    public Double getLongitudeMin() {
        return longitudeMin;
    }

    public LatLngFloor getMarker() {
        LatLngFloor marker = null;
        Double floor = null;
        if(markerCoords != null) {
            String[] coordsStr = markerCoords.split(",,,,");
            if(!coordsStr[2].equals("null")) {
                floor = Double.parseDouble(coordsStr[2]);
            }
            marker = new LatLngFloor(Double.parseDouble(coordsStr[0]), Double.parseDouble(coordsStr[1]), floor);
        }
        return marker;
    }

    public Boolean getMarkerDisplay() {
        return markerDisplay;
    }

    @Override
    public String getName() {
        return name;
    }

    public Integer getOrder() {
        return order;
    }

    public String getPlaceTypeId() {
        return placeTypeId;
    }

    public Boolean getPublished() {
        return published;
    }

    public Boolean getSearchable() {
        return searchable;
    }

    public String getStrokeColor() {
        return (customStyle != null && customStyle.getStrokeColor() != null) ? customStyle.getStrokeColor() : this.strokeColor;
    }

    /**
     * Returns the place's own value without consulting customStyle, as getStrokeWidth also does;
     * getCurrentStyle gives the merged value.
     */
    public Double getStrokeOpacity() {
        return strokeOpacity;
    }

    public Integer getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Built only from the place's own values: customStyle is ignored and shapeDisplay is always
     * true.
     */
    public Style getStyle() {
        return new Style(icon, strokeColor, strokeOpacity, strokeWidth, fillColor, fillOpacity, markerDisplay, true);
    }

    /**
     * Splits the joined tags into a fixed-size list. An empty tag list was joined to "", which
     * splits into one empty tag.
     */
    public List<String> getTags() {
        return Arrays.asList(tagsJoined.split(",,,,"));
    }

    /**
     * Returns the first translation whose language equals the argument exactly, and otherwise the
     * first translation in the list.
     */
    @Override
    public Translation getTranslation(String language) {
        for(Translation translation : translations) {
            if(translation.getLanguage().equals(language)) {
                return translation;
            }
        }
        // With an empty translation list, this get throws IndexOutOfBoundsException.
        return translations.get(0);
    }

    /**
     * Returns a new list so callers cannot change this place's list; the Translation objects
     * inside are shared.
     */
    @Override
    public List<Translation> getTranslations() {
        List<Translation> translations = new ArrayList<>();
        translations.addAll(this.translations);
        return translations;
    }

    @Override
    public List<Universe> getUniverses() {
        List<Universe> universes = new ArrayList<>();
        universes.addAll(this.universes);
        return universes;
    }

    public String getVenueId() {
        return venueId;
    }

    public Boolean getVisible() {
        return visible;
    }

    /**
     * The Style is stored by reference, so later changes through its setters show up in
     * getCurrentStyle and in the override getters.
     */
    public void setCustomStyle(Style customStyle) {
        this.customStyle = customStyle;
    }

    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // Only the placeId is passed to the wrapper builder.
        return new DirectionPointWrapper.Builder().placeId(this.placeId).build();
    }

    /**
     * Equality and hashCode use placeId alone, so two instances with different styles or
     * translations are equal when their ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Place place = (Place) o;

        return placeId.equals(place.placeId);
    }

    @Override
    public int hashCode() {
        return placeId != null ? placeId.hashCode() : 0;
    }
}
