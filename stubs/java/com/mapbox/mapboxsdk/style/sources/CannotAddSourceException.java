// Stand-in for the Mapbox Maps SDK class of this name: thrown for a duplicate source id.
package com.mapbox.mapboxsdk.style.sources;

public class CannotAddSourceException extends RuntimeException {

    public CannotAddSourceException(String message) {
        super(message);
    }
}
