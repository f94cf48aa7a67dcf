/*
 * Connects a Mapbox map to indoor venue data: it fetches venues, draws them as symbols, and when
 * the camera rests at zoom 15 or closer over a venue it loads that venue's universe (layers,
 * places, connector places and icons) and shows the active floor. Construction loads the venue
 * list first and only then waits for the map, so setupMap runs with venue states already known and
 * creates the sources and layers that later updates write into. Camera idle events drive
 * enterVenue, activateVenue and exitVenue, which build DisplayableData on a single background
 * executor and post map changes to the main thread, dropping data whose venue, universe or floor
 * is no longer current. Floor changes, custom markers, promoted places, place styles, follow-user
 * camera modes and the user's indoor location all read the shared currentVenueState, so several
 * public calls only take effect, or are held as pending, while a venue is active.
 */
package io.pellatro.mapwizeformapbox;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.widgets.CompassView;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.TileSet;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.pellatro.mapwizeformapbox.api.Api;
import io.pellatro.mapwizeformapbox.api.ApiCallback;
import io.pellatro.mapwizeformapbox.api.ApiFilter;
import io.pellatro.mapwizeformapbox.api.internal.GeoJSONBuilder;
import io.pellatro.mapwizeformapbox.model.ConnectorPlace;
import io.pellatro.mapwizeformapbox.model.Direction;
import io.pellatro.mapwizeformapbox.model.IconImage;
import io.pellatro.mapwizeformapbox.model.LatLngFloor;
import io.pellatro.mapwizeformapbox.model.Layer;
import io.pellatro.mapwizeformapbox.model.Place;
import io.pellatro.mapwizeformapbox.model.PlaceList;
import io.pellatro.mapwizeformapbox.model.Route;
import io.pellatro.mapwizeformapbox.model.Style;
import io.pellatro.mapwizeformapbox.model.StyleClass;
import io.pellatro.mapwizeformapbox.model.StyleSheet;
import io.pellatro.mapwizeformapbox.model.Universe;
import io.pellatro.mapwizeformapbox.model.Venue;
import io.pellatro.mapwizeformapbox.navigation.NavigationEngine;
import io.pellatro.mapwizeformapbox.navigation.OnNavigationUpdateListener;
import io.pellatro.mapwizeformapbox.navigation.locationengine.IndoorLocationEngine;
import io.pellatro.mapwizeformapbox.navigation.locationengine.IndoorLocationEngineListener;
import io.pellatro.mapwizeformapbox.ui.FloorControllerView;
import io.pellatro.mapwizeformapbox.utils.DisplayableData;
import io.pellatro.mapwizeformapbox.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.step;
import static com.mapbox.mapboxsdk.style.expressions.Expression.stop;
import static com.mapbox.mapboxsdk.style.expressions.Expression.zoom;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textAnchor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textFont;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textOptional;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;

/**
 * Main class of the plugin.
 * <p>Adds venues, places, markers and custom UI to a Mapbox map.</p>
 */
public class PellatroPlugin implements MapboxMap.OnCameraIdleListener, MapboxMap.OnCameraMoveListener, Marker.PositionChangeListener, VenueState.VenueStateListener, IndoorLocationEngineListener {

    /**
     * Organization, venue, floor and language given at construction; the two ids filter every
     * venue request, and the floor and language are applied once in setupMap.
     */
    private MapOptions mapOptions;
    /**
     * Padding, margins and which controls to build; the padding setters write into this object and
     * updatePadding reapplies it.
     */
    private UISettings uiSettings;

    /**
     * Null until setupMap runs, which happens only after the first venue request and the map are
     * both ready; methods that touch the map need setupMap to have run first.
     */
    private MapboxMap map;
    /**
     * The venue whose data is displayed; set only by activateVenue and cleared by exitVenue. Null
     * means outside any venue, which is what isInVenue tests.
     */
    private VenueState currentVenueState;
    /**
     * Called when the map and all its styles are loaded.
     */
    private OnDidLoadListener didLoadListener;
    /**
     * Called when the user leaves a venue.
     */
    private OnVenueExitListener venueExitListener;
    /**
     * Called when the user enters a venue.
     */
    private OnVenueEnterListener venueEnterListener;
    /**
     * Called when the user clicks somewhere on the map that is not a place.
     */
    private OnMapClickListener mapClickListener;
    /**
     * Called when the user long-clicks somewhere on the map.
     */
    private OnMapLongClickListener mapLongClickListener;
    /**
     * Called when the user clicks on a place.
     */
    private OnPlaceClickListener placeClickListener;
    /**
     * Called when the user clicks on a venue.
     */
    private OnVenueClickListener venueClickListener;
    /**
     * Called when the user clicks on one of your custom markers.
     */
    private OnMarkerClickListener markerClickListener;
    /**
     * Called when the list of floors available in the current venue has changed.
     */
    private OnFloorsChangeListener floorsChangeListener;
    /**
     * Called when the follow user mode changes. See {@link PellatroPlugin#getFollowUserMode() getFollowUserMode}
     */
    private OnFollowUserModeChange followUserModeListener;

    /**
     * Optional listeners of the app. Polygon and polyline clicks are forwarded as they come,
     * marker clicks only when neither a plugin marker nor a direction marker took them.
     */
    private MapboxMap.OnMarkerClickListener mapboxMarkerClickListener;
    private MapboxMap.OnPolygonClickListener mapboxPolygonClickListener;
    private MapboxMap.OnPolylineClickListener mapboxPolylineClickListener;
    /**
     * Object that takes care of the floor navigation.
     */
    private FloorControllerView floorController;

    /**
     * Bottom-right container holding the floor controller and the follow-user button; setupUi adds
     * it to uiLayout.
     */
    private RelativeLayout floorContainer;
    /**
     * RelativeLayout on which the {@link FloorControllerView} and the logo attribution are displayed.
     */
    public RelativeLayout uiLayout;
    /**
     * Button that centers the map on the user location.
     */
    public ImageButton followUserModeButton;

    /**
     * The icon used to display the marker of the selected place.
     */
    private Icon defaultIcon;

    /**
     * Last indoor location received; null until the first fix, and while it is null
     * setFollowUserMode does not move the camera.
     */
    private IndoorLocation userPosition;

    /**
     * Venue symbols: one GeoJSON source and its symbol layer. findVenue queries this layer id on
     * clicks, and raster tiles and place layers are placed relative to it.
     */
    private final String venueSourceId = "venue-source";
    private final String venueLayerId = "venue-layer";
    private GeoJsonSource venueSource;
    private SymbolLayer venueLayer;

    /**
     * Place icons and titles of the active floor; findPlace queries this layer before the fill
     * layer.
     */
    private final String placeSymbolSourceId = "place-symbol-source";
    private final String placeSymbolLayerId = "place-symbol-layer";
    private GeoJsonSource placeSymbolSource;
    private SymbolLayer placeSymbolLayer;

    /**
     * Place polygons: one source drawn by a fill layer and a line layer whose colors and opacities
     * come from each feature's properties.
     */
    private final String placeFillSourceId = "place-fill-source";
    private final String placeFillLayerId = "place-fill-layer";
    private final String placeStrokeLayerId = "place-stroke-layer";
    private GeoJsonSource polygonSource;
    private FillLayer placeFillLayer;
    private LineLayer placeStrokeLayer;

    /**
     * Promoted places, drawn by their own symbol layer above the regular place symbols.
     */
    private GeoJsonSource promotedPlaceSource;
    private SymbolLayer promotedPlaceLayer;

    /**
     * Text offset in ems: one to the right and none vertically, which with the left text anchor
     * puts each title beside its icon.
     */
    private final Float[] textOffsets = new Float[]{1f, -0.0f};

    /**
     * Venue icons fetched before the map exists wait here; setupMap adds them to the style and
     * empties the list.
     */
    private List<IconImage> pendingIcons = new ArrayList<>();
    /**
     * Icons already added to the map style; the loaders compare URLs against these entries and
     * skip them. Entries are appended on the main thread, after the image has been added.
     */
    private List<IconImage> loadedIcons = new ArrayList<>();

    /**
     * Every custom marker, shown or not; a marker holds a null Mapbox handle while its floor is
     * not displayed.
     */
    private List<Marker> markers = new ArrayList<>();

    /**
     * All venues loaded so far, in arrival order, used to rebuild the venue source.
     */
    private List<Venue> venues = new ArrayList<>();
    /**
     * Venue id to state. An id gets its state once and keeps it across refreshes, so loaded
     * universes, languages and chosen floors survive a refresh.
     */
    private Map<String, VenueState> venueStates = new HashMap<>();
    /**
     * Venues for which 'willEnterInVenue' has been sent but that are not activated yet.
     */
    private List<Venue> enteredVenues = new ArrayList<>();

    /**
     * False while a venue request runs; onCameraIdle only looks for a venue when it is true.
     */
    private boolean venuesLoaded = false;
    private boolean initialized = false;

    /**
     * Floor asked for while outside any venue; applyVenueSettings applies and clears it on the
     * next activation, unless following the user decides the floor.
     */
    private Double pendingFloor = null;
    /**
     * When true, findPlace also returns places whose clickable flag is false.
     */
    private boolean ignoreClickable = false;
    /**
     * When true, places are passed to GeoJSON building regardless of their visibility flag.
     */
    private boolean ignoreVisibility = false;

    /**
     * A single thread, so one display build runs at a time and a newer request can cancel the
     * older one through pendingTask.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The last submitted build; cancel(true) interrupts it, and buildFullVenueData checks the
     * interrupt flag between steps so a cancelled build calls back nothing.
     */
    private Future pendingTask;
    /**
     * Venue the camera last pointed at, from findVenueForCamera; activateVenue compares against it
     * to tell whether the camera is still there once loading ends.
     */
    private Venue currentVenue = null;
    /**
     * What was last put on the map for the active floor (floorData) and for the layers without
     * floor (noFloorData), kept so clearDisplayableData removes exactly those layers and sources.
     */
    private DisplayableData floorData;
    private DisplayableData noFloorData;

    /**
     * Created in setupMap; shows directions, owns the direction markers and the location layer.
     */
    private NavigationEngine navigationEngine;

    /**
     * Set by setLocationProvider; while it is null, onResume and onPause do nothing.
     */
    private IndoorLocationEngine indoorLocationEngine;
    /**
     * Latest compass azimuth, used as the camera bearing in follow-user-and-heading mode.
     */
    private double userHeading = 0;

    /**
     * Called by notifyFloorChange on every floor change and with null when a venue is left.
     */
    private List<OnFloorChangeListener> floorChangeListeners = new ArrayList<>();

    // 0: none, 1: follow the user position, 2: follow the user position and heading
    private int followUserMode = FollowUserMode.NONE;

    /**
     * Language for venues that have none set; applyVenueSettings copies it into a venue state on
     * activation.
     */
    private String preferredLanguage = "en";
    /**
     * Universe asked for before its venue was active; enterVenue loads and activates it if the
     * entered venue has it, then clears it.
     */
    private Universe pendingUniverse = null;

    /**
     * Builds default UI settings from the map view's context, then starts loading.
     */
    public PellatroPlugin(@NonNull MapView mapView, @NonNull MapOptions options) {
        // The map view is stored before initialize, since the loading callback asks it for the
        // map.
        this.mapView = mapView;
        mapOptions = options;
        uiSettings = new UISettings.Builder(mapView.getContext()).build();
        // Returns at once; loading and map setup finish asynchronously, and the didLoad listener
        // reports the end.
        initialize();
    }

    public PellatroPlugin(@NonNull MapView mapView, @NonNull MapOptions options, @NonNull UISettings settings) {
        this.mapView = mapView;
        mapOptions = options;
        uiSettings = settings;

        // Same loading sequence as the other constructor, with settings supplied by the caller.
        initialize();
    }

    /**
     * Converts density-independent pixels to pixels as densityDpi / 160 * dp, so 20 dp at 480 dpi
     * gives 60 px.
     */
    private float dpToPx(float dp) {
        Resources resources = mapView.getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.densityDpi / 160f * dp;
    }

    /**
     * Finds the venue whose symbol is rendered at the point: the first rendered feature's id
     * property is looked up in venueStates. Returns null when no venue symbol is there.
     */
    private Venue findVenue(LatLng latLng) {
        PointF pointf = map.getProjection().toScreenLocation(latLng);
        List<Feature> results = map.queryRenderedFeatures(pointf, venueLayerId);
        if (results.size() > 0) {
            Feature feature = results.get(0);
            VenueState state = venueStates.get(feature.getStringProperty("id"));
            return state.getVenue();
        }
        return null;
    }

    // Initialize

