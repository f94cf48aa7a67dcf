// Stand-in for the Mapbox Maps SDK class of this name: builds position updates (a null target
// becomes the map's current target, -1 fields stay -1 for the map to keep) and bounds updates
// (the camera that fits the bounds in the view).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new PositionUpdate(cameraPosition);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return new PositionUpdate(new CameraPosition(latLng, zoom, -1, -1));
    }

    public static CameraUpdate bearingTo(double bearing) {
        return new PositionUpdate(new CameraPosition.Builder().bearing(bearing).build());
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
                return mapboxMap.getCameraForLatLngBounds(bounds, new int[]{padding, padding, padding, padding});
            }
        };
    }

    private static final class PositionUpdate implements CameraUpdate {

        private final CameraPosition position;

        PositionUpdate(CameraPosition position) {
            this.position = position;
        }

        @Override
        public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
            if (position.target != null) {
                return position;
            }
            return new CameraPosition(mapboxMap.getCameraPosition().target, position.zoom, position.tilt, position.bearing);
        }
    }
}
