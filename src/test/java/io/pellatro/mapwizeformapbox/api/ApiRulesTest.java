/*
 * Tests the rules under the Api layer without the map itself: how ApiFilter turns its fields into
 * query parameters, how Parser fills in or rejects keys, how a DirectionRequest becomes JSON,
 * which direction arguments are refused, and how errors reach a callback's failure path. JSON
 * objects are built by joining the shared GEOMETRY, VENUE and PLACE fragments inside braces. Calls
 * that go through the network use the inherited get and failure helpers, which take a lambda that
 * starts an Api call with the callback it is given. The last tests check that models survive a
 * Parcel round trip and that polygon clipping keeps every vertex.
 */
package io.pellatro.mapwizeformapbox.api;

import android.os.Parcel;
import android.os.Parcelable;

import io.pellatro.mapwizeformapbox.api.internal.ApiCallbackHelper;
import io.pellatro.mapwizeformapbox.model.ConnectorPlace;
import io.pellatro.mapwizeformapbox.model.DirectionPointWrapper;
import io.pellatro.mapwizeformapbox.model.IconImage;
import io.pellatro.mapwizeformapbox.model.LatLngFloor;
import io.pellatro.mapwizeformapbox.model.Layer;
import io.pellatro.mapwizeformapbox.model.Place;
import io.pellatro.mapwizeformapbox.model.PlaceList;
import io.pellatro.mapwizeformapbox.model.Style;
import io.pellatro.mapwizeformapbox.model.Venue;
import io.pellatro.mapwizeformapbox.utils.Utils;
import io.pellatro.testing.AppTestCase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules the Api calls rest on: filters, parsing, request bodies, argument checks and errors. */
public class ApiRulesTest extends AppTestCase {

    // org.json reads single-quoted strings.
    private static final String GEOMETRY = "'geometry': {'type': 'Polygon', 'coordinates': [[[0, 0], [1, 0], [1, 1], [0, 0]]]}";
    /**
     * Removing alias from this set makes parsing fail, so these keys are the minimum a venue
     * needs.
     */
    private static final String VENUE = "'_id': 'v', 'name': 'V', 'alias': 'v', 'defaultLanguage': 'en', 'supportedLanguages': ['en']";
    /**
     * Holds the place keys besides geometry: a placeType with an empty style and a bounding box
     * from 0 to 1.
     */
    private static final String PLACE = "'_id': 'p', 'venueId': 'v', 'name': 'P', 'alias': 'p', 'placeType': {'style': {}},"
            + " 'latitudeMin': 0, 'latitudeMax': 1, 'longitudeMin': 0, 'longitudeMax': 1";

    @Test
    public void filterSendsOneQueryParameterPerSetField() {
        // Sets every builder field once, so each one has to appear exactly once in the query
        // below.
        HttpUrl url = new ApiFilter.Builder().venueId("v").universeId("u").isVisible(false).alias("a").name("n b").organizationId("o")
                .latitudeMin(45.75).latitudeMax(45.76).longitudeMin(4.85).longitudeMax(4.86).build()
                .appendTo(new HttpUrl.Builder().scheme("http").host("localhost")).build();
        // Pins both the parameter order and the encoding of the space in "n b" as %20.
        assertEquals("venueId=v&universeId=u&isVisible=false&alias=a&name=n%20b&organizationId=o"
                + "&latitudeMin=45.75&latitudeMax=45.76&longitudeMin=4.85&longitudeMax=4.86", url.encodedQuery());
        // A filter with nothing set adds no parameters, so the URL has no query at all (null, not
        // empty).
        assertNull(new ApiFilter.Builder().build().appendTo(new HttpUrl.Builder().scheme("http").host("localhost")).build().encodedQuery());
    }

