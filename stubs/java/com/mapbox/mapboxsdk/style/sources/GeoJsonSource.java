// Stand-in for the Mapbox Maps SDK class of this name: holds the features parsed (with the real
// geojson library) from the last GeoJSON it was given; the map hit-tests them. Null or invalid
// text leaves it empty and is logged, not thrown.
package com.mapbox.mapboxsdk.style.sources;

import android.util.Log;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {

    private volatile List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        setGeoJson(geoJson);
    }

    public void setGeoJson(String json) {
        FeatureCollection collection = null;
        try {
            collection = json == null ? null : FeatureCollection.fromJson(json);
        } catch (RuntimeException e) {
            Log.e("GeoJsonSource", "Invalid GeoJSON for source " + getId(), e);
        }
        setGeoJson(collection);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        features = featureCollection == null || featureCollection.features() == null
                ? Collections.<Feature>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(featureCollection.features()));
    }

    // All features, in source order. Filters are not evaluated here, so none may be given.
    public List<Feature> querySourceFeatures(Expression filter) {
        if (filter != null) {
            throw new UnsupportedOperationException("filters are not evaluated by this stand-in");
        }
        return new ArrayList<>(features);
    }
}
