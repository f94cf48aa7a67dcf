/*
 * Tracks one venue: the universes loaded so far with their places, layers and floors, the active
 * universe and floor, hidden places, the language, and a per-floor cache of symbol GeoJSON.
 * addUniverse and addPlace fill the per-universe maps, and most queries read the active universe's
 * entry, so that universe's data must be added before layer or place queries run. A universe
 * change clears the whole cache, while hiding or showing a place drops only the cache of that
 * place's floor. updateActiveFloors recomputes which floors have layers in the visible region and
 * calls the listener only when that list differs.
 */
package io.pellatro.mapwizeformapbox;

import android.os.Build;

import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

import io.pellatro.mapwizeformapbox.model.ConnectorPlace;
import io.pellatro.mapwizeformapbox.model.Layer;
import io.pellatro.mapwizeformapbox.model.Place;
import io.pellatro.mapwizeformapbox.model.Universe;
import io.pellatro.mapwizeformapbox.model.Venue;
import io.pellatro.mapwizeformapbox.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class handle the state of the venue (activeUniverse, activeFloor, hidden places, language)
 */
class VenueState {

    /**
     * Called with the new list only when updateActiveFloors finds a different set or order of
     * floors.
     */
    public interface VenueStateListener {
        void onActiveFloorsChange(VenueState venueState, List<Double> activeFloors);
    }
    private Venue venue;
    private Universe activeUniverse;
    private List<Universe> loadedUniverses;
    private Double activeFloor;
    private List<Double> activeFloors;
    private String language;
    private List<Place> allPlaces;
    private List<Place> hiddenPlaces;
    private List<Place> excludedPlaces;

    /**
     * Keyed by universe id; floorsByUniverse holds each universe's layer floors in descending
     * order, as built by collectFloors.
     */
    private Map<String, List<Place>> placesByUniverse;
    private Map<String, List<Layer>> layersByUniverse;
    private Map<String, List<Double>> floorsByUniverse;
    /**
     * Replaced as a whole by each addUniverse call, not merged across universes.
     */
    private List<ConnectorPlace> connectorPlaces;
    /**
     * Keyed by floor; entries are written only by setCachedSymbolGeoJson and are dropped on a
     * universe change or when a place on that floor is hidden or shown.
     */
    private Map<Double, String> symbolGeoJsonByFloor;
    private Map<String, Place> placesById;

    private VenueStateListener listener;

    /**
     * activeFloor starts null and is chosen later, either when a universe is added or on the first
     * getActiveFloor call; language stays null until setLanguage runs.
     */
    protected VenueState(Venue venue) {
        this.venue = venue;
        this.placesByUniverse = new HashMap<>();
        this.layersByUniverse = new HashMap<>();
        this.floorsByUniverse = new HashMap<>();
        this.symbolGeoJsonByFloor = new HashMap<>();
        this.hiddenPlaces = new ArrayList<>();
        this.excludedPlaces = new ArrayList<>();
        this.connectorPlaces = new ArrayList<>();
        this.placesById = new HashMap<>();
        this.activeUniverse = venue.getDefaultUniverse();
        this.loadedUniverses = new ArrayList<>();
        this.allPlaces = new ArrayList<>();
        this.language = null;
        this.activeFloors = new ArrayList<>();
    }

    /**
     * When the universe already has a places list the new places are appended to it; otherwise the
     * passed list itself is stored, so later addPlace calls append to the caller's list.
     */
    protected void addUniverse(Universe universe, List<Place> places, List<Layer> layers, List<ConnectorPlace> connectorPlaces) {
        if (this.placesByUniverse.get(universe.getId()) == null) {
            placesByUniverse.put(universe.getId(), places);
        } else {
            placesByUniverse.get(universe.getId()).addAll(places);
        }
        this.layersByUniverse.put(universe.getId(), layers);
        // Layers and floors of the universe are replaced, not merged, on each call.
        this.floorsByUniverse.put(universe.getId(), collectFloors(layers));
        for (Place place: places) {
            placesById.put(place.getId(), place);
        }
        this.connectorPlaces = connectorPlaces;
        this.loadedUniverses.add(universe);
        this.allPlaces.addAll(places);
        // Only the first successful default lookup sets the floor; later adds keep the floor
        // already chosen, unless the active universe lacks it.
        List<Double> activeUniverseFloors = floorsByUniverse.get(activeUniverse.getId());
        // Example: with active floor 3 and active-universe floors [2, 1, 0], indexOf gives -1, so
        // the floor resets to the default, 0.
        if (activeFloor == null || (activeUniverseFloors != null && activeUniverseFloors.indexOf(activeFloor) == -1)) {
            activeFloor = findDefaultFloor();
        }
    }