    @Test
    public void parserDefaultsOptionalKeysAndRejectsMissingRequiredOnes() throws Exception {
        Venue venue = Parser.parseVenue("{" + VENUE + ", " + GEOMETRY + "}");
        // With no icon key, a venue falls back to a default https icon.
        assertTrue(venue.getIcon().startsWith("https://"));
        // An icon given as empty text falls back to the same default.
        assertEquals(venue.getIcon(), Parser.parseVenue("{" + VENUE + ", 'icon': '', " + GEOMETRY + "}").getIcon());
        // Concatenating nulls yields the text "null", so one assert checks all three absent
        // fields.
        assertEquals("null null null", venue.getMarker() + " " + venue.getDefaultZoom() + " " + venue.getUniverses());
        Place place = Parser.parsePlace("{" + PLACE + ", " + GEOMETRY + "}");
        // With no floor key the floor becomes NaN rather than null, the order is 0 and markers are
        // shown by default.
        assertEquals("NaN 0 null true", place.getFloor() + " " + place.getOrder() + " " + place.getIcon() + " " + place.getMarkerDisplay());
        Layer layer = Parser.parseLayer("{'_id': 'l', 'name': 'L', 'type': 'Tiles', 'venueId': 'v', 'isPublished': true, "
                + GEOMETRY + ", 'latitudeMin': 0}");
        // A single bound key (latitudeMin) is not enough to build bounds, which stay null, and
        // tilesMaxZoom defaults to 0.
        assertEquals("null 0 null", layer.getFloor() + " " + layer.getTilesMaxZoom() + " " + layer.getBounds());
        // Geometry is optional: a missing key and an explicit null both leave it null.
        assertNull(Parser.parseVenue("{" + VENUE + "}").getGeometry());
        assertNull(Parser.parsePlace("{" + PLACE + ", 'geometry': null}").getGeometry());

        // Renaming alias to a key the parser does not read makes the venue invalid.
        assertThrows(JSONException.class, () -> Parser.parseVenue("{" + VENUE.replace("'alias'", "'nickname'") + ", " + GEOMETRY + "}"));
        // This object lacks only translations; the same object with a translations array parses in
        // the parcel test.
        assertThrows(JSONException.class, () -> Parser.parsePlaceList("{'_id': 'f', 'name': 'F', 'alias': 'f', 'venueId': 'v',"
                + " 'placeIds': [], 'isPublished': true, 'isSearchable': true}"));
    }

    @Test
    public void directionRequestWritesTheGivenPointsAndBothOptions() throws Exception {
        DirectionRequest request = new DirectionRequest();
        request.setFrom(new LatLngFloor(45.75, 4.85, 1.5).toDirectionWrapper());
        request.setTo(Arrays.asList(new DirectionPointWrapper.Builder().placeId("p").build(),
                new DirectionPointWrapper.Builder().placeListId("l").build()));
        request.setAccessible(true);
        // The from point is written with lat and lon under several names. Waypoints are absent
        // while unset, and both optimize flags default to false. Single quotes are swapped for
        // double quotes to match JSONObject.toString.
        assertEquals(("{'from':{'latitude':45.75,'lat':45.75,'longitude':4.85,'lon':4.85,'lng':4.85,'floor':1.5},"
                + "'to':[{'placeId':'p'},{'placeListId':'l'}],'options':{'isAccessible':true,'waypointOptimize':false,'optimized':false}}").replace('\'', '"'),
                DirectionRequestJson.toDirectionRequestJson(request).toString());
        // An empty waypoint list is still written, as [], once it is set.
        request.setWaypoints(new ArrayList<DirectionPointWrapper>());
        request.setWaypointOptimize(true);
        JSONObject json = DirectionRequestJson.toDirectionRequestJson(request);
        assertEquals("[] true", json.getJSONArray("waypoints") + " " + json.getJSONObject("options").getBoolean("waypointOptimize"));
    }

    @Test
    public void directionCallsRejectMissingEnds() {
        final LatLngFloor point = new LatLngFloor(45.75, 4.85, 0.0);
        final List<LatLngFloor> one = Collections.singletonList(point);
        final List<LatLngFloor> none = Collections.emptyList();
        // Each case leaves out one end: here the start point is null.
        assertThrows(IllegalArgumentException.class, () -> Api.getDirection(null, point, false, null));
        // A null single destination is refused even though the waypoint list is valid.
        assertThrows(IllegalArgumentException.class, () -> Api.getDirection(point, (LatLngFloor) null, one, false, false, null));
        // An empty destination list counts as missing.
        assertThrows(IllegalArgumentException.class, () -> Api.getDirection(point, none, false, null));
        assertThrows(IllegalArgumentException.class, () -> Api.getDirection(null, one, one, false, false, null));
        // getDistances refuses a null destination list as well.
        assertThrows(IllegalArgumentException.class, () -> Api.getDistances(point, null, false, false, null));
    }

    /**
     * A local 404 is told apart from the server's by its plain message; the server's 404 carries a
     * JSON body instead.
     */
    private static void assertLocal404(Throwable t) {
        assertEquals(404, ((PellatroApiError) t).getCode());
        assertEquals("Object not found", t.getMessage());
    }

