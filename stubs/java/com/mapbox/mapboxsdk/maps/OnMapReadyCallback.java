// Stand-in for the Mapbox Maps SDK interface of this name: receives the view's map.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
