/*
 * Tests PellatroPlugin as an app uses it: on a MapView inside a bare Robolectric activity, with
 * the test server supplying venues, places, universes and directions. The test class is itself
 * every plugin listener; each callback adds what it received to heard, a map from event kind to a
 * list, and tests wait on or compare those lists. start builds the activity, map and plugin for
 * venue-1, registers all listeners and waits for didLoad. enter then moves the camera onto the
 * venue and waits until its places and two floors are shown, so most tests call start first and
 * then enter. The helpers read the map's GeoJSON sources, markers and floor buttons, and turn
 * coordinates into touches.
 */
package io.pellatro.mapwizeformapbox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.pellatro.mapwizeformapbox.api.Api;
import io.pellatro.mapwizeformapbox.model.Direction;
import io.pellatro.mapwizeformapbox.model.LatLngFloor;
import io.pellatro.mapwizeformapbox.model.Place;
import io.pellatro.mapwizeformapbox.model.PlaceList;
import io.pellatro.mapwizeformapbox.model.Style;
import io.pellatro.mapwizeformapbox.model.Universe;
import io.pellatro.mapwizeformapbox.model.Venue;
import io.pellatro.mapwizeformapbox.navigation.NavigationInfo;
import io.pellatro.mapwizeformapbox.ui.FloorControllerView;
import io.pellatro.mapwizeformapbox.utils.Utils;
import io.pellatro.stubserver.StubServer;
import io.pellatro.testing.AppTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PellatroPlugin as a calling app runs it: on a MapView in an activity, with the
 * replacement server answering, taps dispatched as MotionEvents, positions from a provider.
 */
