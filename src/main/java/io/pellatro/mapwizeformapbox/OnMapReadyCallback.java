/*
 * Single-method callback that hands over a PellatroPlugin through onMapReady.
 */
package io.pellatro.mapwizeformapbox;

public interface OnMapReadyCallback {
    void onMapReady(PellatroPlugin pellatro);
}
