/*
 * Reads the venue id from the "venueData" JSON extra and builds a PellatroPlugin on the MapView
 * with that id in its options. Once the plugin has loaded, the venue is fetched with Api.getVenue
 * and the map is centred on it on the UI thread. A long press adds a map marker and records a
 * matching QrCode in qrCodeContainer. A tap on a marker removes it from both the map and the
 * container. The lifecycle callbacks forward to the MapView, and onResume and onPause also forward
 * to the plugin.
 */
package io.pellatro.manager.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.maps.MapView;

import io.pellatro.manager.Activities.Structure.QrCode;
import io.pellatro.manager.Activities.Structure.QrCodeContainer;
import io.pellatro.manager.R;
import io.pellatro.mapwizeformapbox.MapOptions;
import io.pellatro.mapwizeformapbox.Marker;
import io.pellatro.mapwizeformapbox.PellatroPlugin;
import io.pellatro.mapwizeformapbox.api.Api;
import io.pellatro.mapwizeformapbox.api.ApiCallback;
import io.pellatro.mapwizeformapbox.model.LatLngFloor;
import io.pellatro.mapwizeformapbox.model.Venue;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the venue passed in the "venueData" extra on the map. A long press adds a QR-code marker;
 * a tap on a marker removes it.
 */
public class VenueDetailsActivity extends AppCompatActivity {

    private MapView mapView;
    private PellatroPlugin pellatroPlugin;
    /**
     * Holds the QR codes added on this screen, each tied to the map marker drawn for it. Long
     * presses fill it and marker taps empty it.
     */
    private QrCodeContainer qrCodeContainer = new QrCodeContainer();
    /**
     * Set once in onCreate. If parsing throws JSONException, the id stays null and the rest of
     * onCreate goes on with that null.
     */
    private String venueId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mapbox must have its token before the layout inflates the MapView.
        Mapbox.getInstance(this, getString(R.string.MAPBOX_ACCESS_TOKEN));
        setContentView(R.layout.activity_venue_details);

        try {
            // Only the "_id" key of the extra is read. For example, {"_id":"abc","name":"Hall"}
            // gives venueId "abc".
            venueId = new JSONObject(getIntent().getStringExtra("venueData")).getString("_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mapView = findViewById(R.id.map_view);
        // Forwards the saved state to the MapView before the plugin is built on it.
        mapView.onCreate(savedInstanceState);

        pellatroPlugin = new PellatroPlugin(mapView, new MapOptions.Builder().venueId(venueId).build());
        pellatroPlugin.setOnDidLoadListener(new PellatroPlugin.OnDidLoadListener() {
            @Override
            public void didLoad(final PellatroPlugin plugin) {
                // The plugin centres on a Venue object, so the venue is fetched by its id first.
                Api.getVenue(venueId, new ApiCallback<Venue>() {
                    @Override
                    public void onSuccess(final Venue venue) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // centerOnVenue changes the map view, so it is posted to the UI
                                // thread rather than run on the Api callback's thread.
                                plugin.centerOnVenue(venue);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A failed fetch is only logged, and the camera stays where the plugin
                        // left it.
                        t.printStackTrace();
                    }
                });
            }
        });
        pellatroPlugin.setOnMapLongClickListener(new PellatroPlugin.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLngFloor point) {
                // The map marker is created first, so the QrCode record can hold it and the tap
                // handler can find it again by that marker.
                Marker marker = pellatroPlugin.addMarker(point);
                // Each QR code gets a new random UUID string as its id, along with the marker and
                // the pressed point.
                qrCodeContainer.addNewQrCode(new QrCode(UUID.randomUUID().toString(), marker, point, null));
            }
        });
        // Every marker of this screen is a QR code, so a tapped marker is always in the container.
        pellatroPlugin.setOnMarkerClickListener(new PellatroPlugin.OnMarkerClickListener() {
            @Override
            public void onMarkerClick(Marker marker) {
                pellatroPlugin.removeMarker(marker);
                // The id is looked up by marker and then removed. The map marker is already gone
                // by this point.
                qrCodeContainer.removeFromId(qrCodeContainer.findIdFromMarker(marker));
            }
        });
    }

    // The MapView follows the activity lifecycle, as Mapbox requires.
    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // The plugin resumes after the MapView and pauses before it, so it only runs while the map
        // is active.
        pellatroPlugin.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pellatroPlugin.onPause();
        mapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