public class PellatroPluginTest extends AppTestCase implements PellatroPlugin.OnDidLoadListener,
        PellatroPlugin.OnVenueEnterListener, PellatroPlugin.OnVenueExitListener, PellatroPlugin.OnFloorChangeListener,
        PellatroPlugin.OnFloorsChangeListener, PellatroPlugin.OnPlaceClickListener, PellatroPlugin.OnVenueClickListener,
        PellatroPlugin.OnMapClickListener, PellatroPlugin.OnMapLongClickListener, PellatroPlugin.OnMarkerClickListener,
        PellatroPlugin.OnFollowUserModeChange {

    /**
     * Ids of the sources the plugin draws into: venue symbols, place symbols and place fills.
     */
    static final String VENUES = "venue-source", SYMBOLS = "place-symbol-source", FILLS = "place-fill-source";
    /**
     * Place ids as the server names them. The tests below show SHOP, CAFE, INFO and STORAGE on
     * floor 0, and RESTAURANT and OFFICE on floor 1.
     */
    static final String SHOP = "place-1-0-shop", CAFE = "place-1-0-cafe", INFO = "place-1-0-info";
    static final String STORAGE = "place-1-0-storage", RESTAURANT = "place-1-1-restaurant", OFFICE = "place-1-1-office";
    /**
     * The venue's floors in the order getFloors reports them, top floor first.
     */
    static final List<Double> FLOORS = Arrays.asList(1.0, 0.0);

    private Activity activity;
    private MapView mapView;
    private MapboxMap map;
    private PellatroPlugin plugin;
    private Venue venue;
    /**
     * A concurrent map holding copy-on-write lists, so recording and the polling reads inside
     * waitFor do not interfere; heard returns an empty list for a kind never recorded.
     */
    private final Map<String, List<Object>> heard = new ConcurrentHashMap<>();

    /** A position source written by the caller: it only tells where it was started. */
    static class Provider extends IndoorLocationProvider {
        /**
         * Only a flag: the plugin's calls to start and stop are checked through isStarted.
         */
        boolean started;

        @Override
        public void start() {
            started = true;
        }

        @Override
        public void stop() {
            started = false;
        }

        @Override
        public boolean isStarted() {
            return started;
        }

        void at(double latitude, double longitude, double floor) {
            // Sends the position to the provider's listeners, which include the plugin once it is
            // set, with source "test" and accuracy 0.
            dispatchIndoorLocationChange(new IndoorLocation("test", latitude, longitude, floor, 0));
        }
    }

    // Fixture: the plugin on venue-1 (venueId option), listening to everything, until didLoad.

    private void start(MapOptions.Builder options, UISettings settings, String styleUrl) throws Exception {
        // Stops at create, so the map view can be set as content before start, resume and visible
        // run.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        mapView = new MapView(activity);
        activity.setContentView(mapView);
        controller.start().resume().visible();
        // map is used on the next line without any wait, so the callback must have run by the time
        // getMapAsync returns.
        mapView.getMapAsync(m -> map = m);
        // The style is set before the plugin is built; most tests pass null, and the UI test
        // passes an outdoor style URL.
        map.setStyleUrl(styleUrl);
        // Every plugin here is built with venue-1 as the venueId option, whatever else the caller
        // put on the builder.
        options.venueId("venue-1");
        // A null settings selects the constructor without UISettings.
        plugin = settings == null ? new PellatroPlugin(mapView, options.build()) : new PellatroPlugin(mapView, options.build(), settings);
        plugin.setOnDidLoadListener(this);
        plugin.setOnVenueEnterListener(this);
        plugin.setOnVenueExitListener(this);
        plugin.addOnFloorChangeListener(this);
        plugin.setOnFloorsChangeListener(this);
        plugin.setOnPlaceClickListener(this);
        plugin.setOnVenueClickListener(this);
        plugin.setOnMapClickListener(this);
        plugin.setOnMapLongClickListener(this);
        plugin.setOnMarkerClickListener(this);
        plugin.setOnFollowUserModeChangeListener(this);
        // All listeners are registered before this wait, so no event of the load is missed; the
        // wait ends when exactly one didLoad was heard.
        waitFor(() -> heard("didLoad").size() == 1);
    }

    private void start(MapOptions.Builder options) throws Exception {
        start(options, null, null);
    }

    /** Camera on the venue at zoom 18, until its data is shown. */
    private void enter() throws Exception {
        // This centre and zoom are venue-1's default camera, as centringOnVenueAndPlace shows.
        moveTo(45.75025, 4.8504, 18);
        waitForEntry();
    }

    private void waitForEntry() throws Exception {
        // Entry counts as complete only when the enter event was heard, place symbols are drawn
        // and both floors are known; checking just one of these could race the others.
        waitFor(() -> !heard("enter").isEmpty() && !ids(SYMBOLS).isEmpty() && plugin.getFloors().size() == 2);
        // Kept so tests can compare later events with the entered venue.
        venue = plugin.getVenue();
    }

    private void moveTo(double latitude, double longitude, double zoom) {
        map.setCameraPosition(new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(zoom).build());
    }

    private void hear(String kind, Object value) {
        // computeIfAbsent creates each kind's list only once, even if two callbacks record the
        // same kind at the same time.
        heard.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(value);
    }

    private List<Object> heard(String kind) {
        return heard.getOrDefault(kind, Collections.emptyList());
    }

    private List<Feature> features(String sourceId) {
        // A null filter returns every feature the source holds; the cast fails if the id names a
        // source that is not GeoJSON.
        return ((GeoJsonSource) map.getSource(sourceId)).querySourceFeatures(null);
    }

    private Set<String> ids(String sourceId) {
        Set<String> ids = new HashSet<>();
        for (Feature feature : features(sourceId)) {
            // A feature without an id property adds null to the set.
            ids.add(feature.getStringProperty("id"));
        }
        return ids;
    }

    /** A property of the source's feature with that id; null while there is none. */
    private String property(String sourceId, String id, String key) {
        for (Feature feature : features(sourceId)) {
            if (id.equals(feature.getStringProperty("id"))) {
                return feature.getStringProperty(key);
            }
        }
        return null;
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /** Where the map's markers stand, as "lat,lng". */
    private Set<String> markers() {
        Set<String> positions = new HashSet<>();
        for (com.mapbox.mapboxsdk.annotations.Marker marker : map.getMarkers()) {
            positions.add(at(marker.getPosition().getLatitude(), marker.getPosition().getLongitude()));
        }
        return positions;
    }

    private static String at(double latitude, double longitude) {
        // Locale.ROOT keeps a dot as the decimal separator, and six decimals make equal positions
        // compare equal as strings; for example, 45.75 becomes "45.750000".
        return String.format(Locale.ROOT, "%.6f,%.6f", latitude, longitude);
    }

    /** A tapped point, to the 1e-5 degree (about a metre). */
    private static String near(LatLng point) {
        // Rounds each coordinate to five decimals before formatting, so the small error of the
        // screen projection round trip disappears; for example, 45.7503998 gives "45.750400".
        return at(Math.round(point.getLatitude() * 1e5) / 1e5, Math.round(point.getLongitude() * 1e5) / 1e5);
    }

    private String dot() {
        // The first feature of the plugin's location source is the user dot; get(0) throws if no
        // dot is drawn.
        Point point = (Point) features("pellatro-location-source").get(0).geometry();
        return at(point.latitude(), point.longitude());
    }

    private void assertCamera(double latitude, double longitude, double zoom) {
        CameraPosition camera = map.getCameraPosition();
        // The target is compared as six-decimal strings, so float noise below that precision
        // passes.
        assertEquals(at(latitude, longitude), at(camera.target.getLatitude(), camera.target.getLongitude()));
        assertEquals(zoom, camera.zoom, 0.01);
    }

    private void touch(int action, PointF point, long downTime) {
        // Each event is stamped with the current time; only the shared down time ties the down and
        // up events together.
        mapView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, point.x, point.y, 0));
    }

    /** A finger tap at the point, raised by dy pixels (marker icons stand above their point). */
    private void tap(double latitude, double longitude, float dy) {
        PointF point = map.getProjection().toScreenLocation(new LatLng(latitude, longitude));
        // Subtracting moves the point up the screen, because screen y grows downward.
        point.y -= dy;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, point, down);
        // The up event follows the down at once, so the pair counts as a tap.
        touch(MotionEvent.ACTION_UP, point, down);
    }

    private void longPress(double latitude, double longitude) {
        PointF point = map.getProjection().toScreenLocation(new LatLng(latitude, longitude));
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, point, down);
        // Idling the main looper for a second while the finger is down lets the long-press timeout
        // fire before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        touch(MotionEvent.ACTION_UP, point, down);
    }

    private static Place place(String id) throws Exception {
        return get(callback -> Api.getPlace(id, callback));
    }

    /** Book Shop (floor 0) to Restaurant (floor 1) through Stairs B. */
    private static Direction direction() throws Exception {
        Place shop = place(SHOP), restaurant = place(RESTAURANT);
        // Both places are fetched first, so the direction request gets full Place objects.
        return get(callback -> Api.getDirection(shop, restaurant, false, callback));
    }

    private TextView floorButton(String label) {
        // The floor controller keeps one TextView per floor inside its first child. The method
        // returns null when no button has that label, as after an exit, and find returning null
        // (no controller) makes it throw.
        ViewGroup buttons = (ViewGroup) find(mapView, FloorControllerView.class).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals(label)) {
                return (TextView) buttons.getChildAt(i);
            }
        }
        return null;
    }

    private static <V extends View> V find(View view, Class<V> type) {
        // Depth-first: the view itself is checked before its children, and the first match wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private boolean imageIs(String name, int drawable) {
        // Compares the registered image pixel for pixel with the drawable rendered at 48x48; this
        // shows which icon is in use under the fixed image name.
        return map.getImage(name).sameAs(Utils.getBitmap(activity, drawable, 48, 48));
    }

    /** Haversine metres on the mean Earth radius. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        // Haversine formula: h = sin²(dLat/2) + cos(lat1)·cos(lat2)·sin²(dLng/2), and the distance
        // is 2R·asin(√h) with R = 6371000 m. For example, 0.0001 degree of latitude gives about
        // 11.12 m.
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // The caller's listeners: each records what it heard.

    @Override
    public void didLoad(PellatroPlugin pellatroPlugin) {
        hear("didLoad", pellatroPlugin);
    }

    @Override
    public void willEnterInVenue(Venue venue) {
        hear("willEnter", venue);
    }

    @Override
    public void onVenueEnter(Venue venue) {
        hear("enter", venue);
    }

    @Override
    public void onVenueExit(Venue venue) {
        hear("exit", venue);
    }

    @Override
    public void onFloorChange(Double floor) {
        // A null floor, which is heard on exit, is recorded as "none".
        hear("floor", floor == null ? "none" : floor);
        // Records the calling looper, so a test can check that floor changes arrive on the main
        // thread.
        hear("floor looper", String.valueOf(Looper.myLooper()));
        // A copy of getFloors taken at the moment of the floor event, to show that the floors are
        // already set when the floor is announced.
        hear("floors then", new ArrayList<>(plugin.getFloors()));
    }

    @Override
    public void onFloorsChange(List<Double> floors) {
        // Copied, so later changes to the passed list do not alter the record.
        hear("floors", new ArrayList<>(floors));
    }

    @Override
    public boolean onPlaceClick(Place place) {
        hear("place", place);
        return true;
    }

    @Override
    public boolean onVenueClick(Venue venue) {
        hear("venue", venue);
        return true;
    }

    @Override
    public void onMapClick(LatLngFloor point) {
        hear("map", point);
    }

    @Override
    public void onMapLongClick(LatLngFloor point) {
        hear("long", point);
    }

    @Override
    public void onMarkerClick(Marker marker) {
        hear("marker", marker);
    }

    @Override
    public void followUserModeChange(int mode) {
        hear("follow", mode);
    }

    // The plugin as an app uses it

    /** The venues of the options load, their icon is registered and their symbol drawn; didLoad fires once. */
    @Test
    public void startLoadsTheVenuesAndDrawsTheirSymbols() throws Exception {
        start(new MapOptions.Builder().organizationId("org-1"));
        // didLoad fired exactly once, with the plugin itself as its argument.
        assertEquals(Collections.singletonList(plugin), heard("didLoad"));
        assertEquals(1, features(VENUES).size());
        Feature symbol = features(VENUES).get(0);
        assertEquals("venue-1", symbol.getStringProperty("id"));
        assertEquals("Central Mall", symbol.getStringProperty("title"));
        // GeoJSON points take longitude first.
        assertEquals(Point.fromLngLat(4.8504, 45.75025), symbol.geometry());
        // The symbol's marker-symbol property names an image that the map has registered.
        assertNotNull(map.getImage(symbol.getStringProperty("marker-symbol")));
        // Loading alone enters no venue, even with the camera at its start position.
        assertNull(plugin.getVenue());
    }

    /** A camera on the venue at zoom 15 enters it; just below 15 exits. */
    @Test
    public void zoomFifteenEntersTheVenueAndBelowItExits() throws Exception {
        start(new MapOptions.Builder());
        // Zoom 15 is the lowest zoom that enters; 14.99 below exits.
        moveTo(45.75025, 4.8504, 15);
        waitForEntry();
        assertEquals("venue-1", venue.getId());
        assertEquals(Arrays.asList(venue), heard("willEnter"));
        assertEquals(Arrays.asList(venue), heard("enter"));
        // With no universe set, the venue is entered in its visitors universe.
        assertEquals("universe-1-visitors", plugin.getUniverse().getId());
        // Floor 0's places plus its elevator and stairs connectors get symbols. The venue's own
        // symbol leaves the venue source while the venue is entered.
        assertEquals(set(SHOP, CAFE, INFO, "connector-1-0-elevator", "connector-1-0-stairs"), ids(SYMBOLS));
        // The connectors have symbols but no fills.
        assertEquals(set(SHOP, CAFE, INFO), ids(FILLS));
        assertTrue(ids(VENUES).isEmpty());
        // The floors were announced once, then floor 0 was chosen. "floors then" shows that
        // getFloors was already updated when the floor was heard.
        assertEquals(Arrays.<Object>asList(FLOORS), heard("floors"));
        assertEquals(FLOORS, plugin.getFloors());
        assertEquals(Arrays.<Object>asList(0.0), heard("floor"));
        assertEquals(FLOORS, heard("floors then").get(0));
        assertNotNull(floorButton("1"));
        assertNotNull(floorButton("0"));

        moveTo(45.75025, 4.8504, 14.99);
        waitFor(() -> !heard("exit").isEmpty() && ids(SYMBOLS).isEmpty());
        assertEquals(Arrays.asList(venue), heard("exit"));
        assertNull(plugin.getVenue());
        assertNull(plugin.getFloor());
        // Exit announces a null floor and an empty floor list; the venue symbol returns and the
        // floor buttons are removed.
        assertEquals("none", heard("floor").get(heard("floor").size() - 1));
        assertEquals(Collections.emptyList(), heard("floors").get(heard("floors").size() - 1));
        assertEquals(set("venue-1"), ids(VENUES));
        assertNull(floorButton("0"));

        // A camera stop at zoom 15 on no venue exits too; listeners hear it on the main thread.
        moveTo(45.75025, 4.8504, 15);
        waitFor(() -> heard("enter").size() == 2);
        // Same zoom 15, but centred on a point away from the venue.
        moveTo(45.76, 4.87, 15);
        waitFor(() -> heard("exit").size() == 2);
        // Every floor event heard here, on entries and exits alike, came on the main looper.
        assertEquals(Collections.singleton(String.valueOf(Looper.getMainLooper())), new HashSet<>(heard("floor looper")));
    }

    /**
     * A floor set for the venue before its first entry shows on entry; setFloor, a floor-button
     * tap and setFloorForVenue change it; a floor the venue lacks leaves the active one announced.
     */
    @Test
    public void floorsChangeBeforeEntryAndBySetterButtonAndVenue() throws Exception {
        start(new MapOptions.Builder());
        // The floor is stored for venue-1 before entry, so entering opens on floor 1 instead of 0.
        plugin.setFloorForVenue(1.0, get(callback -> Api.getVenue("venue-1", callback)));
        enter();
        assertEquals(1.0, plugin.getFloor(), 0);
        assertEquals(set(RESTAURANT, "connector-1-1-elevator", "connector-1-1-stairs"), ids(SYMBOLS));
        // The signs layer's style sheet is not on the server: that layer alone is left out.
        assertNotNull(map.getLayer("fill-layer-1-1-plan"));
        assertNull(map.getLayer("fill-layer-1-1-signs"));
        // Together with the entry, this setFloor, the button tap and setFloorForVenue give the
        // floor events 1, 0, 1, 0.
        plugin.setFloor(0.0);
        floorButton("1").performClick();
        assertEquals(1.0, plugin.getFloor(), 0);
        plugin.setFloorForVenue(0.0, venue);
        assertEquals(Arrays.<Object>asList(1.0, 0.0, 1.0, 0.0), heard("floor"));
        // The symbols are rebuilt asynchronously, so the test waits for floor 0's places to
        // replace floor 1's.
        waitFor(() -> ids(SYMBOLS).contains(SHOP) && !ids(SYMBOLS).contains(RESTAURANT));
        assertEquals(0.0, plugin.getFloor(), 0);

        // 3.0 is not a floor of this venue and null is no floor; each call still announces the
        // active floor 0, adding two more 0.0 events. Idling runs any events they posted.
        plugin.setFloor(3.0);
        plugin.setFloor(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.<Object>asList(1.0, 0.0, 1.0, 0.0, 0.0, 0.0), heard("floor"));
        assertEquals(0.0, plugin.getFloor(), 0);
        // The active floor's button carries the selected background.
        assertEquals(R.drawable.rounded_button_selected, shadowOf(floorButton("0").getBackground()).getCreatedFromResId());
    }

    /** A tap on a place symbol or shape, on a venue symbol, elsewhere, and a long press reach their listeners. */
    @Test
    public void tapsReachThePlaceVenueMapAndLongClickListeners() throws Exception {
        start(new MapOptions.Builder());
        enter();
        // Two taps at points of the book shop and then the cafe pick those places, in that order.
        tap(45.7502, 4.8502, 0);
        tap(45.75015, 4.85055, 0);
        assertEquals(SHOP, ((Place) heard("place").get(0)).getId());
        assertEquals(CAFE, ((Place) heard("place").get(1)).getId());
        // A point on no place reaches the map click listener with its position and the active
        // floor.
        tap(45.7504, 4.8506, 0);
        LatLngFloor point = (LatLngFloor) heard("map").get(0);
        // near rounds the tapped position to 1e-5 degree, so the projection round trip compares
        // equal.
        assertEquals(at(45.7504, 4.8506), near(point));
        assertEquals(0.0, point.getFloor(), 0);
        longPress(45.7504, 4.8501);
        LatLngFloor pressed = (LatLngFloor) heard("long").get(0);
        assertEquals(at(45.7504, 4.8501), near(pressed));
        assertEquals(0.0, pressed.getFloor(), 0);
        // Neither the map tap nor the long press was taken as a place.
        assertEquals(2, heard("place").size());

        // At zoom 14 the venue is exited and its symbol comes back; a tap on that symbol reaches
        // onVenueClick, and the map click count stays at 1.
        moveTo(45.75025, 4.8504, 14);
        waitFor(() -> !heard("exit").isEmpty());
        tap(45.75025, 4.8504, 0);
        assertEquals(Arrays.asList(venue), heard("venue"));
        assertEquals(1, heard("map").size());
    }

    /** Markers show only on their floor (floorless ones on all); a tap reaches OnMarkerClickListener. */
    @Test
    public void markersShowOnlyOnTheirFloor() throws Exception {
        start(new MapOptions.Builder());
        enter();
        // A blank 20x20 bitmap is enough for an icon; only positions are checked.
        Icon icon = IconFactory.getInstance(activity).fromBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        PlaceList food = get(callback -> Api.getPlaceList("placelist-1-food", callback));
        // A marker on floor 1; the next one has no floor, so it shows on every floor.
        Marker upstairs = plugin.addMarker(new LatLngFloor(45.7503, 4.8506, 1.0));
        plugin.addMarker(new LatLngFloor(45.7500, 4.8500, null));
        plugin.addMarker(place(SHOP), icon);
        // The food place list yields one marker per place, two in all.
        List<Marker> foodMarkers = plugin.addMarkers(food);
        assertEquals(2, foodMarkers.size());
        // On floor 0 the floorless marker, the shop and one food marker show; the floor 1 marker
        // and the other food marker are hidden.
        assertEquals(set(at(45.75, 4.85), at(45.7502, 4.8502), at(45.7502, 4.8506)), markers());

        plugin.setFloor(1.0);
        // On floor 1 the floorless marker, the upstairs marker and the restaurant's food marker
        // show.
        assertEquals(set(at(45.75, 4.85), at(45.7503, 4.8506), at(45.7502, 4.85025)), markers());
        // Raised 10 px because the marker icon stands above its point.
        tap(45.7503, 4.8506, 10);
        assertEquals(Arrays.<Object>asList(upstairs), heard("marker"));
        // Moving the upstairs marker to floor 0 and removing the floor 1 food marker leaves only
        // the floorless marker on floor 1.
        upstairs.setLatLngFloor(new LatLngFloor(45.7501, 4.8501, 0.0));
        plugin.removeMarker(foodMarkers.get(1));
        assertEquals(set(at(45.75, 4.85)), markers());

        plugin.setFloor(0.0);
        // Back on floor 0, the moved marker now shows along with the earlier floor 0 markers.
        assertEquals(set(at(45.75, 4.85), at(45.7502, 4.8502), at(45.7502, 4.8506), at(45.7501, 4.8501)), markers());
        // removeMarkers also clears the floorless marker and any marker hidden on another floor.
        plugin.removeMarkers();
        assertTrue(map.getMarkers().isEmpty());
    }

    /** Promoted places leave the place layer for the promoted one, and come back when removed. */
    @Test
    public void promotedPlacesAreDrawnInTheirOwnLayerOnly() throws Exception {
        start(new MapOptions.Builder());
        enter();
        Place shop = place(SHOP);
        plugin.addPromotedPlace(shop);
        // The single form and the list form both add to the same promoted source.
        plugin.addPromotedPlaces(Collections.singletonList(place(CAFE)));
        assertEquals(set(SHOP, CAFE), ids("promoteplace-symbol-source"));
        // The place source is rebuilt asynchronously, and promoted places leave it.
        waitFor(() -> !ids(SYMBOLS).contains(SHOP) && !ids(SYMBOLS).contains(CAFE));
        plugin.removePromotedPlace(shop);
        assertEquals(set(CAFE), ids("promoteplace-symbol-source"));
        waitFor(() -> ids(SYMBOLS).contains(SHOP) && !ids(SYMBOLS).contains(CAFE));
        // Clears every promoted place of the venue, so the cafe returns to the place layer.
        plugin.removePromotedPlacesForVenue(venue);
        assertTrue(ids("promoteplace-symbol-source").isEmpty());
        waitFor(() -> ids(SYMBOLS).contains(CAFE));

        // A place the caller made, with no floor: promoted, then released, it is a place of the
        // venue on every floor, picked by a tap and restyled; one of a venue not loaded is ignored.
        plugin.addPromotedPlace(kiosk("venue-9", shop));
        plugin.removePromotedPlace(kiosk("venue-9", shop));
        Place kiosk = kiosk("venue-1", shop);
        plugin.addPromotedPlace(kiosk);
        // Only the venue-1 kiosk is in the promoted source; the venue-9 one added nothing.
        assertEquals(set("kiosk"), ids("promoteplace-symbol-source"));
        // The symbol build that the promotion queued ends first (AsyncTask runs them in turn).
        CountDownLatch built = new CountDownLatch(1);
        AsyncTask.execute(built::countDown);
        // A failed ten-second wait fails the test here rather than later in a confusing state.
        assertTrue(built.await(10, TimeUnit.SECONDS));
        plugin.removePromotedPlace(kiosk);
        // Once released, the kiosk is drawn as an ordinary place even though it has no floor.
        waitFor(() -> ids(SYMBOLS).contains("kiosk"));
        // A tap at the kiosk's stored position picks the kiosk itself.
        tap(45.7504, 4.8506, 0);
        assertEquals(kiosk, heard("place").get(0));
        plugin.setPlaceStyle(kiosk, new Style(null, "#0000FF", null, null, "#0000FF", 0.9, null, null));
        // The fill colour changes after the asynchronous rebuild, so the test waits for it.
        waitFor(() -> "#0000FF".equals(property(FILLS, "kiosk", "fillColor")));
    }

    private static Place kiosk(String venueId, Place model) {
        // Takes its icon, universes and translations from the model place. The kiosk has no floor,
        // and its shape and bounds span latitudes 45.7503 to 45.7505 and longitudes 4.8505 to
        // 4.8507, with GeoJSON pairs written longitude first.
        return new Place("kiosk", venueId, "Kiosk", "kiosk", model.getIcon(), "#112233", "#112233", 1.0, 1.0, 1, 0, null, null,
                true, true, true, true, new ArrayList<String>(), new LatLngFloor(45.7504, 4.8506, null), null,
                "{\"type\": \"Polygon\", \"coordinates\": [[[4.8505, 45.7503], [4.8507, 45.7503], [4.8507, 45.7505], [4.8505, 45.7503]]]}",
                model.getUniverses(), model.getTranslations(), 45.7503, 45.7505, 4.8505, 4.8507, true, null);
    }

    /** A place style recolours that place's shape; a null style restores its own colours. */
    @Test
    public void placeStyleRecoloursThePlace() throws Exception {
        start(new MapOptions.Builder());
        enter();
        Place shop = place(SHOP);
        // The shop's own fill colour as the server sends it.
        assertEquals("#33AA55", property(FILLS, SHOP, "fillColor"));
        plugin.setPlaceStyle(shop, new Style(null, "#0000FF", null, null, "#0000FF", 0.9, null, null));
        waitFor(() -> "#0000FF".equals(property(FILLS, SHOP, "fillColor")));
        assertEquals("#0000FF", property(FILLS, SHOP, "strokeColor"));
        // Other places keep their own colours.
        assertEquals("#ff8800", property(FILLS, CAFE, "fillColor"));
        plugin.setPlaceStyle(shop, null);
        // A null style brings back the shop's own fill colour.
        waitFor(() -> "#33AA55".equals(property(FILLS, SHOP, "fillColor")));
    }

    /** centerOnVenue goes to its default centre and zoom (entering it); centerOnPlace frames the place on its floor. */
    @Test
    public void centringOnVenueAndPlace() throws Exception {
        start(new MapOptions.Builder());
        plugin.centerOnVenue(get(callback -> Api.getVenue("venue-1", callback)));
        // The camera moves at once to the venue's default centre and zoom 18; the entry follows
        // asynchronously.
        assertCamera(45.75025, 4.8504, 18);
        waitForEntry();
        plugin.centerOnPlace(place(RESTAURANT));
        // centerOnPlace switches to the restaurant's floor 1, centres on the place and zooms in
        // past 18.
        assertEquals(1.0, plugin.getFloor(), 0);
        assertEquals(at(45.7502, 4.85025), near(map.getCameraPosition().target));
        assertTrue(map.getCameraPosition().zoom > 18);
        waitFor(() -> ids(SYMBOLS).contains(RESTAURANT));
    }

    /**
     * A universe set before entry is the one entered, on the options' floor; the options'
     * language labels the places; setLanguageForVenue relabels; setUniverse shows that universe's places.
     */
    @Test
    public void languageAndUniverseChangeWhatIsShown() throws Exception {
        // The staff universe is fetched before start, so it can be set on the plugin before entry.
        Universe staff = get(callback -> Api.getUniverse("universe-1-staff", callback));
        start(new MapOptions.Builder().language("fr").floor(1.0));
        plugin.setUniverse(staff);
        // The universe set before entry is the one entered, and the options' floor 1 is the
        // starting floor.
        enter();
        assertEquals(staff, plugin.getUniverse());
        assertEquals(1.0, plugin.getFloor(), 0);
        // The office shows only in the staff universe, as the end of this test confirms.
        waitFor(() -> ids(FILLS).contains(OFFICE));
        plugin.setFloor(0.0);
        // The options' language labels the shop in French.
        waitFor(() -> "Librairie".equals(property(SYMBOLS, SHOP, "title")));
        plugin.setLanguageForVenue("en", venue);
        // The language is stored for this venue and read back.
        assertEquals("en", plugin.getLanguageForVenue(venue));
        waitFor(() -> "Book Shop".equals(property(SYMBOLS, SHOP, "title")));

        Universe visitors = get(callback -> Api.getUniverse("universe-1-visitors", callback));
        plugin.setUniverse(visitors);
        // Changing the universe re-enters the venue, giving a second enter event.
        waitFor(() -> heard("enter").size() == 2);
        assertEquals(visitors, plugin.getUniverse());
        assertEquals(visitors, plugin.getUniverseForVenue(venue));
        plugin.setFloor(1.0);
        // In the visitors universe, floor 1 shows the restaurant and not the office.
        waitFor(() -> ids(FILLS).contains(RESTAURANT) && !ids(FILLS).contains(OFFICE));
    }

    /** setIgnoreIsVisible shows the hidden Storage; only with setIgnoreIsClickable does a tap on it pick it. */
    @Test
    public void ignoreFlagsShowAndPickHiddenPlaces() throws Exception {
        start(new MapOptions.Builder());
        enter();
        // The storage place is hidden by default.
        assertFalse(ids(FILLS).contains(STORAGE));
        plugin.setIgnoreIsVisible(true);
        waitFor(() -> ids(FILLS).contains(STORAGE));
        tap(45.75035, 4.8502, 0);
        // Once shown but not yet clickable, the storage place lets the tap fall through to the map
        // listener.
        assertEquals(1, heard("map").size());
        plugin.setIgnoreIsClickable(true);
        tap(45.75035, 4.8502, 0);
        // With both flags set, the same tap picks the storage place.
        assertEquals(STORAGE, ((Place) heard("place").get(0)).getId());
    }

    /** A direction draws the shown floor's route, its floor-change badge and end marker; a badge tap shows its floor. */
    @Test
    public void directionIsDrawnFloorByFloor() throws Exception {
        start(new MapOptions.Builder());
        enter();
        // The test starts on floor 1, so the direction's switch to its starting floor 0 can be
        // seen.
        plugin.setFloor(1.0);
        Direction direction = direction();
        plugin.setDirection(direction);
        assertSame(direction, plugin.getDirection());
        // With default options the plugin moves to the starting floor and centres on the route's
        // start at zoom 18.
        assertEquals(0.0, plugin.getFloor(), 0);
        assertCamera(45.7501, 4.8502, 18);
        assertEquals(1, features("direction-source").size());
        // Only the floor 0 leg is drawn: from the start to the stairs.
        assertEquals(Arrays.asList(Point.fromLngLat(4.8502, 45.7501), Point.fromLngLat(4.85005, 45.7502)),
                ((LineString) features("direction-source").get(0).geometry()).coordinates());
        // On floor 0 the only marker is the floor-change badge at the stairs.
        assertEquals(set(at(45.7502, 4.85005)), markers());
        int mainColor = ContextCompat.getColor(activity, R.color.pellatro_main_color);
        // Both floor buttons take the main colour, since the route crosses both floors.
        assertEquals(Arrays.asList(mainColor, mainColor), Arrays.asList(floorButton("1").getCurrentTextColor(), floorButton("0").getCurrentTextColor()));

        // Raised 30 px because the badge stands above its point; tapping it shows floor 1.
        tap(45.7502, 4.85005, 30);
        assertEquals(1.0, plugin.getFloor(), 0);
        // The floor 1 leg ends at the restaurant.
        assertEquals(Point.fromLngLat(4.85025, 45.7502), ((LineString) features("direction-source").get(0).geometry()).coordinates().get(1));
        // Floor 1 shows the badge and the end marker, and the end marker uses the plugin's default
        // icon.
        assertEquals(set(at(45.7502, 4.85005), at(45.7502, 4.85025)), markers());
        assertSame(plugin.getDefautIcon(), map.getMarkers().get(1).getIcon());

        Icon flag = IconFactory.getInstance(activity).fromBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        // These options keep floor 1 and the current camera and set a custom end marker icon.
        plugin.setDirection(direction, new DirectionOptions.Builder().centerOnStart(false).setToStartingFloor(false).endMarkerIcon(flag).build());
        assertEquals(1.0, plugin.getFloor(), 0);
        assertCamera(45.7501, 4.8502, 18);
        assertSame(flag, map.getMarkers().get(1).getIcon());
        // displayEndMarker(false) leaves only the badge.
        plugin.setDirection(direction, new DirectionOptions.Builder().displayEndMarker(false).setToStartingFloor(false).build());
        assertEquals(set(at(45.7502, 4.85005)), markers());

        // A badge toward a half-level basement keeps its decimals.
        DirectionMarkerView badge = new DirectionMarkerView(activity);
        badge.initialization(true, -0.5, false, "STAIRS");
        // The badge's third child shows the floor label with its decimals, -0.5.
        assertEquals("-0.5", ((TextView) badge.getChildAt(2)).getText().toString());

        plugin.removeDirection();
        assertNull(plugin.getDirection());
        assertTrue(features("direction-source").isEmpty());
        assertTrue(map.getMarkers().isEmpty());
        // Removing the route resets the floor buttons' text to black.
        assertEquals(Color.BLACK, floorButton("1").getCurrentTextColor());
    }

    /** The provider's positions show as the user dot, on-floor or out-of-floor styled; onPause/onResume stop and start it. */
    @Test
    public void userPositionIsShownWithItsFloorStyle() throws Exception {
        start(new MapOptions.Builder());
        enter();
        Provider provider = new Provider();
        // Setting the provider starts it.
        plugin.setLocationProvider(provider);
        assertTrue(provider.isStarted());
        // The position is on floor 0, the active floor.
        provider.at(45.7502, 4.8504, 0.0);
        waitFor(() -> plugin.getUserPosition() != null);
        assertEquals(at(45.7502, 4.8504), dot());
        // A position on the active floor uses the plain bearing icon.
        assertTrue(imageIs("pellatro-location-bearing-icon", R.drawable.user_position_bearing));
        plugin.setFloor(1.0);
        // Changing the active floor to 1 swaps the icon to the out-of-floor one, under the same
        // image name.
        assertTrue(imageIs("pellatro-location-bearing-icon", R.drawable.user_position_bearing_out_of_floor));
        assertFalse(imageIs("pellatro-location-bearing-icon", R.drawable.user_position_bearing));
        // onPause stops the provider and onResume starts it again.
        plugin.onPause();
        assertFalse(provider.isStarted());
        plugin.onResume();
        assertTrue(provider.isStarted());
    }

    /** The follow button cycles 0 -> 1 -> 2 -> 1; the camera follows the user (zoom 18 at least, the user's floor) and the compass heading in mode 2. */
    @Test
    public void followButtonCyclesModesAndTheCameraFollows() throws Exception {
        start(new MapOptions.Builder());
        enter();
        SensorManager sensors = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are registered, so a compass heading can be derived in mode 2.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        Provider provider = new Provider();
        plugin.setLocationProvider(provider);
        provider.at(45.7502, 4.8504, 1.0);
        waitFor(() -> plugin.getUserPosition() != null);
        // The camera is moved away at zoom 16.5, so that following visibly moves it.
        moveTo(45.7504, 4.8500, 16.5);

        // Mode 1 centres on the user, raises the zoom to 18 and switches to the user's floor 1.
        plugin.followUserModeButton.performClick();
        assertCamera(45.7502, 4.8504, 18);
        assertEquals(1.0, plugin.getFloor(), 0);
        provider.at(45.7503, 4.8505, 1.0);
        // The wait ends once the plugin holds the new position; the camera follows it.
        waitFor(() -> plugin.getUserPosition().getLatitude() == 45.7503);
        assertCamera(45.7503, 4.8505, 18);

        // Mode 2 also turns the camera to the compass heading.
        plugin.followUserModeButton.performClick();
        // Device flat, magnetic north to its left: heading 90 degrees.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 9.81f}).setTimestamp(1).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[]{-30, 0, -40}).setTimestamp(2).build());
        // The camera bearing takes the heading derived from the two readings.
        assertEquals(90, map.getCameraPosition().bearing, 0.01);
        plugin.followUserModeButton.performClick();
        // The follow listener heard every change: 1, then 2, then back to 1 on the third click.
        assertEquals(Arrays.<Object>asList(1, 2, 1), heard("follow"));

        floorButton("0").performClick();
        // Picking a floor by hand turns following off.
        assertEquals(0, plugin.getFollowUserMode());
    }

    /** Positions snap to the route, the walked part is drawn, NavigationInfo tells metres and seconds left and the snap offset. */
    @Test
    public void navigationSnapsPositionsAndReportsWhatIsLeft() throws Exception {
        start(new MapOptions.Builder());
        enter();
        Direction direction = direction();
        Provider provider = new Provider();
        plugin.setLocationProvider(provider);
        provider.at(45.7501, 4.8502, 0.0);
        waitFor(() -> plugin.getUserPosition() != null);
        // Navigation starts once a first position is known; each later position produces one
        // NavigationInfo.
        plugin.startNavigation(direction, new DirectionOptions.Builder().build(), info -> hear("info", info));

        // Beside the middle of the first route, off it at a right angle.
        double cos = Math.cos(Math.toRadians(45.7501)), lat = 45.75015 + 0.000015 * cos, lng = 4.850125 + 0.00001 / cos;
        provider.at(lat, lng, 0.0);
        waitFor(() -> heard("info").size() == 1);
        NavigationInfo info = (NavigationInfo) heard("info").get(0);
        // Metres left are the route length minus the walked part from the start to the snapped
        // point; the duration below is that distance at 1.3 m/s.
        double left = direction.getDistance() - metres(45.7501, 4.8502, 45.75015, 4.850125);
        assertEquals(left, info.getDistance(), 0.005);
        assertEquals(left / 1.3, info.getDuration(), 0.005);
        // The location delta is the distance from the raw position to the snapped one.
        assertEquals(metres(lat, lng, 45.75015, 4.850125), info.getLocationDelta(), 0.005);
        // The dot is drawn at the snapped point, not at the raw position.
        assertEquals(at(45.75015, 4.850125), dot());
        List<Point> walked = ((LineString) features("navigation-layer").get(0).geometry()).coordinates();
        // The walked line's second point is the snapped point.
        assertEquals(at(45.75015, 4.850125), at(walked.get(1).latitude(), walked.get(1).longitude()));

        // At the restaurant on floor 1, no distance is left.
        provider.at(45.7502, 4.85025, 1.0);
        waitFor(() -> heard("info").size() == 2);
        assertEquals(0, ((NavigationInfo) heard("info").get(1)).getDistance(), 0.005);

        plugin.stopNavigation();
        assertNull(plugin.getDirection());
        assertTrue(features("navigation-layer").isEmpty());
        // After stopNavigation, a new position still moves the user but produces no
        // NavigationInfo.
        provider.at(45.7501, 4.8502, 0.0);
        waitFor(() -> plugin.getUserPosition().getLatitude() == 45.7501);
        assertEquals(2, heard("info").size());
    }

    /** Paddings, the compass tap (north up, follow off), the footer for the vendor's outdoor style, and UISettings switches. */
    @Test
    public void mapUiFollowsPaddingsCompassStyleAndSwitches() throws Exception {
        String style = "https://outdoor.vendor.example/styles/streets.json";
        start(new MapOptions.Builder(), null, style);
        // Only the top and left paddings are set; both reach the plugin's UI layout.
        plugin.setTopPadding(40);
        plugin.setLeftPadding(12);
        assertEquals(40, plugin.getTopPadding());
        assertEquals(40, plugin.uiLayout.getPaddingTop());
        assertEquals(12, plugin.uiLayout.getPaddingLeft());
        map.setCameraPosition(new CameraPosition.Builder().target(new LatLng(45.75025, 4.8504)).zoom(18).bearing(45).build());
        // With follow mode 1 on, a compass tap turns north up and switches following off.
        plugin.setFollowUserMode(1);
        mapView.findViewById(R.id.compassView).performClick();
        assertEquals(0, map.getCameraPosition().bearing, 0);
        assertEquals(0, plugin.getFollowUserMode());
        // A tap on the logo opens a dialog.
        mapView.findViewById(R.id.pellatro_logo).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(plugin.followUserModeButton);
        assertNotNull(find(mapView, FloorControllerView.class));

        // A second start builds a new activity, map and plugin, this time with the logo, compass,
        // floor control and user position control turned off.
        start(new MapOptions.Builder(), new UISettings.Builder(activity).logoEnabled(false).pellatroCompassEnabled(false)
                .showFloorControl(false).showUserPositionControl(false).build(), style);
        assertNull(plugin.followUserModeButton);
        assertNull(find(mapView, FloorControllerView.class));
        assertNull(mapView.findViewById(R.id.pellatro_logo));
        // The compass view is still present but has no click handling.
        assertFalse(mapView.findViewById(R.id.compassView).hasOnClickListeners());
    }

    /**
     * refresh reloads the venues, draws their symbols again and calls back. Out of the
     * server's reach, the plugin still loads and a refresh still calls back, keeping the venues.
     */
    @Test
    public void refreshReloadsTheVenues() throws Exception {
        // Offline during start: the plugin still reports didLoad, but it has no venues to draw.
        StubServer.setOffline(true);
        try {
            start(new MapOptions.Builder());
            assertTrue(ids(VENUES).isEmpty());
        } finally {
            StubServer.setOffline(false);
        }
        // Back online, refresh loads and draws venue-1, then runs the callback.
        plugin.refresh(() -> hear("ready", true));
        waitFor(() -> !heard("ready").isEmpty());
        assertEquals(set("venue-1"), ids(VENUES));

        StubServer.setOffline(true);
        try {
            // An offline refresh still calls back, and the venues loaded before are kept.
            plugin.refresh(() -> hear("ready", false));
            waitFor(() -> heard("ready").size() == 2);
        } finally {
            StubServer.setOffline(false);
        }
        // Entering afterwards shows that the kept venue data still works.
        enter();
    }
}