    private void initialize() {
        // Venues are fetched before the map is requested, so setupMap starts with venue states.
        // The Boolean result is ignored, and the map is set up even after a failed request.
        loadVenuesForInit(new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final MapboxMap mapboxMap) {
                        // A zero delay still defers setupMap to a later turn of the main looper
                        // instead of running it inside onMapReady.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setupMap(mapboxMap);
                            }
                        }, 0);
                    }
                });
            }
        });
    }

    /**
     * Builds the control overlay on top of the map view. It reads map.getStyleUrl and the map's UI
     * settings, so map must already be assigned.
     */
    private void setupUi(@NonNull FrameLayout view) {
        Context context = view.getContext();
        // Full-size overlay; the padding from uiSettings keeps the controls clear of the app's own
        // views.
        uiLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        uiLayout.setPadding(uiSettings.leftPadding, uiSettings.topPadding, uiSettings.rightPadding, uiSettings.bottomPadding);
        view.addView(uiLayout, params);

        // Floor controller and follow button stack in one container anchored to the bottom right.
        RelativeLayout.LayoutParams lpFloorContainer = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpFloorContainer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpFloorContainer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        floorContainer = new RelativeLayout(context);

        RelativeLayout.LayoutParams lpFloorController = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (uiSettings.showFloorControl) {

            // Equal side margins center the controller over the follow button, and the bottom
            // margin spaces the two.
            int margins = (int) context.getResources().getDimension(R.dimen.pellatro_floorbutton_margin_centerof_followusermode_button);

            lpFloorController.setMargins(margins, 0, margins,
                    (int) context.getResources().getDimension(R.dimen.pellatro_followusermode_to_floorcontrol_space));

            floorController = new FloorControllerView(context);
            // A generated id lets the follow button be placed below the controller with a BELOW
            // rule.
            floorController.setId(View.generateViewId());
            floorController.setFloorControllerListener(new FloorControllerView.FloorControllerListener() {
                @Override
                public void onFloorClick(Double floor) {
                    // A floor picked by hand ends follow mode first, so the camera stops tracking
                    // a user who may be on another floor.
                    setFollowUserMode(FollowUserMode.NONE);
                    changeFloor(floor);
                }
            });
            floorContainer.addView(floorController, lpFloorController);
        }

        // The follow button exists only with this setting on; setFollowUserMode checks the same
        // flag before changing its icon.
        if (uiSettings.showUserPositionControl) {
            int size = (int) context.getResources().getDimension(R.dimen.pellatro_followusermode_button_size);

            RelativeLayout.LayoutParams lpBtn = new RelativeLayout.LayoutParams(size, size);
            // Below the controller when it exists, otherwise at the top of the container.
            if (uiSettings.showFloorControl) {
                lpBtn.addRule(RelativeLayout.BELOW, floorController.getId());
            }
            lpBtn.setMargins(uiSettings.followUserModeButtonLeftMargin, uiSettings.followUserModeButtonTopMargin, uiSettings.followUserModeButtonRightMargin, uiSettings.followUserModeButtonBottomMargin);

            followUserModeButton = new ImageButton(context);
            followUserModeButton.setLayoutParams(lpBtn);
            followUserModeButton.setId(View.generateViewId());
            followUserModeButton.setBackgroundResource(R.drawable.rounded_button);
            followUserModeButton.setImageResource(R.drawable.ic_my_location_black_24dp);
            followUserModeButton.setColorFilter(Color.BLACK);
            followUserModeButton.setElevation(8);
            followUserModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks cycle NONE to FOLLOW_USER to FOLLOW_USER_AND_HEADING and then back to
                    // FOLLOW_USER; NONE is only reached through other actions, such as dragging
                    // the map or picking a floor.
                    if (followUserMode == FollowUserMode.NONE) {
                        setFollowUserMode(FollowUserMode.FOLLOW_USER);
                    } else if (followUserMode == FollowUserMode.FOLLOW_USER) {
                        setFollowUserMode(FollowUserMode.FOLLOW_USER_AND_HEADING);
                    } else {
                        setFollowUserMode(FollowUserMode.FOLLOW_USER);
                    }
                }
            });

            floorContainer.addView(followUserModeButton, lpBtn);

        }

        uiLayout.addView(floorContainer, lpFloorContainer);

        // The footer replaces the built-in logo and attribution only for a matching style URL and
        // when the logo setting is on.
        if (map.getStyleUrl() != null && map.getStyleUrl().contains("outdoor.vendor.example") && uiSettings.isLogoEnabled()){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout footer = (LinearLayout) inflater.inflate(R.layout.logo_attribution_layout, null);

            RelativeLayout.LayoutParams lpLinearLayout = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpLinearLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lpLinearLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            uiLayout.addView(footer, lpLinearLayout);

            //hide mapbox logo & attribution
            map.getUiSettings().setAttributionEnabled(false);
            map.getUiSettings().setLogoEnabled(false);

            //set expand attribution dialog logic
            ImageView attributionBtn = mapView.findViewById(R.id.pellatro_logo);
            // The footer's logo opens the plugin's own attribution dialog in place of the hidden
            // attribution.
            attributionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAttributionDialog();
                }
            });
        }

        // The Mapbox compass keeps its view but gets the configured margins and a new click
        // handler.
        if (uiSettings.isPellatroCompassEnabled()){
            map.getUiSettings().setCompassMargins(uiSettings.compassLeftMargin, uiSettings.compassTopMargin, uiSettings.compassRightMargin, uiSettings.compassBottomMargin);

            CompassView compassView = mapView.findViewById(R.id.compassView);
            compassView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Follow mode ends before resetting to north, since heading mode would rotate
                    // the map again on the next compass event.
                    setFollowUserMode(FollowUserMode.NONE);
                    // Rotates the map back to bearing 0 over 200 ms.
                    map.animateCamera(CameraUpdateFactory.bearingTo(0), 200);
                }
            });

        }
    }

    /**
     * Decides from a camera position whether to enter, keep or leave a venue. Zoom 15 is the
     * threshold: below it the venue is left at once; at or above it the venue is searched on the
     * main thread and the decision made in the callback.
     */
    private void updateForCamera(CameraPosition cameraPosition) {
        if (venueStates == null) {
            return;
        }

        if (cameraPosition.zoom < 15.0) {
            // Clearing currentVenue also makes a venue that is still loading fail the check in
            // activateVenue.
            currentVenue = null;
            if (isInVenue()) {
                exitVenue();
            }
        } else {
            findVenueForCamera(venueStates, cameraPosition, new ResultCallback<Venue>() {
                @Override
                public void onResult(Venue result) {
                    currentVenue = result;
                    if (result != null) {
                        // A venue still loading is in enteredVenues, so no second entry is started
                        // for it.
                        if (enteredVenues.indexOf(result) > -1) {
                            // 'willEnterInVenue' has already been sent for this venue
                        } else if (currentVenueState != null && currentVenueState.getVenue() == result){
                            if (currentVenueState != null) {
                                // Staying in the same venue only recomputes which floors are
                                // available for the visible region.
                                currentVenueState.updateActiveFloors(map.getProjection().getVisibleRegion());
                            }
                        } else {
                            // enterVenue leaves the current venue first, so moving straight from
                            // one venue to another is handled there.
                            enterVenue(result);
                        }
                    } else if (isInVenue()) {
                        exitVenue();
                    }
                }
            });

        }
    }

    /**
     * Map view the plugin draws in; set by the constructors before anything else runs.
     */
    private MapView mapView;

    @UiThread
    private void setupMap(@NonNull MapboxMap mapboxMap) {

        // Must come first: every later step and setupUi use the map.
        map = mapboxMap;
        // Color ints are ARGB and the hex string starts with the alpha, so dropping two characters
        // turns an opaque 0xFF336699 into #336699. setFollowUserMode parses this string again to
        // tint the button.
        mainColor = "#" + Integer.toHexString(ContextCompat.getColor(mapView.getContext(), R.color.pellatro_main_color)).substring(2);

        // The default icon is used by addMarker and as the end marker in setDirection's default
        // options.
        initDefaultIcon();

        // Handle options
        applyOptions(mapOptions);

        // The plugin is its own camera listener: onCameraMove marks movement and onCameraIdle
        // re-evaluates the venue.
        map.addOnCameraIdleListener(this);
        map.addOnCameraMoveListener(this);
        // Venue layers are added first, because place layers and raster tiles are positioned
        // relative to the venue layer id.
        addVenueLayers();
        addPlaceLayers();

        // Created before any click or location handler can reach it; handleMarkerClick and
        // setLocationProvider use it.
        navigationEngine = new NavigationEngine(mapView, map, this);

        // Click priority: a venue listener returning true stops handling; otherwise a clickable
        // place of the active venue goes to the place listener; otherwise the map listener gets
        // the point with the displayed floor, which is null outside a venue.
        map.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
            @Override
            public void onMapClick(@NonNull LatLng point) {
                boolean handled = false;
                // Check venues
                Venue venue = findVenue(point);
                if (venue != null && venueClickListener != null) {
                    handled = venueClickListener.onVenueClick(venue);
                }
                // Check places
                if (!handled) {
                    Place place = findPlace(point);
                    // The place listener is only called while a venue is active, and returning
                    // false passes the click on to the map listener.
                    if (currentVenueState != null && place != null && placeClickListener != null) {
                        handled = placeClickListener.onPlaceClick(place);
                    }
                    if (!handled && mapClickListener != null) {
                        LatLngFloor latLngFloor = new LatLngFloor(point.getLatitude(),
                                point.getLongitude(),
                                getFloor());
                        mapClickListener.onMapClick(latLngFloor);
                    }
                }
            }
        });

        map.addOnMapLongClickListener(new MapboxMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(@NonNull LatLng point) {
                if (mapLongClickListener != null) {
                    LatLngFloor latLngFloor = new LatLngFloor(point.getLatitude(),
                            point.getLongitude(),
                            getFloor());
                    mapLongClickListener.onMapLongClick(latLngFloor);
                }
            }
        });

        // Plugin markers, direction markers and the app's own listener are told apart in
        // handleMarkerClick.
        map.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(@NonNull com.mapbox.mapboxsdk.annotations.Marker marker) {
                return handleMarkerClick(marker);
            }
        });

        map.setOnPolygonClickListener(new MapboxMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(@NonNull Polygon polygon) {
                if (mapboxPolygonClickListener != null) {
                    mapboxPolygonClickListener.onPolygonClick(polygon);
                }
            }
        });

        map.setOnPolylineClickListener(new MapboxMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(@NonNull Polyline polyline) {
                if (mapboxPolylineClickListener != null) {
                    mapboxPolylineClickListener.onPolylineClick(polyline);
                }
            }
        });

        // Counts move events of one gesture: the first four moves raise touchCount from 0 to 4,
        // the fifth leaves follow mode when a user position exists, and lifting the finger resets
        // the count, so a short jitter during a tap keeps following.
        mapView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_MOVE && touchCount > 3 && userPosition != null) {
                    setFollowUserMode(FollowUserMode.NONE);
                }
                if(event.getAction() == MotionEvent.ACTION_MOVE && touchCount <= 3) {
                    touchCount++;
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    touchCount = 0;
                }
                // Returning false lets the map still handle the touch.
                return false;
            }
        });

        // The follow button is created here, and setFollowUserMode uses it whenever
        // showUserPositionControl is on, so follow mode can only be changed after this call.
        setupUi(mapView);

        // Venue icons that arrived before the map existed are added now; addIconImage posts the
        // actual style change to the main thread.
        for (IconImage icon : pendingIcons) {
            addIconImage(icon);
        }
        pendingIcons.clear();

        // Fills the venue source with the venues loaded before the map existed.
        reloadVenues();

        // After didLoad, the public methods that use the map, the UI or the navigation engine can
        // be called.
        if (didLoadListener != null) {
            didLoadListener.didLoad(this);
        }

        // Update for camera
        updateForCamera(map.getCameraPosition());
    }

    /**
     * Reconnects the location engine when the host resumes; nothing happens before
     * setLocationProvider.
     */
    public void onResume(){
        if (indoorLocationEngine != null && !indoorLocationEngine.isConnected()){
            indoorLocationEngine.activate();
        }
    }

    /**
     * Disconnects the location engine while the host is paused; onResume reactivates it.
     */
    public void onPause(){
        if (indoorLocationEngine != null && indoorLocationEngine.isConnected()){
            indoorLocationEngine.deactivate();
        }
    }

    private int touchCount = 0;
    private String mainColor = "#C51786";

    /**
     * Runs while no venue is active, so changeFloor only stores the floor as pending and
     * setPreferredLanguage only stores the language.
     */
    private void applyOptions(@NonNull MapOptions options) {
        if (options.getFloor() != null) {
            changeFloor(options.getFloor());
        }
        if (options.getLanguage() != null) {
            setPreferredLanguage(options.getLanguage());
        }
    }

    /**
     * One-shot callback used by the internal asynchronous loading chain.
     */
    private interface ResultCallback<T> {
        void onResult(T result);
    }

    /**
     * Called when a refresh of the venues is done.
     */
    public interface OnAsyncTaskReady {
        /**
         * Called after the venue request and the follow-up universe request have finished, whether
         * they succeeded or failed.
         */
        void ready();
    }

    /**
     * Reloads the venue list; new venues are added and known ones keep their state.
     */
    public void refresh(final OnAsyncTaskReady callback) {
        loadVenues(callback);
    }

    /**
     * Fetches venues with the organization and venue filters from mapOptions, creates states for
     * new ids, loads their icons and rebuilds the venue source; the active venue's universes are
     * fetched again before the camera check reruns and the callback fires. It uses the map and the
     * venue source, so it is the variant for after setupMap.
     */
    private void loadVenues(@Nullable final OnAsyncTaskReady callback) {
        // Blocks the venue checks of onCameraIdle until this load has finished.
        venuesLoaded = false;
        ApiFilter.Builder builder = new ApiFilter.Builder();
        if (mapOptions.getOrganizationId() != null) {
            builder.organizationId(mapOptions.getOrganizationId());
        }
        if (mapOptions.getVenueId() != null) {
            builder.venueId(mapOptions.getVenueId());
        }
        ApiFilter filter = builder.build();
        Api.getVenues(filter, new ApiCallback<List<Venue>>() {
            @Override
            public void onSuccess(List<Venue> venues) {
                // A venue already known keeps its existing state; only a new id gets a state, the
                // plugin as listener and a place in the venue list.
                for (Venue venue : venues) {
                    VenueState venueState = venueStates.get(venue.getId());
                    if (venueState == null) {
                        venueState = new VenueState(venue);
                        venueState.setListener(PellatroPlugin.this);
                        PellatroPlugin.this.venues.add(venue);
                        venueStates.put(venue.getId(), venueState);
                    }
                }
                // Icons are requested for the returned venues; URLs already in loadedIcons are
                // skipped inside loadVenueIcons.
                PellatroPlugin.this.loadVenueIcons(venues, new ResultCallback<Object>() {
                    @Override
                    public void onResult(Object result) {
                        // Update the venue source once the venue icons are loaded
                        PellatroPlugin.this.updateVenueSource(PellatroPlugin.this.venues);
                        PellatroPlugin.this.venuesLoaded = true;
                        if (currentVenueState != null) {
                            // The active venue's accessible universes may have changed, for
                            // example after grantAccess, so they are fetched again before the
                            // camera is re-evaluated.
                            Api.getAccessibleUniversesForVenue(currentVenueState.getVenue().getId(), new ApiCallback<List<Universe>>() {
                                @Override
                                public void onSuccess(List<Universe> universes) {
                                    currentVenueState.getVenue().setUniverses(universes);
                                    updateForCamera(map.getCameraPosition());
                                    if (callback != null) {
                                        callback.ready();
                                    }
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    updateForCamera(map.getCameraPosition());
                                    if (callback != null) {
                                        callback.ready();
                                    }
                                }
                            });
                        } else {
                            updateForCamera(map.getCameraPosition());
                            if (callback != null) {
                                callback.ready();
                            }
                        }
                    }
                });

            }

            @Override
            public void onFailure(Throwable t) {
                // On failure the known states stay, venuesLoaded is restored so camera checks
                // resume, and the callback still runs.
                if (venueStates == null) {
                    venueStates = new HashMap<>();
                }
                // The venues loaded before are kept, so camera stops use them again.
                PellatroPlugin.this.venuesLoaded = true;
                if (callback != null) {
                    callback.ready();
                }
            }
        });
    }

    /**
     * Startup variant of loadVenues: it neither touches the venue source nor checks the camera,
     * because the map does not exist yet, and reports true after a successful venue request, false
     * after a failed one.
     */
    private void loadVenuesForInit(@Nullable final ResultCallback<Boolean> callback) {
        venuesLoaded = false;
        ApiFilter.Builder builder = new ApiFilter.Builder();
        if (mapOptions.getOrganizationId() != null) {
            builder.organizationId(mapOptions.getOrganizationId());
        }
        if (mapOptions.getVenueId() != null) {
            builder.venueId(mapOptions.getVenueId());
        }
        ApiFilter filter = builder.build();
        Api.getVenues(filter, new ApiCallback<List<Venue>>() {
            @Override
            public void onSuccess(List<Venue> venues) {
                for (Venue venue : venues) {
                    VenueState venueState = venueStates.get(venue.getId());
                    if (venueState == null) {
                        venueState = new VenueState(venue);
                        venueState.setListener(PellatroPlugin.this);
                        PellatroPlugin.this.venues.add(venue);
                        venueStates.put(venue.getId(), venueState);
                    }
                }
                // Icons fetched here are queued in pendingIcons whenever map is still null.
                PellatroPlugin.this.loadVenueIcons(venues, new ResultCallback<Object>() {
                    @Override
                    public void onResult(Object result) {
                        PellatroPlugin.this.venuesLoaded = true;
                        // No venue can be active before setupMap, so at startup the else branch
                        // calls back.
                        if (currentVenueState != null) {
                            Api.getAccessibleUniversesForVenue(currentVenueState.getVenue().getId(), new ApiCallback<List<Universe>>() {
                                @Override
                                public void onSuccess(List<Universe> universes) {
                                    currentVenueState.getVenue().setUniverses(universes);
                                    if (callback != null) {
                                        callback.onResult(true);
                                    }
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    if (callback != null) {
                                        callback.onResult(true);
                                    }
                                }
                            });
                        } else {
                            if (callback != null) {
                                callback.onResult(true);
                            }
                        }
                    }
                });

            }

            @Override
            public void onFailure(Throwable t) {
                // venuesLoaded stays false after a failed startup request, so camera stops will
                // not look for venues until a refresh completes.
                if (venueStates == null) {
                    venueStates = new HashMap<>();
                }
                // The map still loads, with no venue.
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * Prepares a venue state before it is shown: fills in the preferred language if the venue has
     * none and picks the floor. A followed user's known floor wins; otherwise a pending floor is
     * used and consumed; with neither the state keeps its own active floor.
     */
    private void applyVenueSettings(@NonNull VenueState venueState) {
        if (venueState.getLanguage() == null) {
            venueState.setLanguage(preferredLanguage);
        }
        if (followUserMode != FollowUserMode.NONE && userPosition != null && userPosition.getFloor() != null) { // Follow is defined, we set the active floor to the current position
            venueState.setActiveFloor(userPosition.getFloor());
        } else if (pendingFloor != null){
            venueState.setActiveFloor(pendingFloor);
            pendingFloor = null;
        }
    }

    /**
     * Fetches each distinct icon URL of the given places and connector places that is not loaded
     * yet, and calls back once every request has finished, failures included. The string "null"
     * counts as no icon. With nothing to fetch it calls back at once, on the calling thread.
     */
    private void loadPlaceIcons(@NonNull List<Place> places,
                                @NonNull List<ConnectorPlace> connectorPlaces,
                                @Nullable final ResultCallback<Object> callback) {
        Set<String> urls = new HashSet<>();
        for (Place place : places) {
            if (place.getIcon() != null && !"null".equals(place.getIcon())) {
                urls.add(place.getIcon());
            }
        }
        for (ConnectorPlace connectorPlace : connectorPlaces) {
            if (connectorPlace.getIconUrl() != null && !"null".equals(connectorPlace.getIconUrl())) {
                urls.add(connectorPlace.getIconUrl());
            }
        }
        for (IconImage icon : loadedIcons) {
            if (icon != null) {
                urls.remove(icon.getUrl());
            }
        }

        // Every completion counts once; when the count reaches the number of URLs, for example the
        // third of 3, the request that finished last runs the callback.
        final AtomicInteger nbLoaded = new AtomicInteger(0);
        final Integer nbMax = urls.size();
        if (nbMax == 0) {
            callback.onResult(null);
        } else {
            for (String url : urls) {
                Api.getImage(url, new ApiCallback<IconImage>() {
                    @Override
                    public void onSuccess(IconImage result) {
                        // Unlike the venue loader this adds the icon directly, as it only runs for
                        // a venue being entered, after setupMap.
                        addIconImage(result);

                        if (nbLoaded.incrementAndGet() == nbMax) {
                            callback.onResult(null);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (nbLoaded.incrementAndGet() == nbMax) {
                            callback.onResult(null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same counting scheme as loadPlaceIcons for venue icons; empty URLs are skipped as well, and
     * images that arrive before setupMap are queued instead of added.
     */
    private void loadVenueIcons(@NonNull List<Venue> venues, @Nullable final ResultCallback<Object> callback) {
        Set<String> urls = new HashSet<>();
        for (Venue venue : venues) {
            if (venue.getIcon() != null && !"null".equals(venue.getIcon()) && !"".equals(venue.getIcon())) {
                urls.add(venue.getIcon());
            }
        }
        for (IconImage icon : loadedIcons) {
            urls.remove(icon.getUrl());
        }

        final AtomicInteger nbLoaded = new AtomicInteger(0);
        final Integer nbMax = urls.size();
        if (nbMax == 0) {
            callback.onResult(null);
        } else {
            for (String url : urls) {
                Api.getImage(url, new ApiCallback<IconImage>() {
                    @Override
                    public void onSuccess(IconImage result) {
                        if(map != null){
                            addIconImage(result);
                        } else {
                            pendingIcons.add(result);
                        }

                        if (nbLoaded.incrementAndGet() == nbMax) {
                            callback.onResult(null);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (nbLoaded.incrementAndGet() == nbMax) {
                            callback.onResult(null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Only GeoJSON layers have a style sheet; other layer types and failed requests call back with
     * null, which leaves the layer without style.
     */
    private void loadStyleSheet(@NonNull Layer layer, @Nullable final ResultCallback<StyleSheet> callback) {
        if (layer.getType().equals("GeoJSON")) {
            Api.getStyleSheet(layer.getStyleSheetId(), new ApiCallback<StyleSheet>() {
                @Override
                public void onSuccess(StyleSheet result) {
                    callback.onResult(result);
                }

                @Override
                public void onFailure(Throwable t) {
                    callback.onResult(null);
                }
            });

        } else {
            callback.onResult(null);
        }
    }

    /**
     * Loads one universe of a venue with four parallel requests: accessible universes, layers with
     * their style sheets, places, and connector places. The shared counter nb reaches 4 once each
     * request has finished, successfully or not, and whichever finishes last stores the universe
     * in the venue state. A failed request simply contributes an empty list.
     */
    private void loadUniverseData(@NonNull final VenueState venueState, final Universe universe, @Nullable final ResultCallback<VenueState> callback) {
        final Venue venue = venueState.getVenue();
        final List<Layer> layers = new ArrayList<>();
        final List<Place> places = new ArrayList<>();
        final List<ConnectorPlace> connectorPlaces = new ArrayList<>();
        final AtomicInteger nb = new AtomicInteger(0);
        // Runs after the venue state holds the universe; place icons are requested before the
        // caller is told the universe is ready.
        final ResultCallback<VenueState> finalCallback = new ResultCallback<VenueState>() {
            @Override
            public void onResult(VenueState result) {
                loadPlaceIcons(result.getAllPlaces(), result.getConnectorPlaces(), new ResultCallback<Object>() {
                    @Override
                    public void onResult(Object result) {
                        callback.onResult(venueState);
                    }
                });

            }
        };

        Api.getAccessibleUniversesForVenue(venue.getId(), new ApiCallback<List<Universe>>() {
            @Override
            public void onSuccess(List<Universe> universes) {
                venue.setUniverses(universes);
                // The last completion finishes the load: with places, connectors and layers
                // already done, this call brings nb to 4.
                if (nb.incrementAndGet() == 4) {
                    venueState.addUniverse(universe, places, layers, connectorPlaces);
                    venueStates.put(venue.getId(), venueState);
                    finalCallback.onResult(venueState);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (nb.incrementAndGet() == 4) {
                    venueState.addUniverse(universe, places, layers, connectorPlaces);
                    venueStates.put(venue.getId(), venueState);
                    finalCallback.onResult(venueState);
                }
            }
        });

        Api.getLayers(new ApiFilter.Builder().venueId(venue.getId()).universeId(universe.getId()).build(), new ApiCallback<List<Layer>>() {
            @Override
            public void onSuccess(List<Layer> result) {
                layers.addAll(result);

                // The layers request counts toward nb only after all of its style sheets have
                // answered, so the styles are attached before the universe is stored.
                final AtomicInteger nbStyleSheetLoaded = new AtomicInteger(0);
                final int maxStyleSheet = result.size();
                // Without layers there is no style sheet to wait for
                if (maxStyleSheet == 0 && nb.incrementAndGet() == 4) {
                    venueState.addUniverse(universe, places, layers, connectorPlaces);
                    venueStates.put(venue.getId(), venueState);
                    finalCallback.onResult(venueState);
                }
                for (final Layer layer : result) {
                    loadStyleSheet(layer, new ResultCallback<StyleSheet>() {
                        @Override
                        public void onResult(StyleSheet styleSheet) {
                            if (styleSheet != null) {
                                // A layer whose style sheet is missing stays unstyled, and
                                // addGeoJsonLayer then skips it.
                                layer.setStyleSheet(styleSheet);
                            }
                            if (nbStyleSheetLoaded.incrementAndGet() == maxStyleSheet) {
                                if (nb.incrementAndGet() == 4) {
                                    venueState.addUniverse(universe, places, layers, connectorPlaces);
                                    venueStates.put(venue.getId(), venueState);
                                    finalCallback.onResult(venueState);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t) {

                if (nb.incrementAndGet() == 4) {
                    venueState.addUniverse(universe, places, layers, connectorPlaces);
                    venueStates.put(venue.getId(), venueState);
                    finalCallback.onResult(venueState);
                }
            }
        });

        // Both requests are limited to the same venue and universe. Connector places must be
        // visible; places come whatever their visibility, which getVisiblePlaces checks.
        ApiFilter filter = new ApiFilter.Builder().venueId(venue.getId()).universeId(universe.getId()).isVisible(true).build();

        Api.getPlaces(new ApiFilter.Builder().venueId(venue.getId()).universeId(universe.getId()).build(), new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(List<Place> result) {
                places.addAll(result);
                if (nb.incrementAndGet() == 4) {
                    venueState.addUniverse(universe, places, layers, connectorPlaces);
                    venueStates.put(venue.getId(), venueState);
                    finalCallback.onResult(venueState);
                }
            }

            @Override
            public void onFailure(Throwable t) {

                if (nb.incrementAndGet() == 4) {
                    venueState.addUniverse(universe, places, layers, connectorPlaces);
                    venueStates.put(venue.getId(), venueState);
                    finalCallback.onResult(venueState);
                }
            }
        });

        Api.getConnectorPlaces(filter, new ApiCallback<List<ConnectorPlace>>() {
            @Override
            public void onSuccess(List<ConnectorPlace> result) {
                connectorPlaces.addAll(result);
                if (nb.incrementAndGet() == 4) {
                    venueState.addUniverse(universe, places, layers, connectorPlaces);
                    venueStates.put(venue.getId(), venueState);
                    finalCallback.onResult(venueState);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (nb.incrementAndGet() == 4) {
                    venueState.addUniverse(universe, places, layers, connectorPlaces);
                    venueStates.put(venue.getId(), venueState);
                    finalCallback.onResult(venueState);
                }
            }
        });
    }

    /**
     * Builds the venue-wide part of the display from the layers without floor: tiled layers become
     * raster sources bounded to the layer's box, GeoJSON layers are kept for styling. Floor and
     * place GeoJSON stay null, which makes showDisplayableData record the result as noFloorData
     * and leave the place sources alone. Calls back on the calling thread.
     */
    private void buildDisplayableData(@NonNull final VenueState venueState, @Nullable final ResultCallback<DisplayableData> callback) {
        String venueId = venueState.getVenue().getId();
        String universeId = venueState.getActiveUniverse().getId();

        List<RasterSource> rasterSources = new ArrayList<>();
        List<RasterLayer> rasterLayers = new ArrayList<>();
        List<Layer> geoJsonLayers = new ArrayList<>();

        for (Layer layer : venueState.getLayersWithoutFloor()) {
            if (layer.getType().equals("Tiles")) {
                // The first argument is the TileJSON version and the second the layer's tile URL
                // pattern.
                TileSet tileSet = new TileSet("2.1.0", layer.getTilesUrlTemplate());
                float south = (float) layer.getBounds().getSouthWest().getLatitude();
                float north = (float) layer.getBounds().getNorthEast().getLatitude();
                float west = (float) layer.getBounds().getSouthWest().getLongitude();
                float east = (float) layer.getBounds().getNorthEast().getLongitude();
                // Bounds are given as west, south, east, north, which limits tile requests to the
                // layer's box.
                tileSet.setBounds(west, south, east, north);
                // Source and layer share the layer id at tile size 256; removeRasterLayers later
                // removes these same objects.
                rasterSources.add(new RasterSource(layer.getId(), tileSet, 256));
                rasterLayers.add(new RasterLayer(layer.getId(), layer.getId()));

            }
            if (layer.getType().equals("GeoJSON")) {
                geoJsonLayers.add(layer);
            }
        }

        DisplayableData displayableData = new DisplayableData(rasterSources, rasterLayers, null, null, geoJsonLayers, venueId, universeId, null);

        callback.onResult(displayableData);
    }

    /**
     * Builds the active-floor display: raster and GeoJSON layers from the active layers, plus
     * polygon and symbol GeoJSON for the visible places and active connector places in the venue's
     * language. Runs on the executor, and each interrupt check lets a cancelled build stop without
     * calling back.
     */
    private void buildFullVenueData(@NonNull final VenueState venueState, @Nullable final ResultCallback<DisplayableData> callback) {

        if (venueState == null) {
            return;
        }

        String venueId = venueState.getVenue().getId();
        String universeId = venueState.getActiveUniverse().getId();
        // Needs an active floor; the floor is stamped on the result so showDisplayableData can
        // drop it if the floor has changed meanwhile.
        Double floor = venueState.getActiveFloor().doubleValue();

        List<RasterSource> rasterSources = new ArrayList<>();
        List<RasterLayer> rasterLayers = new ArrayList<>();
        List<Layer> geoJsonLayers = new ArrayList<>();

        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        for (Layer layer : venueState.getActiveLayers()) {
            if (layer.getType().equals("Tiles")) {
                // These tile sets get no bounds, unlike those of buildDisplayableData.
                TileSet tileSet = new TileSet("2.1.0", layer.getTilesUrlTemplate());
                rasterSources.add(new RasterSource(layer.getId(), tileSet, 256));
                rasterLayers.add(new RasterLayer(layer.getId(), layer.getId()));
            }
            if (layer.getType().equals("GeoJSON")) {
                geoJsonLayers.add(layer);
            }
        }

        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        String geoJsonPolygon = null;
        String geoJsonSymbol = null;
        try {
            geoJsonPolygon = GeoJSONBuilder.getGeoJsonPolygonFromPlaces(venueState.getVisiblePlaces(ignoreVisibility));
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            geoJsonSymbol = GeoJSONBuilder.getGeoJsonSymbolFromPlacesAndConnectorPlaces(venueState.getVisiblePlaces(ignoreVisibility), venueState.getActiveConnectorPlaces(), venueState.getLanguage());
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        } catch (JSONException e) {
            // A JSON failure leaves the polygon or symbol GeoJSON null while the layers are still
            // delivered.
            e.printStackTrace();
        }

        // One last check, since an interrupt may arrive after the check that followed the final
        // build step.
        if (!Thread.currentThread().isInterrupted()) {
            DisplayableData displayableData = new DisplayableData(rasterSources, rasterLayers, geoJsonPolygon, geoJsonSymbol, geoJsonLayers, venueId, universeId, floor);
            callback.onResult(displayableData);
        }
    }

    /**
     * Decodes the image bytes on the calling thread, then on the main thread scales the bitmap,
     * adds it to the map style under its URL and records the icon in loadedIcons. The URL is the
     * image name that symbol features refer to. A null icon or one without bytes is ignored.
     */
    private void addIconImage(final IconImage iconImage) {
        if (iconImage != null) {
            if (iconImage.getImageByte() != null) {
                final Bitmap image = BitmapFactory.decodeByteArray(iconImage.getImageByte(), 0, iconImage.getImageByte().length);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        int scaledIconSize = (int) PellatroPlugin.this.dpToPx(20);
                        // Scales to a square of dpToPx(20) pixels, for example 60 by 60 at 480 dpi.
                        // The aspect ratio is not kept.
                        Bitmap scaled = Bitmap.createScaledBitmap(image, scaledIconSize, scaledIconSize, false);
                        PellatroPlugin.this.map.addImage(iconImage.getUrl(), scaled);
                        PellatroPlugin.this.loadedIcons.add(iconImage);
                    }
                });

            }
        }
    }

    /**
     * Styles a GeoJSON layer from its style sheet with a match on each feature's "class" property.
     * Every style class fills one slot in each of the four stop arrays. A layer whose style sheet
     * failed to load is not drawn.
     */
    private void addGeoJsonLayer(@NonNull Layer layer) {
        StyleSheet style = layer.getStyleSheet();
        if (style == null) {
            return;
        }
        Expression.Stop[] fillColorStops = new Expression.Stop[style.getStyleClasses().size()];
        Expression.Stop[] fillOpacityStops = new Expression.Stop[style.getStyleClasses().size()];
        Expression.Stop[] strokeColorStops = new Expression.Stop[style.getStyleClasses().size()];
        Expression.Stop[] strokeOpacityStops = new Expression.Stop[style.getStyleClasses().size()];

        int idx = 0;
        for (StyleClass styleClass : style.getStyleClasses()) {
            // An empty fill color makes the class fill invisible, white at opacity 0; a class with
            // only a stroke color thus shows an outline and no fill.
            if (styleClass.getFillColor().length() > 0) {
                fillColorStops[idx] = Expression.stop(Expression.literal(styleClass.getName()), Expression.literal(styleClass.getFillColor()));
                fillOpacityStops[idx] = Expression.stop(Expression.literal(styleClass.getName()), Expression.literal(styleClass.getFillOpacity()));
            } else {
                fillColorStops[idx] = Expression.stop(Expression.literal(styleClass.getName()), Expression.literal("#FFFFFF"));
                fillOpacityStops[idx] = Expression.stop(Expression.literal(styleClass.getName()), Expression.literal(0.f));
            }

            if (styleClass.getStrokeColor().length() > 0) {
                strokeColorStops[idx] = Expression.stop(Expression.literal(styleClass.getName()), Expression.literal(styleClass.getStrokeColor()));
                strokeOpacityStops[idx] = Expression.stop(Expression.literal(styleClass.getName()), Expression.literal(styleClass.getStrokeOpacity()));
            } else {
                strokeColorStops[idx] = Expression.stop(Expression.literal(styleClass.getName()), Expression.literal("#FFFFFF"));
                strokeOpacityStops[idx] = Expression.stop(Expression.literal(styleClass.getName()), Expression.literal(0.f));
            }



            idx++;
        }

        // Features whose class matches no stop fall back to green at opacity 1.
        Expression fillColor = Expression.match(Expression.get("class"), Expression.color(Color.GREEN), fillColorStops);
        Expression fillOpacity = Expression.match(Expression.get("class"), Expression.literal(1f), fillOpacityStops);
        Expression strokeColor = Expression.match(Expression.get("class"), Expression.color(Color.GREEN), strokeColorStops);
        Expression strokeOpacity = Expression.match(Expression.get("class"), Expression.literal(1f), strokeOpacityStops);

        // The source is keyed by the layer id, which removeGeoJsonLayer also uses to remove it.
        GeoJsonSource source = new GeoJsonSource(layer.getId(), layer.getFeatures());
        // The "fill-" and "line-" prefixes must match those removed in removeGeoJsonLayer.
        FillLayer fillLayer = new FillLayer("fill-" + layer.getId(), layer.getId());
        fillLayer.setProperties(fillColor(fillColor), fillOpacity(fillOpacity));
        LineLayer strokeLayer = new LineLayer("line-" + layer.getId(), layer.getId());
        strokeLayer.setProperties(lineColor(strokeColor), lineOpacity(strokeOpacity));

        // The source goes in first since both layers refer to it by id. Both layers go directly
        // below the place fill layer, the fill and then the stroke, so the outline is drawn over
        // the fill and under the place polygons.
        map.addSource(source);
        map.addLayerBelow(fillLayer, placeFillLayerId);
        map.addLayerBelow(strokeLayer, placeFillLayerId);

    }

    /**
     * Removes layers before their sources, since a source still used by a layer cannot be removed.
     * An exception is caught and printed, which ends the removal at that point.
     */
    private void removeRasterLayers(@NonNull List<RasterLayer> rasterLayers, @NonNull List<RasterSource> rasterSources) {
        try {
            for (RasterLayer layer : rasterLayers) {
                map.removeLayer(layer);
            }
            for (RasterSource source : rasterSources) {
                map.removeSource(source);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes by id the layers and the source named as in addGeoJsonLayer.
     */
    private void removeGeoJsonLayer(Layer layer){
        map.removeLayer(layer.getId());
        map.removeLayer("fill-" + layer.getId());
        map.removeLayer("line-" + layer.getId());
        map.removeSource(layer.getId());
    }

    /**
     * For a venue that is not displayed, only the active universe is set and shown on its next
     * activation. For the displayed venue, floor and venue-wide data are cleared, the universe
     * set, and the venue activated again so its display is rebuilt.
     */
    private void switchUniverse(Universe universe, VenueState venueState) {
        if (venueState != null) {
            //if the venue OF THE DESIRED UNIVERSE is not currently active
            if (venueState != currentVenueState) {
                venueState.setActiveUniverse(universe);
            } else {
                clearDisplayableData(floorData);
                clearDisplayableData(noFloorData);
                venueState.setActiveUniverse(universe);
                activateVenue(venueState);
            }
        }
    }

    /**
     * Starts entering a venue: marks it as entering, leaves the current venue, tells the listener
     * and fetches the accessible universes. The universe shown is the pending one if the venue has
     * it, else one already loaded, else the default universe loaded now. Both branches choose the
     * same way; only success stores the new universe list.
     */
    private void enterVenue(@NonNull final Venue venue) {

        // Added before any asynchronous work, so updateForCamera ignores this venue while it
        // loads.
        enteredVenues.add(venue);
        if (isInVenue()) {
            exitVenue();
        }
        if (venueEnterListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    venueEnterListener.willEnterInVenue(venue);
                }
            });

        }
        // A venue found by the camera comes from venueStates, so its state exists here.
        final VenueState venueState = venueStates.get(venue.getId());

        Api.getAccessibleUniversesForVenue(venue.getId(), new ApiCallback<List<Universe>>() {
            @Override
            public void onSuccess(List<Universe> universes) {
                venue.setUniverses(universes);
                if (pendingUniverse != null && venueState.hasUniverse(pendingUniverse)) {
                    loadUniverseData(venueState, pendingUniverse, new ResultCallback<VenueState>() {
                        @Override
                        public void onResult(VenueState result) {
                            // The pending universe is consumed only once its data has loaded.
                            venueState.setActiveUniverse(pendingUniverse);
                            pendingUniverse = null;
                            activateVenue(venueState);
                        }
                    });
                }
                else if (venueState.getLoadedUniverses().size() > 0) {
                    activateVenue(venueState);
                } else {
                    loadUniverseData(venueState, venueState.getVenue().getDefaultUniverse(), new ResultCallback<VenueState>() {
                        @Override
                        public void onResult(VenueState result) {
                            activateVenue(venueState);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (pendingUniverse != null && venueState.hasUniverse(pendingUniverse)) {
                    loadUniverseData(venueState, pendingUniverse, new ResultCallback<VenueState>() {
                        @Override
                        public void onResult(VenueState result) {
                            venueState.setActiveUniverse(pendingUniverse);
                            pendingUniverse = null;
                            activateVenue(venueState);
                        }
                    });
                }
                else if (venueState.getLoadedUniverses().size() > 0) {
                    activateVenue(venueState);
                } else {
                    loadUniverseData(venueState, venueState.getVenue().getDefaultUniverse(), new ResultCallback<VenueState>() {
                        @Override
                        public void onResult(VenueState result) {
                            activateVenue(venueState);
                        }
                    });
                }
            }
        });
    }

    /**
     * Puts built data on the map only if it still matches the displayed venue and universe and,
     * for floor data, the active floor; results of a superseded build are dropped. Map changes are
     * posted to the main thread, while the record used for clearing is updated right away.
     */
    private void showDisplayableData(final DisplayableData displayableData) {
        if (currentVenueState != null && (currentVenueState.getActiveFloor().equals(displayableData.getFloor()) || displayableData.getFloor() == null) && currentVenueState.getVenue().getId().equals(displayableData.getVenueId()) && currentVenueState.getActiveUniverse().getId().equals(displayableData.getUniverseId())) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (RasterSource source : displayableData.getRasterSources()) {
                        map.addSource(source);
                    }
                    for (RasterLayer layer : displayableData.getRasterLayers()) {
                        // Raster tiles go below the venue symbols and everything drawn above them.
                        map.addLayerBelow(layer, venueLayerId);
                    }

                    // Only floor data carries place GeoJSON; venue-wide data leaves the place
                    // sources as they are.
                    if (displayableData.getFloor() != null) {
                        placeSymbolSource.setGeoJson(displayableData.getGeojsonSymbol());
                        polygonSource.setGeoJson(displayableData.getGeojsonPolygon());
                    }

                    for (Layer layer : displayableData.getGeoJsonLayers()){
                        addGeoJsonLayer(layer);
                    }
                }
            });


            // Recorded so the next clear removes exactly what was added: floor data replaces
            // floorData, venue-wide data replaces noFloorData.
            if (displayableData.getFloor() == null) {
                noFloorData = displayableData;
            } else {
                floorData = displayableData;
            }
        }
    }

    /**
     * Shows markers with no floor or with the given floor and hides the others. A marker's Mapbox
     * handle is created when it is first shown and dropped when it is hidden.
     */
    private void updateMarkersForFloor(Double floor) {
        for (Marker marker : markers) {
            if (marker.getFloor() == null || marker.getFloor().equals(floor)) {
                if (marker.getMarker() == null) {
                    com.mapbox.mapboxsdk.annotations.Marker mapboxMarker = map.addMarker(marker.getMarkerOptions());
                    marker.setMarker(mapboxMarker);
                }
            } else {
                if (marker.getMarker() != null) {
                    map.removeMarker(marker.getMarker());
                    marker.setMarker(null);
                }
            }
        }
    }

    /**
     * Picks the location layer style: out-of-floor when the user has a floor that differs from the
     * displayed one or no floor is displayed, on-floor when the user has no floor or the floors
     * match. A user on floor 1.0 with floor 2.0 shown gets the out-of-floor style.
     */
    private void updateLocationStyle(Double floor) {
        if (userPosition != null && navigationEngine.getLocationLayerPlugin() != null) {
            if (userPosition.getFloor() != null && (floor == null || !floor.equals(userPosition.getFloor()))) {
                navigationEngine.getLocationLayerPlugin().applyStyle(R.style.OutOfFloorLocationLayer);
            } else {
                navigationEngine.getLocationLayerPlugin().applyStyle(R.style.OnFloorLocationLayer);
            }
        }

    }

    /**
     * Spreads a floor change: the floor controller refresh is posted to the main thread, while
     * markers, the location style and the floor listeners are updated on the calling thread. A
     * null floor means no venue.
     */
    private void notifyFloorChange(final Double floor) {
        if (floorController != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    floorController.refresh(floor);
                }
            });
        }
        updateMarkersForFloor(floor);
        updateLocationStyle(floor);
        for (OnFloorChangeListener floorChangeListener : floorChangeListeners) {
            floorChangeListener.onFloorChange(floor);
        }
    }

    /**
     * Rebuilds every venue symbol, passing the current venue, or null, and the preferred language
     * to the builder; it runs whenever the venue list, the active venue or the language changes.
     */
    private void updateVenueSource(List<Venue> venues) {
        try {
            venueSource.setGeoJson(GeoJSONBuilder.getGeoJsonFromVenues(venues, currentVenueState != null ? currentVenueState.getVenue(): null, preferredLanguage));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted to the main thread, where the map's projection is read and the callback runs.
     */
    private void findVenueForCamera(final Map<String, VenueState> states, final CameraPosition cameraPosition, final ResultCallback<Venue> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
                List<Venue> visibleVenues = new ArrayList<>();
                List<Venue> centeredVenues = new ArrayList<>();
                for (Map.Entry<String, VenueState> entry : states.entrySet()) {
                    Venue venue = entry.getValue().getVenue();
                    // A venue parsed without geometry has no shape to be found by.
                    if (venue.getGeometry() == null) {
                        continue;
                    }
                    // intersect returns null when the two bounds do not overlap.
                    if (visibleBounds.intersect(venue.getBounds()) != null) {
                        visibleVenues.add(venue);
                    }
                    // Only the outer ring of the polygon is tested; inner rings are ignored.
                    com.mapbox.geojson.Polygon geometry = (com.mapbox.geojson.Polygon) venue.getGeometry();
                    if (isPointInPolygon(cameraPosition.target, geometry.coordinates().get(0))) {
                        centeredVenues.add(venue);
                    }
                }
                // Zoom is checked again because the camera may have zoomed out after this was
                // posted; below 15 the callback is not called at all.
                if (map.getCameraPosition().zoom >= 15.0) {
                    if (visibleVenues.size() > 0 && centeredVenues.size() == 0) {
                        callback.onResult(visibleVenues.get(0));
                    } else if (centeredVenues.size() > 0) {
                        callback.onResult(centeredVenues.get(0));
                    } else {
                        callback.onResult(null);
                    }
                }
            }
        });
    }

    private void addVenueLayers() {
        venueSource = new GeoJsonSource(venueSourceId);
        map.addSource(venueSource);
        venueLayer = new SymbolLayer(venueLayerId, venueSourceId);
        // Icons and titles come from each feature's marker-symbol and title properties. Text size
        // steps with zoom: 0 below zoom 14, which hides titles, and 12 from zoom 14 on; optional
        // text lets the icon show when its title does not fit.
        venueLayer.setProperties(
                iconImage("{marker-symbol}"),
                textField("{title}"),
                textAnchor("left"),
                textSize(step(zoom(), literal(0.0f), stop(14.f, 12))),
                textOffset(textOffsets),
                textOptional(true),
                textHaloColor("white"),
                textHaloWidth(1.0f),
                textFont(new String[]{"Open Sans Regular"}));
        // Placed below the point annotation layer, so custom markers stay above venue symbols.
        map.addLayerBelow(venueLayer, "com.mapbox.annotations.points");
    }

    /**
     * Draws the venue's hidden places, which is how promoted places are held, in the promoted
     * layer using the venue language or else the preferred one, with no connector places. Ignored
     * for any venue that is not displayed.
     */
    private void updatePromotedSource(VenueState venueState) {
        if (venueState != null) {
            if (venueState == currentVenueState) {
                List<Place> hiddenPlaces = venueState.getHiddenPlaces();
                List<ConnectorPlace> connectorPlaces = new ArrayList<>();
                try {
                    String language = venueState.getLanguage();
                    if (language == null) {
                        language = preferredLanguage;
                    }
                    String geoJson = GeoJSONBuilder.getGeoJsonSymbolFromPlacesAndConnectorPlaces(hiddenPlaces, connectorPlaces, language);
                    if (venueState == currentVenueState) {
                        promotedPlaceSource.setGeoJson(geoJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Outside a venue the floor is only remembered for the next activation. Inside, the floor is
     * set, promoted places redrawn, any running build cancelled and a new floor build submitted;
     * its result first clears the previous floor data and is then shown.
     */
    private void changeFloor(Double floorNumber) {
        if (!isInVenue()) {
            pendingFloor = floorNumber;
        } else {
            currentVenueState.setActiveFloor(floorNumber);
            //this also add hidden place to the source
            updatePromotedSource(currentVenueState);
            if (pendingTask != null) {
                pendingTask.cancel(true);
            }
            pendingTask = executor.submit(new Runnable() {
                @Override
                public void run() {
                    PellatroPlugin.this.buildFullVenueData(currentVenueState, new ResultCallback<DisplayableData>() {
                        @Override
                        public void onResult(DisplayableData displayableData) {
                            PellatroPlugin.this.clearDisplayableData(PellatroPlugin.this.floorData);
                            PellatroPlugin.this.showDisplayableData(displayableData);
                        }
                    });
                }
            });
            // Listeners hear of the active floor before the background build has finished.
            notifyFloorChange(currentVenueState.getActiveFloor());
        }
    }

    /**
     * Looks for a clickable place at the point, checking the symbol layer before the fill layer
     * and only the first rendered feature of each. The feature's id property is looked up among
     * the active venue's places, and ignoreClickable lets non-clickable places through.
     */
    private Place findPlace(LatLng latLng) {
        PointF pointf = map.getProjection().toScreenLocation(latLng);
        List<Feature> results = map.queryRenderedFeatures(pointf, placeSymbolLayerId);
        // Check the feature can be handled by the Plugin
        if (results.size() > 0) {
            Feature feature = results.get(0);
            Place place = currentVenueState.getPlacesById().get(feature.getStringProperty("id"));
            if (place != null && (place.getClickable() || ignoreClickable)) {
                return place;
            }
        }

        // Check the feature can be handled by the Plugin
        results = map.queryRenderedFeatures(pointf, placeFillLayerId);
        if (results.size() > 0) {
            Feature feature = results.get(0);
            Place place = currentVenueState.getPlacesById().get(feature.getStringProperty("id"));
            if (place != null && (place.getClickable() || ignoreClickable)) {
                return place;
            }
        }


        return null;
    }

    /**
     * Shows the attribution links in a dialog. Each link first targets one fixed browser package
     * and, if that app is missing, clears the package so any app able to view the link opens it;
     * the new-task flag is required when the context is not an activity.
     */
    private void showAttributionDialog() {
        final View attributionView;
        final AlertDialog.Builder builder = new AlertDialog.Builder(mapView.getContext());
        final LayoutInflater inflater = (LayoutInflater) mapView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        attributionView = inflater.inflate(R.layout.attribution_layout, null);

        TextView mapboxTV = attributionView.findViewById(R.id.mapbox_link_tv);
        mapboxTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mapbox.com/about/maps/"));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.setPackage("com.android.chrome");
                try {
                    attributionView.getContext().startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                    // Chrome browser presumably not installed so allow user to choose instead
                    browserIntent.setPackage(null);
                    attributionView.getContext().startActivity(browserIntent);
                }
            }
        });

        TextView openStreetMapsTV = attributionView.findViewById(R.id.openstreetmap_link_tv);
        openStreetMapsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.openstreetmap.org/about/"));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.setPackage("com.android.chrome");
                try {
                    attributionView.getContext().startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                    // Chrome browser presumably not installed so allow user to choose instead
                    browserIntent.setPackage(null);
                    attributionView.getContext().startActivity(browserIntent);
                }
            }
        });

        TextView openMapTilesTV = attributionView.findViewById(R.id.openmaptile_link_tv);
        openMapTilesTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://openmaptiles.org"));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.setPackage("com.android.chrome");
                try {
                    attributionView.getContext().startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                    // Chrome browser presumably not installed so allow user to choose instead
                    browserIntent.setPackage(null);
                    attributionView.getContext().startActivity(browserIntent);
                }
            }
        });

        TextView pellatroTV = attributionView.findViewById(R.id.pellatro_link_tv);
        pellatroTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/"));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.setPackage("com.android.chrome");
                try {
                    attributionView.getContext().startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                    // Chrome browser presumably not installed so allow user to choose instead
                    browserIntent.setPackage(null);
                    attributionView.getContext().startActivity(browserIntent);
                }
            }
        });

        builder.setView(attributionView);
        builder.create().show();
    }

    /**
     * Creates the default marker icon from a drawable; markers and direction end markers share it.
     */
    private void initDefaultIcon() {
        defaultIcon = IconFactory.getInstance(mapView.getContext()).fromBitmap(Utils.getBitmap(mapView.getContext(), R.drawable.pink_marker, 60, 160));
    }

    /**
     * Finishes entering a venue. If the camera has meanwhile moved to another venue or zoomed out,
     * currentVenue differs and only the exit listener is told. Otherwise the venue becomes
     * current, its floors are computed for the visible region, one executor job builds venue-wide
     * and then floor data, listeners are told on the main thread and the venue source is rebuilt.
     */
    private void activateVenue(final VenueState venueState) {

        // Entry is over either way, so updateForCamera may start it again later.
        enteredVenues.remove(venueState.getVenue());
        // Language and floor are settled before any data is built.
        applyVenueSettings(venueState);

        if (currentVenue != venueState.getVenue()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (venueExitListener != null) {
                        venueExitListener.onVenueExit(venueState.getVenue());
                    }
                }
            });

        } else {
            currentVenueState = venueState;
            currentVenueState.updateActiveFloors(map.getProjection().getVisibleRegion());

            // Cancels a build for an earlier venue or floor so its data is not shown.
            if (pendingTask != null) {
                pendingTask.cancel(true);
            }

            // Both builds run in order in one job, so the venue-wide layers are queued for the map
            // before the floor data.
            pendingTask = executor.submit(new Runnable() {
                @Override
                public void run() {
                    PellatroPlugin.this.buildDisplayableData(currentVenueState, new ResultCallback<DisplayableData>() {
                        @Override
                        public void onResult(DisplayableData displayableData) {
                            PellatroPlugin.this.showDisplayableData(displayableData);
                        }
                    });
                    PellatroPlugin.this.buildFullVenueData(currentVenueState, new ResultCallback<DisplayableData>() {
                        @Override
                        public void onResult(DisplayableData displayableData) {
                            PellatroPlugin.this.showDisplayableData(displayableData);
                        }
                    });
                }
            });
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (venueEnterListener != null) {
                        venueEnterListener.onVenueEnter(venueState.getVenue());
                    }
                    // The floor controller and floor listeners learn the floor after the enter
                    // listener has run.
                    notifyFloorChange(currentVenueState.getActiveFloor());
                }
            });

            // Rebuilds the venue symbols with the new current venue.
            reloadVenues();
        }
    }

    /**
     * Creates the place sources and layers around the venue layer. From bottom to top the result
     * is venue symbols, place fill, place stroke, place symbols, promoted symbols; addLayerAbove
     * inserts directly above its reference, so the fill, added above the venue layer after the
     * symbols, ends up below them.
     */
    private void addPlaceLayers() {
        placeSymbolSource = new GeoJsonSource(placeSymbolSourceId);
        map.addSource(placeSymbolSource);
        placeSymbolLayer = new SymbolLayer(placeSymbolLayerId, placeSymbolSourceId);
        placeSymbolLayer.setProperties(
                iconImage("{marker-symbol}"),
                textField("{title}"),
                textAnchor("left"),
                textSize(12.0f),
                textOffset(textOffsets),
                textHaloColor("white"),
                textHaloWidth(1.0f),
                textFont(new String[]{"Open Sans Regular"}));
        map.addLayerAbove(placeSymbolLayer, venueLayerId);

        promotedPlaceSource = new GeoJsonSource("promoteplace-symbol-source");
        map.addSource(promotedPlaceSource);
        promotedPlaceLayer = new SymbolLayer("promoteplace-symbol-layer", "promoteplace-symbol-source");
        promotedPlaceLayer.setProperties(
                iconImage("{marker-symbol}"),
                textField("{title}"),
                textAnchor("left"),
                textSize(12.0f),
                textOffset(textOffsets),
                textHaloColor("white"),
                textHaloWidth(1.0f),
                textFont(new String[]{"Open Sans Regular"}));
        map.addLayerAbove(promotedPlaceLayer, placeSymbolLayerId);

        polygonSource = new GeoJsonSource(placeFillSourceId);
        map.addSource(polygonSource);
        placeFillLayer = new FillLayer(placeFillLayerId, placeFillSourceId);
        placeStrokeLayer = new LineLayer(placeStrokeLayerId, placeFillSourceId);
        map.addLayerAbove(placeFillLayer, venueLayerId);
        map.addLayerAbove(placeStrokeLayer, placeFillLayerId);

        // Data-driven: each polygon feature carries its own fillColor, fillOpacity, strokeColor
        // and strokeOpacity properties.
        Expression fillColor = Expression.get("fillColor");
        Expression fillOpacity = Expression.get("fillOpacity");
        Expression strokeColor = Expression.get("strokeColor");
        Expression strokeOpacity = Expression.get("strokeOpacity");

        placeFillLayer.setProperties(fillColor(fillColor), fillOpacity(fillOpacity));
        placeStrokeLayer.setProperties(lineColor(strokeColor), lineOpacity(strokeOpacity));
    }

    /**
     * Rebuilds the polygon source of the displayed venue: the visible places are read on the
     * calling thread, the GeoJSON is built on a background thread and applied only if the venue is
     * still current.
     */
    private void updatePlaceFillSource(@NonNull final VenueState venueState) {
        if (venueState != null) {
            if (venueState == currentVenueState) {
                final List<Place> visiblePlaces = venueState.getVisiblePlaces(ignoreVisibility);
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String geoJson = GeoJSONBuilder.getGeoJsonPolygonFromPlaces(visiblePlaces);
                            if (venueState == currentVenueState) {
                                polygonSource.setGeoJson(geoJson);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Same pattern for the symbols, with a per-floor cache in the venue state: a cached GeoJSON is
     * reused; otherwise it is built in the venue language or the preferred one and stored for that
     * floor.
     */
    private void updatePlaceSymbolSource(final VenueState venueState) {
        // Venue state may have been invalidated, we check it is still the current one
        if (venueState != null) {
            if (venueState == currentVenueState) {
                final List<Place> visiblePlaces = venueState.getVisiblePlaces(ignoreVisibility);
                final List<ConnectorPlace> activeConnectorPlaces = venueState.getActiveConnectorPlaces();
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Per-floor cache of the symbol GeoJSON. Callers clear it with
                            // clearCachedSymbolGeoJson whenever language or styles change, or
                            // the stale cache would be shown.
                            String cachedGeoJson = venueState.getCachedSymbolGeoJson(venueState.getActiveFloor());
                            if (cachedGeoJson != null) {
                                if (venueState == currentVenueState) {
                                    placeSymbolSource.setGeoJson(cachedGeoJson);
                                }
                            } else {
                                String language = venueState.getLanguage();
                                if (language == null) {
                                    language = preferredLanguage;
                                }
                                String geoJson = GeoJSONBuilder.getGeoJsonSymbolFromPlacesAndConnectorPlaces(visiblePlaces, activeConnectorPlaces, language);
                                venueState.setCachedSymbolGeoJson(venueState.getActiveFloor(), geoJson);
                                if (venueState == currentVenueState) {
                                    placeSymbolSource.setGeoJson(geoJson);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }
    }

    /**
     * Being in a venue means one has been activated, not merely found by the camera.
     */
    private boolean isInVenue() {
        return currentVenueState != null;
    }

    /**
     * Leaves the displayed venue: resets the floor controller, clears floor and venue-wide data,
     * empties the active floors, drops currentVenueState and reports a null floor. The exit
     * listener and an empty floor list follow on the main thread, and the venue source is rebuilt
     * with no current venue. Does nothing outside a venue.
     */
    private void exitVenue() {
        if (currentVenueState != null) {
            if (floorController != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        floorController.reset();
                    }
                });
            }
            clearDisplayableData(floorData);
            clearDisplayableData(noFloorData);

            // The venue is captured before the state is dropped, for the posted exit callback.
            final Venue venue = currentVenueState.getVenue();
            currentVenueState.setActiveFloors(new ArrayList<Double>());
            currentVenueState = null;

            notifyFloorChange(null);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (venueExitListener != null) {
                        venueExitListener.onVenueExit(venue);
                    }
                    if (floorController != null) {
                        floorController.reset();
                    }
                    if (floorsChangeListener != null) {
                        floorsChangeListener.onFloorsChange(new ArrayList<Double>());
                    }
                    for (OnFloorChangeListener floorChangeListener : floorChangeListeners) {
                        floorChangeListener.onFloorChange(null);
                    }
                }
            });
            reloadVenues();
        }
    }

    /**
     * Empties both place sources; raster and GeoJSON layers are removed separately.
     */
    private void clearGeoJsonSources() {
        clearPlaceSymbolSource();
        clearPlaceFillSource();
    }

    private void reloadVenues() {
        updateVenueSource(venues);
    }

    /**
     * An empty feature collection removes every place symbol while the source and layer stay.
     */
    private void clearPlaceSymbolSource() {
        placeSymbolSource.setGeoJson("{\"type\":\"FeatureCollection\", \"features\":[]}");
    }

    private void clearPlaceFillSource() {
        polygonSource.setGeoJson("{\"type\":\"FeatureCollection\", \"features\":[]}");
    }

    /**
     * On the main thread, empties the place sources, then removes the raster and GeoJSON layers
     * recorded in the given data. With null, for example before anything was shown, only the
     * sources are emptied.
     */
    private void clearDisplayableData(@Nullable final DisplayableData displayableData) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                clearGeoJsonSources();
                if (displayableData != null && displayableData.getRasterSources() != null && displayableData.getRasterLayers() != null) {
                    removeRasterLayers(displayableData.getRasterLayers(), displayableData.getRasterSources());
                }
                if (displayableData != null){
                    for (Layer layer: displayableData.getGeoJsonLayers()){
                        removeGeoJsonLayer(layer);
                    }
                }
            }
        });
    }

    /**
     * Ray casting on latitude and longitude. An edge counts when it straddles the point's
     * longitude and the point lies below the crossing. For example, for the square with corners
     * (0,0) and (2,2) and a point at (1,1), only the top edge counts, giving 1, which means inside.
     */
    private boolean isPointInPolygon(LatLng point, List<Point> vertices) {
        //ray casting alg for detecting point in polygon

        PointF screenPoint = map.getProjection().toScreenLocation(point);
        double xOut = screenPoint.x;
        double yOut =  screenPoint.y;
        double latitude = point.getLatitude();
        double longitude = point.getLongitude();

        int intersectCount = 0;
        // k trails j by one and starts at the last vertex, so the pairs cover every edge,
        // including the one that closes the ring.
        for (int j = 0, k = vertices.size() - 1; j < vertices.size(); k = j++) {

            LatLng jLatLng = new LatLng(vertices.get(j).latitude(), vertices.get(j).longitude());
            LatLng kLatLng = new LatLng(vertices.get(k).latitude(), vertices.get(k).longitude());
            PointF jP = map.getProjection().toScreenLocation(jLatLng);
            double xJ = jP.x;
            double yJ = jP.y;
            PointF kP = map.getProjection().toScreenLocation(kLatLng);
            double xK = kP.x;
            double yK = kP.y;
            double latJ = vertices.get(j).latitude();
            double lngJ = vertices.get(j).longitude();
            double latK = vertices.get(k).latitude();
            double lngK = vertices.get(k).longitude();
            // The first test keeps edges whose ends lie on opposite sides of the point's
            // longitude, which also keeps the division away from zero; the second counts the edge
            // when the point's latitude is below the edge at that longitude.
            if ((lngJ > longitude) != (lngK > longitude) &&
                    (latitude < (latK - latJ) * (longitude - lngJ) / (lngK - lngJ) + latJ))
            intersectCount++;
        }
        return ((intersectCount % 2) == 1); // odd = inside, even = outside;
    }

    /**
     * Resolves a marker click in order: a plugin marker goes to markerClickListener, a direction
     * marker switches to its target floor and ends follow mode, anything else goes to the app's
     * Mapbox listener. The return value tells Mapbox whether the click was consumed, and it is
     * true when no app listener is set.
     */
    private boolean handleMarkerClick(@NonNull com.mapbox.mapboxsdk.annotations.Marker marker) {
        boolean stopPropagation = false;

        for (Marker m : markers) {
            if (m.getMarker() != null && m.getMarker().equals(marker)) {
                //intercept the click
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(m);
                    stopPropagation = true;
                    break;
                }
            }
        }
        if (!stopPropagation) {
            for (DirectionMarker m : navigationEngine.getDirectionMarkers()){

                if (m.getMarker().equals(marker)) {
                    changeFloor(m.getToFloor());
                    setFollowUserMode(FollowUserMode.NONE);
                    return true;
                }
            }
        }

        return stopPropagation || mapboxMarkerClickListener == null || mapboxMarkerClickListener.onMarkerClick(marker);
    }

    // Custom listeners/interfaces

    /**
     * Callback called when the displayed floor has changed.
     * <p>
     * Use {@link PellatroPlugin#addOnFloorChangeListener(OnFloorChangeListener)} to add a listener.</p>
     */
    public interface OnFloorChangeListener {

        /**
         * Called when the floor has been changed, or with null when the venue is left.
         *
         * @param floor
         */
        void onFloorChange(Double floor);
    }

    /**
     * Use {@link PellatroPlugin#setOnMarkerClickListener(OnMarkerClickListener)}</p>
     */
    public interface OnMarkerClickListener {

        /**
         * Called when a marker added with the API is clicked.
         * <p>
         * This marker is created using the API, this is the plugin wrapper of the marker</p>
         *
         * @param marker
         */
        void onMarkerClick(Marker marker);
    }

    /**
     * Use {@link PellatroPlugin#setOnVenueClickListener(OnVenueClickListener)}</p>
     */
    public interface OnVenueClickListener {

        /**
         * Called when a venue is clicked.
         *
         * @param venue
         * @return true if the click has been handled.
         */
        boolean onVenueClick(Venue venue);
    }

    /**
     * Use {@link PellatroPlugin#setOnPlaceClickListener(OnPlaceClickListener)}</p>
     */
    public interface OnPlaceClickListener {
        /**
         * Called when a place is clicked.
         * <p>
         * This function gets called for both markers and polygons.</p>
         *
         * @param place
         */
        boolean onPlaceClick(Place place);
    }

    /**
     * Use {@link PellatroPlugin#setOnMapLongClickListener(OnMapLongClickListener)}</p>
     */
    public interface OnMapLongClickListener {

        /**
         * Called when map is long clicked.</p>
         *
         * @param point
         */
        void onMapLongClick(LatLngFloor point);
    }

    /**
     * Use {@link PellatroPlugin#setOnMapClickListener(OnMapClickListener)}</p>
     */
    public interface OnMapClickListener {

        /**
         * Called when map is clicked.</p>
         *
         * @param point
         */
        void onMapClick(LatLngFloor point);
    }

    /**
     * Use {@link PellatroPlugin#setOnVenueEnterListener(OnVenueEnterListener)}</p>
     */
    public interface OnVenueEnterListener {

        /**
         * Posted as soon as the camera finds a venue, before its universe and places load.
         * onVenueEnter follows only if the camera is still on that venue when loading ends;
         * otherwise onVenueExit is called.
         */
        void willEnterInVenue(Venue venue);
        /**
         * Called when the venue has been entered and its data is displayed.</p>
         *
         * @param venue
         */
        void onVenueEnter(Venue venue);
    }

    /**
     * Use {@link PellatroPlugin#setOnVenueExitListener(OnVenueExitListener)}</p>
     */
    public interface OnVenueExitListener {

        /**
         * Called when user has left the venue.</p>
         *
         * @param venue
         */
        void onVenueExit(Venue venue);
    }

    /**
     * Use {@link PellatroPlugin#setOnFloorsChangeListener(OnFloorsChangeListener)}</p>
     */
    public interface OnFloorsChangeListener {

        /**
         * Called when the list of available floors has changed.</p>
         *
         * @param floors
         */
        void onFloorsChange(List<Double> floors);
    }

    /**
     * Use {@link PellatroPlugin#setOnFollowUserModeChangeListener(OnFollowUserModeChange)}</p>
     */
    public interface OnFollowUserModeChange {

        /**
         * Called when the user enter/exit a follow user mode.</p>
         *
         * @param mode
         */
        void followUserModeChange(int mode);
    }

    /**
     * Use {@link PellatroPlugin#setOnDidLoadListener(OnDidLoadListener)}</p>
     */
    public interface OnDidLoadListener {

        /**
         * Called when the map has loaded and all plugin's functions can be used.</p>
         *
         * @param pellatroPlugin
         */
        void didLoad(PellatroPlugin pellatroPlugin);
    }

    // Public setters/getters

    /**
     * Gets invoked while zooming or panning towards a position.
     */
    @Override
    public void onCameraMove() {
        // Holds back compass-driven camera turns until onCameraIdle.
        cameraMoving = true;
    }

    /**
     * Shows or hides the custom markers for the current floor when a marker position changes.
     */
    @Override
    public void onMarkerPositionChange() {
        // Reruns the floor filter over every marker with the displayed floor, adding or removing
        // Mapbox markers as needed.
        updateMarkersForFloor(getFloor());
    }

    /**
     * Called by a venue state when its available floors change; only the displayed venue updates
     * the controller and the floors listener, on the main thread.
     */
    @Override
    public void onActiveFloorsChange(VenueState venueState, final List<Double> floors) {
        if (currentVenueState == venueState) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (floorController != null) {
                        floorController.setFloors(floors, currentVenueState.getActiveFloor());
                    }
                    if (floorsChangeListener != null) {
                        floorsChangeListener.onFloorsChange(floors);
                    }
                }
            });
        }
    }

    /**
     * Use {@link PellatroPlugin#getMapboxPolygonClickListener()}</p>
     */
    public MapboxMap.OnPolygonClickListener getMapboxPolygonClickListener() {
        return mapboxPolygonClickListener;
    }

    /**
     * Use {@link PellatroPlugin#setMapboxPolygonClickListener(MapboxMap.OnPolygonClickListener)}</p>
     */
    public void setMapboxPolygonClickListener(MapboxMap.OnPolygonClickListener mapboxPolygonClickListener) {
        this.mapboxPolygonClickListener = mapboxPolygonClickListener;
    }

    /**
     * Use {@link PellatroPlugin#getMapboxPolylineClickListener()}</p>
     */
    public MapboxMap.OnPolylineClickListener getMapboxPolylineClickListener() {
        return mapboxPolylineClickListener;
    }

    /**
     * Use {@link PellatroPlugin#setMapboxPolylineClickListener(MapboxMap.OnPolylineClickListener)}</p>
     */
    public void setMapboxPolylineClickListener(MapboxMap.OnPolylineClickListener mapboxPolylineClickListener) {
        this.mapboxPolylineClickListener = mapboxPolylineClickListener;
    }

    /**
     * Use {@link PellatroPlugin#getMapboxMarkerClickListener()}</p>
     */
    public MapboxMap.OnMarkerClickListener getMapboxMarkerClickListener() {
        return mapboxMarkerClickListener;
    }

    /**
     * Use {@link PellatroPlugin#setMapboxMarkerClickListener(MapboxMap.OnMarkerClickListener)}</p>
     */
    public void setMapboxMarkerClickListener(MapboxMap.OnMarkerClickListener mapboxMarkerClickListener) {
        this.mapboxMarkerClickListener = mapboxMarkerClickListener;
    }

    /**
     * Invoked when the camera stops moving; updates the displayed venue once the venues are loaded.
     */
    @Override
    public void onCameraIdle() {
        // Cleared before the venue check so compass turns resume even while venues are still
        // loading.
        cameraMoving = false;
        // Until the venue list is loaded, camera stops do not look for venues.
        if (venuesLoaded) {
            updateForCamera(map.getCameraPosition());
        }
    }


    /**
     * Sets a callback to be invoked when the user clicks a place.
     *
     * @param listener a {@link OnPlaceClickListener} for listening to place click events.
     */
    public void setOnPlaceClickListener(OnPlaceClickListener listener) {
        this.placeClickListener = listener;
    }

    /**
     * Sets a callback to be invoked when the user clicks a venue.
     *
     * @param listener a {@link OnVenueClickListener} for listening to venue click events.
     */
    public void setOnVenueClickListener(OnVenueClickListener listener) {
        this.venueClickListener = listener;
    }

    /**
     * Sets a callback to be invoked when the user long-clicks the map.
     *
     * @param listener a {@link OnMapLongClickListener} for listening to long click events.
     */
    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.mapLongClickListener = listener;
    }

    /**
     * Sets a callback to be invoked when the user clicks the map.
     *
     * @param listener a {@link OnMapClickListener} for listening to click events.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    /**
     * Sets a callback to be invoked when the map and all its styles are loaded.
     *
     * @param listener a {@link OnDidLoadListener} for listening to load event.
     */
    public void setOnDidLoadListener(OnDidLoadListener listener) {
        didLoadListener = listener;
    }

    /**
     * Sets a callback to be invoked when the user enters a venue.
     *
     * @param listener a {@link OnVenueEnterListener} for listening to venue enter event.
     */
    public void setOnVenueEnterListener(OnVenueEnterListener listener) {
        venueEnterListener = listener;
    }

    /**
     * Sets a callback to be invoked when the user leaves a venue.
     *
     * @param listener a {@link OnVenueExitListener} for listening to venue exit event.
     */
    public void setOnVenueExitListener(OnVenueExitListener listener) {
        venueExitListener = listener;
    }

    /**
     * Sets a callback to be invoked when the user clicks one of the custom markers.
     *
     * @param listener a {@link OnMarkerClickListener} for listening to marker click event.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Sets a callback to be invoked when the list of floors has changed.
     *
     * @param listener a {@link OnFloorsChangeListener} for listening to floors change event.
     */
    public void setOnFloorsChangeListener(OnFloorsChangeListener listener) {
        floorsChangeListener = listener;
    }

    /**
     * Get the current activated floor.
     */
    public Double getFloor() {
        // Null outside a venue.
        return isInVenue() ? currentVenueState.getActiveFloor() : null;
    }

    /**
     * Enables to center the map on a given place. Select the place's floor if different from the current one.
     *
     * @param place the place you want to center the map on.
     */
    public void centerOnPlace(@NonNull Place place) {
        // Fits the place bounds with 10 px padding. If that fit would zoom out below 15, the venue
        // threshold of updateForCamera, the camera goes to the fit's center at 15.2 instead, so
        // the venue is entered.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(place.getBounds(), 10);

        //Here we want a zoom level higher than 15
        CameraPosition cameraPosition = cameraUpdate.getCameraPosition(map);
        if (cameraPosition != null && cameraPosition.zoom < 15) {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(cameraPosition.target, 15.2);
        }

        // Called before the camera moves; outside a venue the floor becomes pending and is applied
        // when the venue is activated.
        changeFloor(place.getFloor());
        map.animateCamera(cameraUpdate);
    }

    /**
     * Enables to center the map on a given venue.
     *
     * @param venue the venue you want to center the map on.
     */
    public void centerOnVenue(@NonNull Venue venue) {

        // if the venue has a default center
        if (venue.getDefaultCenter() != null) {
            double zoom;
            // Uses the venue's default center with its default zoom, or 16 when none is set; the
            // floor is not changed.
            if (venue.getDefaultZoom() != null) {
                zoom = venue.getDefaultZoom();
            } else {
                zoom = 16;
            }
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(venue.getDefaultCenter(), zoom);
            map.animateCamera(cameraUpdate);
        }

        // As a fallback we use the venue bounds
        else {
            // Fits the bounds with the same 15.2 minimum as centerOnPlace.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(venue.getBounds(), 10);
            //Here we want a zoom level higher than 15
            CameraPosition cameraPosition = cameraUpdate.getCameraPosition(map);
            if (cameraPosition != null && cameraPosition.zoom < 15) {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(cameraPosition.target, 15.2);
            }

            map.animateCamera(cameraUpdate);
        }
    }

    /**
     * Returns the top padding in pixels.
     *
     * @return the padding of the map.
     */
    public int getTopPadding() {
        return uiSettings.topPadding;
    }

    /**
     * Sets the top padding in pixels.
     *
     * @param topPadding
     */
    public void setTopPadding(int topPadding) {
        // Each padding setter stores its value, then updatePadding reapplies all four, which needs
        // setupUi to have run.
        uiSettings.topPadding = topPadding;
        updatePadding();
    }

    /**
     * Returns the bottom padding in pixels.
     *
     * @return the padding of the map.
     */
    public int getBottomPadding() {
        return uiSettings.bottomPadding;
    }

    /**
     * Sets the bottom padding in pixels.
     *
     * @param bottomPadding
     */
    public void setBottomPadding(int bottomPadding) {
        uiSettings.bottomPadding = bottomPadding;
        updatePadding();
    }

    /**
     * Returns the right padding in pixels.
     *
     * @return the padding of the map.
     */
    public int getRightPadding() {
        return uiSettings.rightPadding;
    }

    /**
     * Sets the right padding in pixels.
     *
     * @param rightPadding
     */
    public void setRightPadding(int rightPadding) {
        uiSettings.rightPadding = rightPadding;
        updatePadding();
    }

    /**
     * Returns the left padding in pixels.
     *
     * @return the padding of the map.
     */
    public int getLeftPadding() {
        return uiSettings.leftPadding;
    }


    /**
     * Sets the left padding in pixels.
     *
     * @param leftPadding
     */
    public void setLeftPadding(int leftPadding) {
        uiSettings.leftPadding = leftPadding;
        updatePadding();
    }

    /**
     * Applies the padding to the overlay, adds it to the compass margins, and limits the floor
     * controller to the height left. A map 1800 px high with a 30 px button margin and no padding
     * leaves 1770; with the compass, margins of 20 and 20 and a 100 px compass leave 1770 - 40 -
     * 100 - 200 = 1430.
     */
    private void updatePadding() {
        if (uiSettings.isPellatroCompassEnabled()){
            map.getUiSettings().setCompassMargins(uiSettings.compassLeftMargin+uiSettings.leftPadding, uiSettings.compassTopMargin+uiSettings.topPadding, uiSettings.compassRightMargin+uiSettings.rightPadding, uiSettings.compassBottomMargin+uiSettings.bottomPadding);
        }
        uiLayout.setPadding(uiSettings.leftPadding, uiSettings.topPadding, uiSettings.rightPadding, uiSettings.bottomPadding);
        if (floorController != null) {

            int availableSpace = mapView.getHeight() - uiSettings.followUserModeButtonBottomMargin - uiSettings.bottomPadding - uiSettings.topPadding;

            if (uiSettings.isPellatroCompassEnabled()){
                CompassView compassView = mapView.findViewById(R.id.compassView);
                availableSpace = availableSpace - uiSettings.compassTopMargin - uiSettings.compassBottomMargin - compassView.getHeight() - 200;
            }

            floorController.setMaxHeight(availableSpace);
            floorController.requestLayout();
        }
    }

    /**
     * Returns the preferred language for the venues you enter.
     * <p>
     * This language applies only if the venue contains information in this language. You can override it on the venue level using {@link PellatroPlugin#setLanguageForVenue(String, Venue)}.</p>
     *
     * @return preferred language as ISO 639-1 country code.
     */
    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    /**
     * Set the preferred language of the display places names.
     * <p>
     * This language applies only if the venue contains information in this language. You can override it on the venue level using {@link PellatroPlugin#setLanguageForVenue(String, Venue)}.</p>
     *
     * @param language - language as ISO 639-1 country code.
     */
    public void setPreferredLanguage(@NonNull String language) {
        // Outside a venue the new language only reaches venues activated later without a language
        // of their own, and the venue titles change on the next venue source rebuild.
        preferredLanguage = language;
        if (isInVenue()) {
            // Cached symbols hold titles in the old language, so the cache is cleared before the
            // rebuild, which uses the venue's own language when it has one; reloadVenues retitles
            // the venue symbols.
            currentVenueState.clearCachedSymbolGeoJson();
            refreshVenuePlaces(currentVenueState);
            reloadVenues();
        }
    }

    /**
     * Attempts to grant access to a private place/universe using the given access code.
     *
     * @param code     - Access code to be used.
     * @param callback - A {@link ApiCallback} callback that notifies you when the asynchronous operation is completed.
     */
    public void grantAccess(@NonNull String code, @NonNull final ApiCallback<Boolean> callback) {
        // After the server answers, the venues are refreshed so newly granted venues and universes
        // appear, and the callback gets the answer only once the refresh is done. A failed refresh
        // still leads to onSuccess, since refresh always calls ready.
        Api.getAccess(code, new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean accessAdded) {
                refresh(new OnAsyncTaskReady() {
                    @Override
                    public void ready() {
                        callback.onSuccess(accessAdded);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Enables the user to change the displayed universe for the current venue.
     *
     * @param universe the universe you want to display.
     */
    public void setUniverse(@NonNull Universe universe) {
        // For a universe the displayed venue lacks, or outside a venue, the universe waits in
        // pendingUniverse for the next entered venue that has it.
        if (currentVenueState != null && currentVenueState.hasUniverse(universe)) {
            setUniverseForVenue(universe, currentVenueState.getVenue());
        } else {
            pendingUniverse = universe;
        }
    }

    public void setFloor(@Nullable Double floor) {
        // Ends follow mode first, as picking a floor in the floor controller does.
        setFollowUserMode(FollowUserMode.NONE);
        changeFloor(floor);
    }

    /**
     * Get the current activated floors.
     */
    public List<Double> getFloors() {
        // A new empty list outside a venue.
        return isInVenue() ? currentVenueState.getActiveFloors() : new ArrayList<Double>();
    }

    /**
     * Set the displayed floor of a specific venue.
     *
     * @param floor the floor to display
     * @param venue the venue for which to change the floor
     */
    public void setFloorForVenue(@NonNull Double floor, @NonNull Venue venue) {
        // Unknown venues are ignored; a venue that is not displayed only stores the floor, which
        // applyVenueSettings may replace with a pending or followed floor on activation.
        VenueState venueState = venueStates.get(venue.getId());
        if (venueState != null) {
            if (venueState == currentVenueState) {
                changeFloor(floor);
            } else {
                venueState.setActiveFloor(floor);
            }
        }
    }

    /**
     * Sets a custom style on a place of a loaded venue, or removes it when the style is null.
     *
     * @param place the place to change style
     * @param style the style to apply on the place
     */
    public void setPlaceStyle(@NonNull Place place, @Nullable final Style style) {
        // Works on the venue's own place instance, found by id, so the caller's object need not be
        // the same one. Every change clears the per-floor symbol cache. A style whose marker URL
        // is not loaded yet fetches the image first, and the style is applied whether or not the
        // image loads.
        final VenueState venueState = venueStates.get(place.getVenueId());
        if (venueState != null) {
            Place venuePlace = null;
            for (Place aPlace : venueState.getAllPlaces()) {
                if (aPlace.getId().equals(place.getId())) {
                    venuePlace = aPlace;
                    break;
                }
            }
            if (venuePlace == null) {
                return;
            }
            if (style == null) {
                venueState.clearCachedSymbolGeoJson();
                venuePlace.setCustomStyle(null);
                updatePlaceFillSource(venueState);
                updatePlaceSymbolSource(venueState);
            } else {
                // Any style change clears the cached floor geojson
                venueState.clearCachedSymbolGeoJson();
                boolean shouldLoadIcon = true;
                for (IconImage icon : loadedIcons) {
                    // A null marker URL never matches here, and the check below then skips
                    // loading.
                    if (icon.getUrl().equals(style.getMarkerUrl())) {
                        shouldLoadIcon = false;
                    }
                }
                if (style.getMarkerUrl() != null && shouldLoadIcon) {
                    final Place styledPlace = venuePlace;
                    Api.getImage(style.getMarkerUrl(), new ApiCallback<IconImage>() {
                        @Override
                        public void onSuccess(IconImage result) {
                            addIconImage(result);
                            venueState.clearCachedSymbolGeoJson();
                            styledPlace.setCustomStyle(style);
                            // Sources are refreshed only when the place is on the displayed floor,
                            // as a place with no floor always is. Otherwise the cleared cache is
                            // rebuilt on a later floor change.
                            if (styledPlace.getFloor() == null || styledPlace.getFloor().equals(getFloor())) {
                                updatePlaceFillSource(venueState);
                                updatePlaceSymbolSource(venueState);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            venueState.clearCachedSymbolGeoJson();
                            styledPlace.setCustomStyle(style);
                            if (styledPlace.getFloor() == null || styledPlace.getFloor().equals(getFloor())) {
                                updatePlaceFillSource(venueState);
                                updatePlaceSymbolSource(venueState);
                            }
                        }
                    });
                } else {
                    venueState.clearCachedSymbolGeoJson();
                    venuePlace.setCustomStyle(style);
                    if (venuePlace.getFloor() == null || venuePlace.getFloor().equals(getFloor())) {
                        updatePlaceFillSource(venueState);
                        updatePlaceSymbolSource(venueState);
                    }
                }
            }
        }
    }

    /**
     * Starts a navigation along the direction.
     * <p>
     * The listener is updated with the user position.</p>
     */
    public void startNavigation(@Nullable Direction direction, @NonNull DirectionOptions directionOptions, @Nullable OnNavigationUpdateListener listener) {
        // The engine shows the direction; updateDirectionFloors then marks the direction's floors
        // in the floor controller.
        navigationEngine.startNavigation(direction, directionOptions, listener);
        updateDirectionFloors();
    }

    /**
     * Forces a rebuild of both displays of the active venue in one executor job; each result first
     * clears the matching earlier data, venue-wide then floor, before being shown. Does nothing
     * outside a venue.
     */
    private void reloadDisplayData() {
        //force update
        if (currentVenueState != null) {
            if (pendingTask != null) {
                pendingTask.cancel(true);
            }
            pendingTask = executor.submit(new Runnable() {
                @Override
                public void run() {
                    PellatroPlugin.this.buildDisplayableData(currentVenueState, new ResultCallback<DisplayableData>() {
                        @Override
                        public void onResult(DisplayableData displayableData) {
                            PellatroPlugin.this.clearDisplayableData(PellatroPlugin.this.noFloorData);
                            PellatroPlugin.this.showDisplayableData(displayableData);
                        }
                    });
                    PellatroPlugin.this.buildFullVenueData(currentVenueState, new ResultCallback<DisplayableData>() {
                        @Override
                        public void onResult(DisplayableData displayableData) {
                            PellatroPlugin.this.clearDisplayableData(PellatroPlugin.this.floorData);
                            PellatroPlugin.this.showDisplayableData(displayableData);
                        }
                    });
                }
            });
        }
    }

    /**
     * Enable ignore isVisible for place data.
     * <p>
     * Setting it to true enables the plugin to get place with isVisible == false.
     * </p>
     */
    public void setIgnoreIsVisible(boolean ignore) {
        // Place visibility is read when data is built, so the display is rebuilt at once.
        ignoreVisibility = ignore;
        reloadDisplayData();
    }

    /**
     * Enable ignore isClickable for place data.
     * <p>
     * Setting it to true enables the plugin to select place with isClickable == false.
     * </p>
     */
    public void setIgnoreIsClickable(boolean ignore) {
        // Read at click time by findPlace; nothing is redrawn.
        ignoreClickable = ignore;
    }

    /**
     * Stops a navigation if exists.
     */
    public void stopNavigation() {
        // Afterwards the floor controller receives the floors of whatever direction remains, none
        // if the engine cleared it.
        navigationEngine.stopNavigation();
        updateDirectionFloors();
    }

    /**
     * Returns the current direction.
     */
    public Direction getDirection() {
        return navigationEngine.getDirection();
    }

    /**
     * Adds a custom marker to the map. One marker is shown on only one floor of a venue.
     *
     * @param latLngFloor the coordinate and floor of the marker to add.
     * @return the created marker.
     */
    public Marker addMarker(@NonNull LatLngFloor latLngFloor) {
        com.mapbox.mapboxsdk.annotations.Marker mapboxMarker;
        // This overload uses the default icon.
        MarkerOptions options = new MarkerOptions().position(latLngFloor).icon(defaultIcon);
        Marker marker;

        // The marker is added to the map now only when it has no floor or its floor is displayed;
        // otherwise it is kept with a null handle until updateMarkersForFloor shows its floor.
        // Outside a venue the displayed floor is null, so only markers without floor appear.
        if (latLngFloor.getFloor() == null || latLngFloor.getFloor().equals(getFloor())) {
            mapboxMarker = map.addMarker(options);
            // The plugin passes itself so the marker reports position changes to
            // onMarkerPositionChange.
            marker = new Marker(mapboxMarker, options, latLngFloor.getFloor(), this);
        } else {
            marker = new Marker(null, options, latLngFloor.getFloor(), this);
        }

        markers.add(marker);
        return marker;
    }

    /**
     * Adds a custom marker to the map. One marker is shown on only one floor of a venue.
     *
     * @param latLngFloor the coordinate and floor of the marker to add.
     * @param icon        the icon of the marker.
     * @return the created marker.
     */
    public Marker addMarker(@NonNull LatLngFloor latLngFloor, @NonNull Icon icon) {
        com.mapbox.mapboxsdk.annotations.Marker mapboxMarker;
        MarkerOptions options = new MarkerOptions().position(latLngFloor).icon(icon);
        Marker marker;

        // Same floor rule as the overload with the default icon.
        if (latLngFloor.getFloor() == null || latLngFloor.getFloor().equals(getFloor())) {
            mapboxMarker = map.addMarker(options);
            marker = new Marker(mapboxMarker, options, latLngFloor.getFloor(), this);
        } else {
            marker = new Marker(null, options, latLngFloor.getFloor(), this);
        }

        markers.add(marker);
        return marker;
    }

    /**
     * Adds a custom marker to the map. One marker is shown on only one floor of a venue.
     *
     * @param place the place where to add the marker.
     * @return the created marker.
     */
      public Marker addMarker(@NonNull Place place) {
        // The place's marker position with the place's floor is used when set, otherwise the
        // place's center.
        LatLngFloor latLngFloor = place.getMarker() != null ? new LatLngFloor(place.getMarker().getLatitude(), place.getMarker().getLongitude(),
                place.getFloor()) : place.getCenter();
        return addMarker(latLngFloor);
    }


    /**
     * Adds a custom marker to the map. One marker is shown on only one floor of a venue.
     *
     * @param place the place where to add the marker.
     * @param icon  the icon of the marker.
     * @return the created marker.
     */
    public Marker addMarker(@NonNull Place place, @NonNull Icon icon) {
        LatLngFloor latLngFloor = place.getMarker() != null ? new LatLngFloor(place.getMarker().getLatitude(), place.getMarker().getLongitude(),
                place.getFloor()) : place.getCenter();
        return addMarker(latLngFloor, icon);
    }

    /**
     * Adds markers for each place of a given place list.
     *
     * @param placeList the place list containing the markers to add.
     * @return the created markers.
     */
    public List<Marker> addMarkers(@NonNull PlaceList placeList) {
        // Only places of the displayed venue are matched, in the order of the list's ids; ids not
        // found there are skipped, and outside a venue the result is empty.
        List<Marker> addedMarkers = new ArrayList<>();
        if (currentVenueState != null) {
            List<Place> allPlaces = currentVenueState.getAllPlaces();
            for (String placeId : placeList.getPlaceIds()) {
                for (Place place : allPlaces) {
                    if (place.getId().equals(placeId)) {
                        addedMarkers.add(addMarker(place));
                        break;
                    }
                }
            }
        }

        return addedMarkers;
    }

    /**
     * Adds markers for each place of a given place list.
     *
     * @param placeList the place list containing the markers to add.
     * @param icon      the icon of the markers.
     * @return the created markers.
     */
    public List<Marker> addMarkers(@NonNull PlaceList placeList, @NonNull Icon icon) {
        List<Marker> addedMarkers = new ArrayList<>();
        if (currentVenueState != null) {
            List<Place> allPlaces = currentVenueState.getAllPlaces();
            for (String placeId : placeList.getPlaceIds()) {
                for (Place place : allPlaces) {
                    if (place.getId().equals(placeId)) {
                        addedMarkers.add(addMarker(place, icon));
                        break;
                    }
                }
            }
        }

        return addedMarkers;
    }

    /**
     * Remove a specific marker from the map.
     *
     * @param marker the marker to remove.
     */
    public void removeMarker(@NonNull Marker marker) {
        // The marker leaves the list first; a failure while removing the map marker is printed and
        // does not undo that.
        markers.remove(marker);
        if (marker.getMarker() != null) {
            try {
                map.removeMarker(marker.getMarker());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Remove all markers set in the map.
     */
    public void removeMarkers() {
        // Hidden markers have no map marker to remove.
        for (Marker marker : markers) {
            if (marker.getMarker() != null) {
                map.removeMarker(marker.getMarker());
            }
        }
        markers.clear();
    }

    /**
     * Adds a listener to be informed when the displayed floor has changed.
     * @param listener a {@link OnFloorChangeListener} for listening to floor change events.
     */
    public void addOnFloorChangeListener(OnFloorChangeListener listener) {
        floorChangeListeners.add(listener);
    }

    /**
     * Sets the provider used to get the user location.
     *
     * @param locationProvider - the indoor location provider
     */
    @SuppressLint("MissingPermission")
    public void setLocationProvider(@NonNull IndoorLocationProvider locationProvider) {
        // Each call creates a new engine, hands it to the navigation engine and activates it; the
        // previous engine is stopped and no longer heard. onResume and onPause connect and
        // disconnect it.
        if (indoorLocationEngine != null) {
            indoorLocationEngine.deactivate();
            indoorLocationEngine.removeIndoorLocationEngineListener(this);
        }
        indoorLocationEngine = new IndoorLocationEngine(mapView.getContext());
        indoorLocationEngine.addIndoorLocationEngineListener(this);
        indoorLocationEngine.setProvider(locationProvider);
        navigationEngine.setIndoorLocationEngine(indoorLocationEngine);
        indoorLocationEngine.activate();

    }

    /**
     * Promotes a place of its venue.
     *
     * @param place - the place to add to promoted places
     */
    public void addPromotedPlace(@NonNull final Place place) {
        final VenueState venueState = venueStates.get(place.getVenueId());
        // A place whose venue is not loaded is ignored, as in addPromotedPlaces.
        if (venueState == null) {
            return;
        }

        // A place not yet in its venue is added and its icon fetched before it is promoted;
        // promotion hides it from the regular place layers and draws it in the promoted layer.
        if (venueState.getAllPlaces().indexOf(place) == -1) {
            venueState.addPlace(place);

            List<Place> placeList = new ArrayList<>();
            placeList.add(place);
            loadPlaceIcons(placeList, new ArrayList<ConnectorPlace>(), new ResultCallback<Object>() {
                @Override
                public void onResult(Object result) {
                    // Hidden once the icon request has finished, whether or not it succeeded.
                    venueState.hidePlace(place);
                    // Update only if it is part of the active venue, the venue could have been left.
                    if (currentVenueState == venueState) {
                        updatePromotedSource(currentVenueState);
                        refreshVenuePlaces(currentVenueState);
                    }
                }
            });
        } else {
            venueState.hidePlace(place);
            if (currentVenueState == venueState) {
                updatePromotedSource(currentVenueState);
                refreshVenuePlaces(currentVenueState);
            }
        }
    }

    /**
     * Promotes a list of places.
     *
     * @param places - the places to promote
     */
    public void addPromotedPlaces(@NonNull final List<Place> places) {

        // Groups places by venue so each venue hides its batch in one call; places of unknown
        // venues are skipped. Only the displayed venue is redrawn afterwards, as
        // updatePromotedSource and refreshVenuePlaces ignore a null or other venue.
        Map<VenueState, List<Place>> placesByVenue = new HashMap<>();
        for (Place place : places) {
            VenueState venueState = venueStates.get(place.getVenueId());
            if (venueState != null) {
                if (venueState.getAllPlaces().indexOf(place) == -1) {
                    venueState.addPlace(place);
                }
                List<Place> filteredPlaces = placesByVenue.get(venueState);
                if (filteredPlaces == null) {
                    filteredPlaces = new ArrayList<>();
                    placesByVenue.put(venueState, filteredPlaces);
                }
                filteredPlaces.add(place);
            }
        }

        for (Map.Entry<VenueState, List<Place>> entry : placesByVenue.entrySet()) {
            VenueState venueState = entry.getKey();
            venueState.hidePlaces(entry.getValue());
        }

        updatePromotedSource(currentVenueState);
        refreshVenuePlaces(currentVenueState);
    }

    /**
     * Get the icon of the marker
     *
     * @return the icon of the marker
     */
    public Icon getDefautIcon() {
        return defaultIcon;
    }

    /**
     * Removes a place from the promoted places.
     *
     * @param place - the place to remove from promoted places
     */
    public void removePromotedPlace(@NonNull Place place) {
        // Unknown venues are ignored, and only the displayed venue is redrawn.
        VenueState venueState = venueStates.get(place.getVenueId());
        if (venueState == null) {
            return;
        }

        venueState.showPlace(place);
        if (venueState == currentVenueState) {
            updatePromotedSource(currentVenueState);
            refreshVenuePlaces(currentVenueState);
        }
    }

    /**
     * Removes a list of places from the promoted places.
     *
     * @param places - the places to remove from promoted places
     */
    public void removePromotedPlaces(@NonNull List<Place> places) {

        // Same grouping as addPromotedPlaces, here showing each batch again.
        Map<VenueState, List<Place>> placesByVenue = new HashMap<>();
        for (Place place : places) {
            VenueState venueState = venueStates.get(place.getVenueId());
            if (venueState != null) {
                List<Place> filteredPlaces = placesByVenue.get(venueState);
                if (filteredPlaces == null) {
                    filteredPlaces = new ArrayList<>();
                    placesByVenue.put(venueState, filteredPlaces);
                }
                filteredPlaces.add(place);
            }
        }

        for (Map.Entry<VenueState, List<Place>> entry : placesByVenue.entrySet()) {
            VenueState venueState = entry.getKey();
            venueState.showPlaces(entry.getValue());
        }

        updatePromotedSource(currentVenueState);
        refreshVenuePlaces(currentVenueState);
    }

    /**
     * Removes all promoted places of a venue.
     *
     * @param venue - the venue whose promoted places are removed
     */
    public void removePromotedPlacesForVenue(@NonNull Venue venue) {
        // The redraw targets the displayed venue, whichever venue was cleared.
        VenueState venueState = venueStates.get(venue.getId());
        if (venueState != null) {
            venueState.clearHiddenPlaces();
        }
        updatePromotedSource(currentVenueState);
        refreshVenuePlaces(currentVenueState);
    }

    /**
     * Sets a callback to be invoked when the follow user mode changes.
     *
     * @param listener a {@link OnFollowUserModeChange} for listening to follow user mode changes.
     */
    public void setOnFollowUserModeChangeListener(OnFollowUserModeChange listener) {
        followUserModeListener = listener;
    }

    /**
     * Returns the user position
     */
    public IndoorLocation getUserPosition() {
        return userPosition;
    }

    /**
     * Set the user follow mode. This mode defines how the camera follows the user location.
     * <p>
     * 0 : the camera does not follow the user.
     * 1 : the camera follows the user location.
     * 2 : the camera follows the user location and heading.</p>
     */
    public void setFollowUserMode(int userMode) {

        // Sets the mode and, with a known user position, moves the camera at once: to the user at
        // zoom 18 or closer for FOLLOW_USER, also turned to the last heading for
        // FOLLOW_USER_AND_HEADING. Following also switches to the user's floor when it differs.
        // The button and the listener are updated even without a position.
        final double minimumZoomLevel = 18;

        followUserMode = userMode;
        CameraPosition.Builder positionBuilder = null;
        CameraPosition cameraPosition = null;
        if (getUserPosition() != null) {
            if (followUserMode == FollowUserMode.FOLLOW_USER) {

                // Never zooms out: a camera at 17 goes to 18, one at 19 stays at 19.
                double zoom = map.getCameraPosition().zoom < minimumZoomLevel ? minimumZoomLevel : map.getCameraPosition().zoom;

                positionBuilder = new CameraPosition.Builder()
                        .target(new LatLng(getUserPosition().getLatitude(), getUserPosition().getLongitude()))
                        .zoom(zoom);
            }

            if (followUserMode == FollowUserMode.FOLLOW_USER_AND_HEADING) {

                double zoom = map.getCameraPosition().zoom < minimumZoomLevel ? minimumZoomLevel : map.getCameraPosition().zoom;

                positionBuilder = new CameraPosition.Builder()
                        .target(new LatLng(getUserPosition().getLatitude(), getUserPosition().getLongitude()))
                        .bearing(getUserHeading())
                        .zoom(zoom);
            }

            if (positionBuilder != null) {
                // The update is resolved to a position and applied without animation, and the
                // venue is re-evaluated right away rather than at camera idle.
                cameraPosition = CameraUpdateFactory.newCameraPosition(positionBuilder.build()).getCameraPosition(map);
                if (cameraPosition != null) {
                    map.setCameraPosition(cameraPosition);
                    updateForCamera(cameraPosition);
                }
            }

            if (userMode != FollowUserMode.NONE) {
                if (getUserPosition().getFloor() != null && !getUserPosition().getFloor().equals(getFloor())) {
                    changeFloor(getUserPosition().getFloor());
                }
            }
        }

        // Needs setupUi to have run, since the button is created there.
        if (uiSettings.showUserPositionControl) {
            if (followUserMode == FollowUserMode.NONE) {
                followUserModeButton.setImageResource(R.drawable.ic_my_location_black_24dp);
                followUserModeButton.setColorFilter(Color.BLACK);
            }
            if (followUserMode == FollowUserMode.FOLLOW_USER) {
                followUserModeButton.setImageResource(R.drawable.ic_my_location_black_24dp);
                // mainColor is the resource color as #RRGGBB, computed in setupMap.
                followUserModeButton.setColorFilter(Color.parseColor(mainColor));
            }
            if (followUserMode == FollowUserMode.FOLLOW_USER_AND_HEADING) {
                followUserModeButton.setImageResource(R.drawable.ic_explore_black_24dp);
                followUserModeButton.setColorFilter(Color.parseColor(mainColor));
            }
        }

        if (followUserModeListener != null) {
            // Called on every set, even when the mode is unchanged.
            followUserModeListener.followUserModeChange(followUserMode);
        }
    }

    /**
     * Get current follow user mode.
     *
     * @return - the current follow user mode
     */
    public int getFollowUserMode() {
        return followUserMode;
    }

    /**
     * Returns the options the plugin was created with.
     *
     * @return the MapOptions associated to the plugin.
     */
    public MapOptions getMapOptions() {
        return mapOptions;
    }

    /**
     * Returns the heading of the user.
     *
     * @return the last heading received from the compass.
     */
    public Double getUserHeading() {return userHeading;}

    /**
     * Get the current {@link Venue} shown in the plugin. Return null if the user is currently not located inside a venue.
     *
     * @return the venue.
     */
    public Venue getVenue() {
        return isInVenue() ? currentVenueState.getVenue() : null;
    }

    /**
     * Get the current {@link Universe} shown in the plugin. Return null if the user is currently not located inside a venue.
     *
     * @return the universe.
     */
    public Universe getUniverse() {
        return isInVenue() ? currentVenueState.getActiveUniverse() : null;
    }

    /**
     * Get the language used as ISO 639-1 country code. If the user is currently not located inside a venue, return the preferred language.
     *
     * @return the language.
     */
    public String getLanguage() {
        return isInVenue() ? currentVenueState.getLanguage() : preferredLanguage;
    }

    /**
     * Get the main color. The color is defined by the R.color.pellatro_main_color resource.
     *
     * @return the mainColor
     */
    public String getMainColor() {
        return mainColor;
    }

    /**
     * Get the language used as ISO 639-1 country code for a specific venue.
     *
     * @return the language or null if the venue is not loaded.
     */
    public String getLanguageForVenue(@NonNull Venue venue) {
        VenueState venueState = venueStates.get(venue.getId());
        return venueState != null ? venueState.getLanguage() : null;
    }

    /**
     * Set the displayed language of a specific venue.
     *
     * @param language the language to display
     * @param venue    the venue for which to change the language
     */
    public void setLanguageForVenue(@NonNull final String language, @NonNull final Venue venue) {
        // For the displayed venue the symbol cache is cleared, place names rebuilt and venue
        // titles refreshed; another venue only stores the language for its next activation;
        // unknown venues are ignored.
        VenueState venueState = venueStates.get(venue.getId());
        if (venueState != null) {
            if (venueState == currentVenueState) {
                currentVenueState.clearCachedSymbolGeoJson();
                currentVenueState.setLanguage(language);
                refreshVenuePlaces(currentVenueState);
                reloadVenues();
            } else {
                venueState.setLanguage(language);
            }
        }
    }

    /**
     * Only the symbol source is rebuilt, and only for the displayed venue.
     */
    private void refreshVenuePlaces(final VenueState venueState) {
        if (venueState != null) {
            updatePlaceSymbolSource(venueState);
        }
    }

    /**
     * Get the universe for a specific venue.
     *
     * @return the universe or null if the venue is not loaded.
     */
    public Universe getUniverseForVenue(@NonNull Venue venue) {
        VenueState venueState = venueStates.get(venue.getId());
        return venueState != null ? venueState.getActiveUniverse() : null;
    }

    /**
     * Set the displayed universe of a specific venue.
     *
     * @param universe the universe to display
     * @param venue    the venue for which to change the universe
     */
    public void setUniverseForVenue(@NonNull final Universe universe, @NonNull final Venue venue) {

        // Handles a null venue passed despite the annotation by falling back to the displayed
        // venue or to pendingUniverse.
        if (venue == null) {
            if (currentVenueState != null && currentVenueState.hasUniverse(universe)) {
                setUniverseForVenue(universe, currentVenueState.getVenue());
            } else {
                pendingUniverse = universe;
            }
        } else {
            final VenueState venueState = venueStates.get(venue.getId());
            if (venueState != null) {
                // An already loaded universe is switched to directly; otherwise its data is loaded
                // first.
                if (venueState.getLoadedUniverses().indexOf(universe) != -1) {
                    switchUniverse(universe, venueState);
                } else {
                    loadUniverseData(venueState, universe, new ResultCallback<VenueState>() {
                        @Override
                        public void onResult(VenueState result) {
                            switchUniverse(universe, result);
                        }
                    });
                }
            } else {
                // An unknown venue leaves the universe pending for the next entry.
                pendingUniverse = universe;
            }
        }
    }

    /**
     * True from a camera move event until the next idle event.
     */
    private boolean cameraMoving;

    /**
     * Shows a direction with explicit options, or removes it when null, then updates the
     * controller's direction floors.
     */
    public void setDirection(@Nullable Direction direction, @NonNull DirectionOptions directionOptions){
        navigationEngine.setDirection(direction, directionOptions);
        updateDirectionFloors();
    }

    /**
     * The floor controller marks the floors of the shown direction's routes.
     */
    private void updateDirectionFloors() {
        // One entry per route, in route order; with no direction an empty list is passed.
        List<Double> floors = new ArrayList<>();
        if (getDirection() != null) {
            for (Route route : getDirection().getRoutes()) {
                floors.add(route.getFloor());
            }
        }
        if (floorController != null) {
            floorController.setDirectionFloors(floors);
        }
    }

    /**
     * Default options: center on the start, switch to the starting floor and show an end marker
     * with the default icon.
     */
    public void setDirection(@Nullable Direction direction){
        DirectionOptions options = new DirectionOptions.Builder().centerOnStart(true).setToStartingFloor(true).displayEndMarker(true).endMarkerIcon(defaultIcon).build();
        setDirection(direction, options);
    }

    /**
     * Delegates with null, which also hands the controller an empty floor list.
     */
    public void removeDirection(){
        setDirection(null);
    }

    @Override
    public void onConnected() {

    }

    /**
     * Handles a new position on the main thread; null is ignored. While following, the camera
     * animates to it over 500 ms and the floor switches when the new floor differs from the
     * previous position's floor. The stored position is then replaced, and the location style
     * refreshed only when the floor situation changed.
     */
    @Override
    public void onIndoorLocationChange(final IndoorLocation location) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (location != null){
                    if (followUserMode == FollowUserMode.FOLLOW_USER || followUserMode == FollowUserMode.FOLLOW_USER_AND_HEADING) {
                        CameraPosition position = new CameraPosition.Builder()
                                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                                .build();
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 500);

                        if (location.getFloor() != null && (userPosition == null || !location.getFloor().equals(userPosition.getFloor()))) {
                            changeFloor(location.getFloor());
                        }
                    }
                    // Same floor, or no floor both times, just replaces the position; a first fix
                    // or a floor change also restyles. Floor 1.0 then 2.0 restyles, floor 2.0
                    // twice does not.
                    if (userPosition != null && (userPosition.getFloor() != null || location.getFloor() == null) && (userPosition.getFloor() == null || userPosition.getFloor().equals(location.getFloor()))) {
                        userPosition = location;
                    } else {
                        userPosition = location;
                        updateLocationStyle(getFloor());
                    }
                }
            }
        });
    }

    /**
     * Stores the heading and, in heading mode, turns the map to it over 100 ms unless the camera
     * is moving, so a running camera move is not overridden.
     */
    @Override
    public void onCompassChanged(float azimuth) {
        userHeading = azimuth;
        if(followUserMode == FollowUserMode.FOLLOW_USER_AND_HEADING && !cameraMoving){
            CameraPosition position = new CameraPosition.Builder()
                    .bearing(userHeading)
                    .build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 100);
        }
    }

    @Override
    public void onCompassAccuracyChange(int compassStatus) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }
}
