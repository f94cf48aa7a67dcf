/*
 * Holds a set of style values for drawing a place: marker image URL, stroke and fill colors and
 * opacities, stroke width, and whether the marker and the shape are shown. A null value means not
 * set: Place.getCurrentStyle falls back to the place's own value for each null field, so a partly
 * filled Style overrides only what it sets. Styles are built through the constructor or the
 * Builder and changed with setters. They travel through a Parcel with numbers as nullable values
 * and flags as single bytes.
 */
package io.pellatro.mapwizeformapbox.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Style implements Parcelable {
    public static final Creator<Style> CREATOR = new Creator<Style>() {
        @Override
        public Style createFromParcel(Parcel in) {
            return new Style(in);
        }

        @Override
        public Style[] newArray(int size) {
            return new Style[size];
        }
    };

    /**
     * Fields are mutable, so calling a setter on a Style held as a place's customStyle changes
     * that place's merged style.
     */
    private String markerUrl;
    private Integer strokeWidth;
    private String fillColor;
    private String strokeColor;
    private Double fillOpacity;
    private Double strokeOpacity;
    private Boolean markerDisplay;
    private Boolean shapeDisplay;

    /**
     * Parameter order differs from field order: strokeColor, strokeOpacity and strokeWidth come
     * before fillColor and fillOpacity.
     */
    public Style(String markerUrl, String strokeColor, Double strokeOpacity, Integer strokeWidth, String fillColor, Double fillOpacity, Boolean markerDisplay, Boolean shapeDisplay) {
        this.markerUrl = markerUrl;
        this.strokeColor = strokeColor;
        this.strokeOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
        this.fillColor = fillColor;
        this.fillOpacity = fillOpacity;
        this.markerDisplay = markerDisplay;
        this.shapeDisplay = shapeDisplay;
    }

    /**
     * Reads in the order writeToParcel writes: markerUrl, strokeColor, strokeOpacity, strokeWidth,
     * fillColor, fillOpacity, markerDisplay, shapeDisplay. Numbers are read back as written, null
     * included, so a style read from a parcel overrides the same fields as the one written.
     */
    public Style(Parcel in) {
        markerUrl = in.readString();
        strokeColor = in.readString();
        strokeOpacity = (Double) in.readValue(Double.class.getClassLoader());
        strokeWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        fillColor = in.readString();
        fillOpacity = (Double) in.readValue(Double.class.getClassLoader());
        // Flags are rebuilt from bytes, so they always come back non-null.
        markerDisplay = in.readByte() != 0;
        shapeDisplay = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Numeric fields are written as values, so a null one stays null. Boolean fields are unboxed
     * here, so they must be non-null before writing. The order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(markerUrl);
        parcel.writeString(strokeColor);
        parcel.writeValue(strokeOpacity);
        parcel.writeValue(strokeWidth);
        parcel.writeString(fillColor);
        parcel.writeValue(fillOpacity);
        parcel.writeByte((byte) (markerDisplay ? 1 : 0));
        parcel.writeByte((byte) (shapeDisplay ? 1 : 0));
    }

    public String getFillColor() {
        return fillColor;
    }

    public Double getFillOpacity() {
        return fillOpacity;
    }

    public Boolean getMarkerDisplay() {
        return markerDisplay;
    }

    public String getMarkerUrl() {
        return markerUrl;
    }

    public Boolean getShapeDisplay() {
        return shapeDisplay;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public Double getStrokeOpacity() {
        return strokeOpacity;
    }

    public Integer getStrokeWidth() {
        return strokeWidth;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public void setFillOpacity(Double fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    public void setMarkerDisplay(Boolean markerDisplay) {
        this.markerDisplay = markerDisplay;
    }

    public void setMarkerUrl(String markerUrl) {
        this.markerUrl = markerUrl;
    }

    public void setShapeDisplay(Boolean shapeDisplay) {
        this.shapeDisplay = shapeDisplay;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeOpacity(Double strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    public void setStrokeWidth(Integer strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * Unset colors, opacities, width and URL stay null, which leaves the place's own value in
     * effect when the result is used as a customStyle.
     */
    public static class Builder {
        private String markerUrl = null;
        private Integer strokeWidth = null;
        private String fillColor = null;
        private String strokeColor = null;
        private Double fillOpacity = null;
        private Double strokeOpacity = null;
        /**
         * Both display flags default to true, so a Builder style overrides markerDisplay and
         * shapeDisplay with true unless they are set otherwise.
         */
        private Boolean markerDisplay = true;
        private Boolean shapeDisplay = true;

        public Builder setMarkerUrl(String markerUrl) {
            this.markerUrl = markerUrl;
            return this;
        }

        public Builder setStrokeWidth(Integer strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public Builder markerDisplay(Boolean markerDisplay) {
            this.markerDisplay = markerDisplay;
            return this;
        }

        public Builder shapeDisplay(Boolean shapeDisplay) {
            this.shapeDisplay = shapeDisplay;
            return this;
        }

        public Builder setFillColor(String fillColor) {
            this.fillColor = fillColor;
            return this;
        }

        public Builder setStrokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder setFillOpacity(Double fillOpacity) {
            this.fillOpacity = fillOpacity;
            return this;
        }

        public Builder setStrokeOpacity(Double strokeOpacity) {
            this.strokeOpacity = strokeOpacity;
            return this;
        }

        /**
         * Each call returns a new Style built from the current builder values, in the
         * constructor's parameter order; later builder calls do not affect it.
         */
        public Style build() {
            return new Style(markerUrl, strokeColor, strokeOpacity, strokeWidth, fillColor, fillOpacity, markerDisplay, shapeDisplay);
        }
    }
}