    /**
     * A null or unsupported language never matches in the loop and ends up as the venue's default
     * language.
     */
    protected void setLanguage(String language) {
        for (String lang: venue.getSupportedLanguages()) {
            if (lang.equals(language)) {
                this.language = language;
                return;
            }
        }
        this.language = venue.getDefaultLanguage();
    }

    protected void setActiveUniverse(Universe universe) {
        this.activeUniverse = universe;
        // The cached symbol GeoJSON is dropped on every universe change.
        clearCachedSymbolGeoJson();
    }

    protected void setListener (VenueStateListener listener) {
        this.listener = listener;
    }

    /**
     * Checks the venue's full list of universes by id, not only the universes loaded so far.
     */
    protected boolean hasUniverse(Universe universe) {
        for (Universe _universe : this.venue.getUniverses()) {
            if (universe.getId().equals(_universe.getId())) {
                return true;
            }
        }
        return false;
    }

    protected String getLanguage() {
        return language;
    }

    protected Universe getActiveUniverse() {
        return activeUniverse;
    }

    /**
     * Expects addUniverse to have run for the active universe, whose layer list is iterated
     * directly.
     */
    protected List<Layer> getLayersWithoutFloor() {
        List<Layer> layers = layersByUniverse.get(activeUniverse.getId());
        List<Layer> buffer = new ArrayList<>();
        for (Layer layer : layers) {
            if (layer.getFloor() == null) {
                buffer.add(layer);
            }
        }
        return buffer;
    }

