/*
 * Immutable holder of one icon and three flags, filled either by the public constructor or by
 * Builder; there are no setters, so the values are fixed once the object is built.
 */
package io.pellatro.mapwizeformapbox;

import com.mapbox.mapboxsdk.annotations.Icon;

public class DirectionOptions {

    /**
     * These initializers are always overwritten by the constructor, which assigns all four fields;
     * the defaults that apply in practice come from Builder.
     */
    private Icon endMarkerIcon = null;
    private boolean displayEndMarker = true;
    private boolean centerOnStart = true;
    private boolean setToStartingFloor = true;

    public DirectionOptions(Icon endMarkerIcon, boolean displayEndMarker, boolean centerOnStart, boolean setToStartingFloor) {
        this.endMarkerIcon = endMarkerIcon;
        this.displayEndMarker = displayEndMarker;
        this.centerOnStart = centerOnStart;
        this.setToStartingFloor = setToStartingFloor;
    }


    /**
     * Starts with no icon and all three flags true. build can be called repeatedly, and each call
     * makes a new DirectionOptions from the values set so far.
     */
    public static class Builder {
        private Icon endMarkerIcon = null;
        private boolean displayEndMarker = true;
        private boolean centerOnStart = true;
        private boolean setToStartingFloor = true;

        public DirectionOptions build() {
            return new DirectionOptions(endMarkerIcon, displayEndMarker, centerOnStart, setToStartingFloor);
        }

        public Builder centerOnStart(boolean center) {
            centerOnStart = center;
            return this;
        }

        public Builder displayEndMarker(boolean display) {
            displayEndMarker = display;
            return this;
        }

        public Builder endMarkerIcon(Icon icon) {
            endMarkerIcon = icon;
            return this;
        }

        public Builder setToStartingFloor(boolean value) {
            setToStartingFloor = value;
            return this;
        }
    }

    public Icon getEndMarkerIcon() {
        return endMarkerIcon;
    }

    public boolean isCenterOnStart() {
        return centerOnStart;
    }

    public boolean isDisplayEndMarker() {
        return displayEndMarker;
    }

    public boolean isSetToStartingFloor() {
        return setToStartingFloor;
    }

}
