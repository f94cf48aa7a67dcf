// Stand-in for the Mapbox Maps SDK class of this name: type only (the project adds no polyline
// annotations, so none is ever created here).
package com.mapbox.mapboxsdk.annotations;

public final class Polyline {
}
