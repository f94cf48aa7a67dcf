// Stand-in for the Mapbox Maps SDK class of this name: stores the UI flags and compass margins
// (there are no map widgets to apply them to here).
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {

    private volatile boolean attributionEnabled = true;
    private volatile boolean logoEnabled = true;
    private final int[] compassMargins = new int[4];

    public void setAttributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
    }

    public void setLogoEnabled(boolean enabled) {
        logoEnabled = enabled;
    }

    public synchronized void setCompassMargins(int left, int top, int right, int bottom) {
        compassMargins[0] = left;
        compassMargins[1] = top;
        compassMargins[2] = right;
        compassMargins[3] = bottom;
    }
}