    @Test
    public void lookupsByAliasOrNameAnswerALocal404WhenNothingMatches() throws Exception {
        // The venue comes from the test server, so the lookups below search a real venue.
        final Venue mall = get(cb -> Api.getVenue("venue-1", cb));
        assertLocal404(AppTestCase.<Venue>failure(cb -> Api.getVenueWithAlias("nowhere", cb)));
        // Another venue's place and layer are not found in this one.
        assertLocal404(AppTestCase.<Place>failure(cb -> Api.getPlaceWithName("Clean Room", mall, cb)));
        assertLocal404(AppTestCase.<PlaceList>failure(cb -> Api.getPlaceListWithAlias("nowhere", mall, cb)));
        assertLocal404(AppTestCase.<Layer>failure(cb -> Api.getLayerWithAlias("lab-floor", mall, cb)));
        assertLocal404(AppTestCase.<ConnectorPlace>failure(cb -> Api.getConnectorPlaceWithName("Nowhere", mall, cb)));
    }

    @Test
    public void serverErrorsAndUnparsableBodiesReachOnFailure() throws Exception {
        // A server 404 keeps its code and passes the raw response body on as the message.
        PellatroApiError missing = (PellatroApiError) AppTestCase.<Venue>failure(cb -> Api.getVenue("venue-x", cb));
        assertEquals(404, missing.getCode());
        assertEquals("Not Found", new JSONObject(missing.getMessage()).getString("error"));
        // The slash makes a path to the venue's universes, an array where a venue is expected.
        assertTrue(AppTestCase.<Venue>failure(cb -> Api.getVenue("venue-1/universes", cb)) instanceof PellatroParseError);
        // A network failure whose IOException has no cause.
        AppTestCase.<Venue>failure(cb -> new ApiCallbackHelper<>(cb, null).onFailure(null, new IOException("x")));
        // Hosts under .invalid never resolve, so the download fails at the network.
        AppTestCase.<IconImage>failure(cb -> Api.getImage("http://no-such-host.invalid/x.png", cb));
        Venue lostIcon = Parser.parseVenue("{" + VENUE + ", " + GEOMETRY + ", 'icon': 'http://no-such-host.invalid/x.png'}");
        // A single failed icon is enough to fail the whole getImages call.
        AppTestCase.<List<IconImage>>failure(cb -> Api.getImages(Collections.singletonList(lostIcon), cb));
        // A body that is not an image: Robolectric decodes it to null only when told to.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The icon URL answers with JSON, so the body downloads but cannot be decoded as an image.
        Venue textIcon = Parser.parseVenue("{" + VENUE + ", " + GEOMETRY + ", 'icon': 'http://localhost/v1/venues'}");
        AppTestCase.<List<IconImage>>failure(cb -> Api.getImages(Collections.singletonList(textIcon), cb));
    }

    /**
     * Writes the object into a fresh Parcel and reads it back through its CREATOR, as Android does
     * between components.
     */
    private static <T extends Parcelable> T throughParcel(T object, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        // Rewinds to the start; without this the creator would begin reading after the written
        // data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void placesAndPlaceListsSurviveAParcel() throws Exception {
        String translations = "'translations': [{'_id': 't', 'title': 'T', 'language': 'fr'}]";
        Place parsed = Parser.parsePlace("{" + PLACE + ", " + GEOMETRY + ", " + translations
                + ", 'universes': ['u'], 'data': {'k': 1}}");
        // A style built with a colour alone leaves its numbers null, meaning no override.
        parsed.setCustomStyle(new Style.Builder().setFillColor("#ff0000").build());
        // The round trip must carry translations, universe ids, the free data object and the
        // custom style.
        Place place = throughParcel(parsed, Place.CREATOR);
        assertEquals("T u 1", place.getTranslation("fr").getTitle() + " " + place.getUniverses().get(0).getId() + " " + place.getData().getInt("k"));
        // The unset opacity must come back as null, not 0, so it still means no override.
        assertEquals("#ff0000 null", place.getCustomStyle().getFillColor() + " " + place.getCustomStyle().getFillOpacity());
        PlaceList list = throughParcel(Parser.parsePlaceList("{'_id': 'f', 'name': 'F', 'alias': 'f', 'venueId': 'v', " + translations
                + ", 'placeIds': [], 'isPublished': true, 'isSearchable': true}"), PlaceList.CREATOR);
        assertEquals("v T", list.getVenueId() + " " + list.getTranslation("fr").getTitle());
    }

    @Test
    public void clippingKeepsAPolygonOfManyVerticesInside() {
        // 40 points on the unit circle, 9 degrees (PI/20) apart, covering one full turn.
        double[][] circle = new double[40][];
        for (int i = 0; i < circle.length; i++) {
            circle[i] = new double[]{Math.cos(i * Math.PI / 20), Math.sin(i * Math.PI / 20)};
        }
        // Clockwise, as the clip polygon must be.
        assertEquals(40, Utils.suthHodgClip(circle, new double[][]{{-2, -2}, {-2, 2}, {2, 2}, {2, -2}}).length);
    }
}