    /**
     * Returns the tile and GeoJSON layers of the active floor in the active universe, sorted by order on API 24 and above.
     * @return the layers to display for the active floor
     */
    protected List<Layer> getActiveLayers() {
        List<Layer> layers = layersByUniverse.get(activeUniverse.getId());
        List<Layer> buffer = new ArrayList<>();
        for (Layer layer : layers) {
            // Layers without a floor are skipped here; getLayersWithoutFloor returns those
            // instead.
            if (layer.getFloor() == null|| !layer.getFloor().equals(this.activeFloor)) {
                continue;
            }
            // A Tiles layer counts only when it has a non-empty URL template; GeoJSON layers
            // always count; layers of any other type are left out.
            if (layer.getType().equals("Tiles") && layer.getTilesUrlTemplate()!=null && layer.getTilesUrlTemplate().length() > 0) {
                buffer.add(layer);
            }
            if (layer.getType().equals("GeoJSON")) {
                buffer.add(layer);
            }
        }
        // List.sort exists only from API 24, so on older versions the layers keep the order of the
        // universe's layer list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            buffer.sort(new Comparator<Layer>() {
                int compareLayers(Layer l1, Layer l2) {
                    return l1.getOrder().compareTo(l2.getOrder());
                }
                @Override
                public int compare(Layer o1, Layer o2) {
                    return compareLayers(o1, o2);
                }
            });
        }
        return buffer;
    }

    protected void clearCachedSymbolGeoJson() {
        this.symbolGeoJsonByFloor.clear();
    }

    /**
     * Drops the cached symbol GeoJSON of the place's floor. A place with no floor is on every
     * floor, so it drops them all.
     */
    private void clearCachedSymbolGeoJson(Place place) {
        if (place.getFloor() == null) {
            this.symbolGeoJsonByFloor.clear();
        }
        this.symbolGeoJsonByFloor.remove(place.getFloor());
    }

    /**
     * Stores the GeoJSON for a floor until a universe change clears the cache or a place on that
     * floor is hidden or shown.
     */
    protected void setCachedSymbolGeoJson(Double floor, String geoJson) {
        symbolGeoJsonByFloor.put(floor, geoJson);
    }

    protected void hidePlaces(List<Place> places) {
        for (Place place: places) {
            hidePlace(place);
        }
    }

    /**
     * Drops the cached symbol GeoJSON of the hidden places' floors and clears the list of hidden
     * places
     */
    protected void clearHiddenPlaces() {
        // The cached symbol GeoJSON of the affected floors is dropped whenever visibility changes.
        for (Place place: this.hiddenPlaces) {
            clearCachedSymbolGeoJson(place);
        }
        this.hiddenPlaces.clear();
    }

    /**
     * Duplicates are not checked, so hiding a place twice lists it twice, and a single showPlace
     * call removes only one of those entries.
     */
    protected void hidePlace(Place place) {
        this.hiddenPlaces.add(place);
        clearCachedSymbolGeoJson(place);
    }

    protected void showPlaces(List<Place> places) {
        for (Place place: places) {
            showPlace(place);
        }
    }

    protected void showPlace(Place place) {
        // List.remove compares with equals and removes only the first match; showing a place that
        // was not hidden still drops its floor's cache.
        this.hiddenPlaces.remove(place);
        clearCachedSymbolGeoJson(place);
    }

    /**
     * Returns the live list, so changes made to it skip the cache clearing that hidePlace and
     * showPlace do.
     */
    public List<Place> getHiddenPlaces() {
        return hiddenPlaces;
    }

    /**
     * Places with a null floor show on every floor. Hidden (promoted) places are skipped, and so
     * are places with getVisible() false unless visibility is ignored.
     */
    protected List<Place> getVisiblePlaces(boolean ignoreVisibility) {
        List<Place> places = placesByUniverse.get(activeUniverse.getId());
        List<Place> visiblePlaces = new ArrayList<>();
        for (Place place: places) {
            if (place.getFloor() != null && !place.getFloor().equals(activeFloor)) {
                continue;
            }
            if (hiddenPlaces.indexOf(place) != -1) {
                continue;
            }
            if (!ignoreVisibility && !place.getVisible()) {
                continue;
            }
            visiblePlaces.add(place);
        }
        return visiblePlaces;
    }

    /**
     * The TreeSet drops repeated floors and sorts ascending; inserting each one at index 0
     * reverses that order, so layer floors 0, 2, 1, 2 give [2.0, 1.0, 0.0].
     */
    private List<Double> collectFloors(List<Layer> layers) {
        SortedSet<Double> floorSet = new TreeSet<Double>();
        List<Double> floors = new ArrayList<>();
        for (Layer layer: layers) {
            if (layer.getFloor() != null) {
                floorSet.add(layer.getFloor());
            }
        }
        for (Double floor: floorSet) {
            floors.add(0,floor);
        }

        return floors;
    }

    public List<Double> getActiveFloors() {
        return activeFloors;
    }

    /**
     * Stores the given list itself; updateActiveFloors later replaces it with a new list instead
     * of changing it.
     */
    protected void setActiveFloors(List<Double> activeFloors) {
        this.activeFloors = activeFloors;
    }

    /**
     * Picks the default lazily; while the active universe has no floors the result stays null and
     * the lookup runs again on the next call.
     */
    protected Double getActiveFloor() {
        if (activeFloor == null) {
            activeFloor = findDefaultFloor();
        }
        return activeFloor;
    }

    /**
     * A floor that is not in the active universe's list is ignored. Before that universe's data is
     * loaded, the floor is kept and checked when the data is added.
     */
    protected void setActiveFloor(Double floor) {
        // Example: with floors [1, 0], setActiveFloor(2.0) is ignored, while setActiveFloor(1.0)
        // takes effect.
        List<Double> floors = floorsByUniverse.get(activeUniverse.getId());
        if (floors == null || floors.indexOf(floor) != -1) {
            activeFloor = floor;
        }
    }

    protected List<Place> getAllPlaces() {
        return allPlaces;
    }

    protected Venue getVenue() {
        return venue;
    }

    /**
     * Returns the lowest floor at or above 0, or the lowest floor when every floor is negative.
     * The list is descending, so the walk starts at the last entry and moves upward. For [2, 1, 0,
     * -1] it starts at -1, reads index 2 and returns 0; for [-1, -2] it starts at -2, reads -1,
     * then with offset 3 past size 2 returns -2.
     */
    protected Double findDefaultFloor() {
        List<Double> floors = floorsByUniverse.get(activeUniverse.getId());
        if (floors == null || floors.size() <= 0) {
            return null;
        }
        Double curFloor = floors.get(floors.size() - 1);
        int offset = 2;
        while (curFloor < 0) {
            if (offset > floors.size()) {
                return floors.get(floors.size() - 1);
            }
            curFloor = floors.get(floors.size() - offset);
            offset++;
        }
        return curFloor;
    }

    protected String getCachedSymbolGeoJson(Double floor) {
        return symbolGeoJsonByFloor.get(floor);
    }

    protected List<Universe> getLoadedUniverses() {
        return loadedUniverses;
    }

    protected List<ConnectorPlace> getConnectorPlaces() {
        return connectorPlaces;
    }

    protected Map<String, Place> getPlacesById() {
        return placesById;
    }

    /**
     * Every connector place needs a floor, because getFloor() is called on each one; only the
     * places on the active floor are kept.
     */
    protected List<ConnectorPlace> getActiveConnectorPlaces() {
        List<ConnectorPlace> buffer = new ArrayList<>();
        for (ConnectorPlace place: this.connectorPlaces) {
            if (place.getFloor().equals(this.activeFloor)) {
                buffer.add(place);
            }
        }
        return buffer;
    }

    @Override
    public String toString() {
        return "VenueState{" +
                ", loadedUniverses=" + loadedUniverses +
                ", activeFloor=" + activeFloor +
                ", activeUniverse=" + activeUniverse +
                '}';
    }

    /**
     * Builds the viewport corners in the order nearLeft, farLeft, farRight, nearRight as
     * [longitude, latitude] pairs, and the polygon's outer ring in the same pair order; inner
     * rings are not passed to Utils.intersectExist.
     */
    private boolean intersects(VisibleRegion visibleRegion, Polygon polygon) {
        double[][] viewportCorners = new double[][]{
                {visibleRegion.nearLeft.getLongitude(), visibleRegion.nearLeft.getLatitude()},
                {visibleRegion.farLeft.getLongitude(), visibleRegion.farLeft.getLatitude()},
                {visibleRegion.farRight.getLongitude(), visibleRegion.farRight.getLatitude()},
                {visibleRegion.nearRight.getLongitude(), visibleRegion.nearRight.getLatitude()}
        };
        double[][] outerRing = new double[polygon.coordinates().get(0).size()][2];
        int i =0;
        for (Point point: polygon.coordinates().get(0)) {
            outerRing[i][0] = point.longitude();
            outerRing[i][1] = point.latitude();
            i++;
        }

        return Utils.intersectExist(outerRing, viewportCorners);
    }

    /**
     * A floor counts as active when any of its layers in the active universe has geometry that
     * intersects the visible region; the TreeSet drops repeats coming from several layers on one
     * floor. The result is descending, like the other floor lists. When the active universe has no
     * floors loaded, nothing changes and the listener is not called.
     */
    protected void updateActiveFloors(VisibleRegion visibleRegion) {
        List<Double> floors = floorsByUniverse.get(activeUniverse.getId());
        SortedSet<Double> buffer = new TreeSet<Double>();
        if (floors!=null) {
            for (Double floor : floors) {
                for (Layer layer : layersByUniverse.get(activeUniverse.getId())) {
                    if (layer.getFloor()!=null && layer.getFloor().equals(floor) && intersects(visibleRegion, layer.getGeometry())) {
                        buffer.add(floor);
                    }
                }
            }
            List<Double> newActiveFloors = new ArrayList<>();
            for (Double floor: buffer) {
                newActiveFloors.add(0,floor);
            }
            // A size change always counts as a change; same size compares element by element
            boolean changed = true;
            if (activeFloors.size() == newActiveFloors.size()) {
                boolean differs = false;
                for (int i = 0; i < activeFloors.size(); i++) {
                    if (!activeFloors.get(i).equals(newActiveFloors.get(i)))
                        differs = true;
                }
                changed = differs;
            }
            if (changed) {
                // A new list object replaces the old one, so a list obtained earlier from
                // getActiveFloors keeps the previous floors.
                this.activeFloors = newActiveFloors;
                if (listener != null) {
                    listener.onActiveFloorsChange(this, activeFloors);
                }
            }
        }
    }

    /**
     * Files the place under each of its universes, creating a list for a universe that has none
     * yet; floors, layers, the active floor and the symbol cache are left unchanged.
     */
    protected void addPlace(Place place) {
        this.allPlaces.add(place);
        this.placesById.put(place.getId(), place);
        for (Universe universe : place.getUniverses()) {
            List<Place> currentUniversePlaces = placesByUniverse.get(universe.getId());
            if (currentUniversePlaces == null) {
                currentUniversePlaces = new ArrayList<>();
                placesByUniverse.put(universe.getId(), currentUniversePlaces);
            }
            currentUniversePlaces.add(place);
        }
    }

}
