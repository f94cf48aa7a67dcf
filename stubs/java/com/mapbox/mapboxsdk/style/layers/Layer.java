// Stand-in for the Mapbox Maps SDK class of this name: a style layer's id, source id and
// properties (kept by name; nothing draws them).
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final String sourceId;
    private final Map<String, Object> properties = new HashMap<>();

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public synchronized void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property.value);
        }
    }

    // Property values by name ("icon-image", ...), for tests to read back (the stand-in's own).
    public synchronized Map<String, Object> getProperties() {
        return new HashMap<>(properties);
    }
}
