// Stand-in for the Mapbox Maps SDK class of this name: the MapView's compass child (id
// R.id.compassView); it has no image, and its click listener is all the project uses.
package com.mapbox.mapboxsdk.maps.widgets;

import android.content.Context;
import android.widget.ImageView;

public final class CompassView extends ImageView {

    public CompassView(Context context) {
        super(context);
    }
}
