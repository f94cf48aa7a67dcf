// Stand-in for the Mapbox Maps SDK class of this name: thrown for a duplicate layer id or a
// missing "above" layer.
package com.mapbox.mapboxsdk.style.layers;

public class CannotAddLayerException extends RuntimeException {

    public CannotAddLayerException(String message) {
        super(message);
    }
}
