/*
 * Drives each public Api entry point through its callback, turning it into a blocking call with
 * the base class's get and failure helpers, and checks the decoded models against fixed data the
 * test server holds. All tests share the process-wide AccountManager that the test application
 * starts, and the base class's forgetAccount clears it after every test; the account test also
 * calls it midway to start the account anew. Many assertions join several fields into one
 * space-separated string, so a single comparison checks them all. Lists are compared by id through
 * the ids helper, which keeps the server's order.
 */
package io.pellatro.mapwizeformapbox.api;

import android.app.Application;

import com.mapbox.geojson.Point;

import io.pellatro.mapwizeformapbox.AccountManager;
import io.pellatro.mapwizeformapbox.model.ConnectorPlace;
import io.pellatro.mapwizeformapbox.model.Direction;
import io.pellatro.mapwizeformapbox.model.DistanceResponse;
import io.pellatro.mapwizeformapbox.model.IconImage;
import io.pellatro.mapwizeformapbox.model.LatLngFloor;
import io.pellatro.mapwizeformapbox.model.Layer;
import io.pellatro.mapwizeformapbox.model.ParsedUrlObject;
import io.pellatro.mapwizeformapbox.model.PellatroObject;
import io.pellatro.mapwizeformapbox.model.Place;
import io.pellatro.mapwizeformapbox.model.PlaceList;
import io.pellatro.mapwizeformapbox.model.StyleClass;
import io.pellatro.mapwizeformapbox.model.StyleSheet;
import io.pellatro.mapwizeformapbox.model.Universe;
import io.pellatro.mapwizeformapbox.model.Venue;
import io.pellatro.testing.AppTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The Api calls as a caller runs them, against the replacement server's data. */
public class ApiTest extends AppTestCase {

    /**
     * Maps each object to its id with the given function, keeping list order, so a comparison with
     * Arrays.asList also checks the order the server returned; an empty list gives an empty list.
     */
    static <O> List<String> ids(List<O> objects, Function<O, String> id) {
        List<String> ids = new ArrayList<>();
        for (O object : objects) {
            ids.add(id.apply(object));
        }
        return ids;
    }

    @Test
    public void accountStartsOnceAndFallsBackToTheDefaultServer() throws Exception {
        // The test application's onCreate has already started the account, so getInstance returns
        // it with the manager key and the default server parts, without any start call in this
        // test.
        AccountManager account = AccountManager.getInstance();
        assertEquals("pellatro-manager-key http localhost v1/", account.getApiKey() + " "
                + account.getServerScheme() + " " + account.getServerHost() + " " + account.getServerApiPath());
        final Application app = RuntimeEnvironment.getApplication();
        // A second start while an instance exists throws, even with arguments that match the
        // running account.
        assertThrows(IllegalStateException.class, () -> AccountManager.start(app, "key", "http", "localhost", "v1/"));
        // Calling the base class's @After hook directly nulls the singleton through reflection and
        // ends server sessions, so getInstance throws until start is called again.
        forgetAccount();
        assertThrows(IllegalStateException.class, AccountManager::getInstance);
        // One missing server part drops the other two as well.
        account = AccountManager.start(app, "key", "http", null, "v2/");
        // Here the host is null, so the given http scheme and v2/ path are dropped as well, and
        // the defaults come back: https and v1/.
        assertEquals("https api.pellatro.io v1/", account.getServerScheme() + " " + account.getServerHost() + " " + account.getServerApiPath());
        // The two-argument start, with no server parts at all, is refused too while the new
        // instance exists.
        assertThrows(IllegalStateException.class, () -> AccountManager.start(app, "key"));
    }

    @Test
    public void venues() throws Exception {
        // The filter combines an organization id with an upper longitude bound of 4.851, and the
        // answer holds venue-1 alone.
        List<Venue> inBox = get(cb -> Api.getVenues(new ApiFilter.Builder().organizationId("org-1").longitudeMax(4.851).build(), cb));
        assertEquals(Arrays.asList("venue-1"), ids(inBox, Venue::getId));
        Venue mall = get(cb -> Api.getVenue("venue-1", cb));
        assertEquals("Central Mall", mall.getName());
        assertEquals("Centre commercial", mall.getTranslation("fr").getTitle());
        // The venue's universes keep the order the server gives, visitors before staff.
        assertEquals(Arrays.asList("universe-1-visitors", "universe-1-staff"), ids(mall.getUniverses(), Universe::getId));
        // Bounds are compared within 1e-9, so the decoded corner must carry the server's number
        // exactly, not only approximately.
        assertEquals(45.7505, mall.getBounds().getNorthEast().getLatitude(), 1e-9);
        // Lookups by alias and by name must both resolve to the same venue as the lookup by id.
        Venue byAlias = get(cb -> Api.getVenueWithAlias("central-mall", cb));
        Venue byName = get(cb -> Api.getVenueWithName("Central Mall", cb));
        assertEquals("venue-1 venue-1", byAlias.getId() + " " + byName.getId());
    }

    @Test
    public void places() throws Exception {
        final Venue mall = get(cb -> Api.getVenue("venue-1", cb));
        // Filtering by venue, universe and visibility keeps four places in server order; the
        // office, returned by the longitude filter below, is not among them.
        List<Place> shown = get(cb -> Api.getPlaces(new ApiFilter.Builder().venueId("venue-1")
                .universeId("universe-1-visitors").isVisible(true).build(), cb));
        assertEquals(Arrays.asList("place-1-0-shop", "place-1-0-cafe", "place-1-0-info", "place-1-1-restaurant"), ids(shown, Place::getId));
        // A lower longitude bound alone, 4.8505, keeps just the cafe and the office, whatever
        // their universe or visibility.
        List<Place> east = get(cb -> Api.getPlaces(new ApiFilter.Builder().venueId("venue-1").longitudeMin(4.8505).build(), cb));
        assertEquals(Arrays.asList("place-1-0-cafe", "place-1-1-office"), ids(east, Place::getId));
        Place shop = get(cb -> Api.getPlace("place-1-0-shop", cb));
        assertEquals("Librairie", shop.getTranslation("fr").getTitle());
        // Alias and name lookups take the venue object as well as the key; the info desk's
        // geometry decodes to a GeoJSON Point.
        Place info = get(cb -> Api.getPlaceWithAlias("info-desk", mall, cb));
        assertTrue(info.getGeometry() instanceof Point);
        // The place's own fill colour overrides its type's, lower-cased; the stroke stays the type's.
        Place cafe = get(cb -> Api.getPlaceWithName("Cafe", mall, cb));
        assertEquals("#ff8800 #992211", cafe.getFillColor() + " " + cafe.getStrokeColor());
        // The venue's main froms are compared by name; only the information desk is listed.
        List<Place> froms = get(cb -> Api.getMainFromsForVenue("venue-1", cb));
        assertEquals(Arrays.asList("Information Desk"), ids(froms, Place::getName));
    }

    @Test
    public void placeLists() throws Exception {
        final Venue mall = get(cb -> Api.getVenue("venue-1", cb));
        // With only a venue filter, one place list comes back.
        List<PlaceList> lists = get(cb -> Api.getPlaceLists(new ApiFilter.Builder().venueId("venue-1").build(), cb));
        assertEquals(Arrays.asList("placelist-1-food"), ids(lists, PlaceList::getId));
        PlaceList food = get(cb -> Api.getPlaceList("placelist-1-food", cb));
        // The place ids keep the list's own order, cafe before restaurant.
        assertEquals(Arrays.asList("place-1-0-cafe", "place-1-1-restaurant"), food.getPlaceIds());
        assertEquals("Restauration", food.getTranslation("fr").getTitle());
        PlaceList byAlias = get(cb -> Api.getPlaceListWithAlias("food", mall, cb));
        PlaceList byName = get(cb -> Api.getPlaceListWithName("Food", mall, cb));
        assertEquals("placelist-1-food placelist-1-food", byAlias.getId() + " " + byName.getId());
    }

    @Test
    public void layersAndStyleSheets() throws Exception {
        final Venue mall = get(cb -> Api.getVenue("venue-1", cb));
        List<Layer> layers = get(cb -> Api.getLayers(new ApiFilter.Builder().venueId("venue-1").build(), cb));
        // Layers come in server order, the tiles layer first, so index 0 below is that layer.
        assertEquals(Arrays.asList("layer-1-tiles", "layer-1-0-plan", "layer-1-1-plan", "layer-1-1-signs"), ids(layers, Layer::getId));
        Layer tiles = layers.get(0);
        // The tiles layer has a max zoom of 21 and no floor, so getFloor gives null and the joined
        // string shows "null".
        assertEquals("Tiles 21 null", tiles.getType() + " " + tiles.getTilesMaxZoom() + " " + tiles.getFloor());
        assertEquals(4.8508, tiles.getBounds().getNorthEast().getLongitude(), 1e-9);
        Layer ground = get(cb -> Api.getLayer("layer-1-0-plan", cb));
        Layer first = get(cb -> Api.getLayerWithAlias("first-floor", mall, cb));
        Layer byName = get(cb -> Api.getLayerWithName("Ground floor", mall, cb));
        // Floors are boxed floating-point values, so the first floor prints as 1.0.
        assertEquals("stylesheet-plan 1.0 layer-1-0-plan", ground.getStyleSheetId() + " " + first.getFloor() + " " + byName.getId());
        StyleSheet sheet = get(cb -> Api.getStyleSheet("stylesheet-plan", cb));
        // Style classes keep the sheet's order, floor before room, so index 1 below is the room.
        assertEquals(Arrays.asList("stylesheet-planfloor", "stylesheet-planroom"), ids(sheet.getStyleClasses(), StyleClass::getUniqId));
        // Absent stroke width and opacity default to 1.
        StyleClass room = sheet.getStyleClasses().get(1);
        // The fill colour keeps its upper case here, unlike a place's, while 0.8 opacity comes
        // from the server and both stroke values fall back to the default.
        assertEquals("#E0E0FF 0.8 1.0 1.0", room.getFillColor() + " " + room.getFillOpacity() + " " + room.getStrokeWidth() + " " + room.getStrokeOpacity());
    }

    @Test
    public void connectorPlaces() throws Exception {
        final Venue mall = get(cb -> Api.getVenue("venue-1", cb));
        List<ConnectorPlace> connectors = get(cb -> Api.getConnectorPlaces(new ApiFilter.Builder().venueId("venue-1").build(), cb));
        // Connectors come in server order: both elevators, then both stairs, each pair by floor.
        assertEquals(Arrays.asList("connector-1-0-elevator", "connector-1-1-elevator", "connector-1-0-stairs", "connector-1-1-stairs"),
                ids(connectors, ConnectorPlace::getId));
        ConnectorPlace lift = get(cb -> Api.getConnectorPlace("connector-1-1-elevator", cb));
        assertEquals(45.7504, lift.getCoordinates().getLatitude(), 1e-9);
        ConnectorPlace stairs = get(cb -> Api.getConnectorPlaceWithAlias("stairs-b-0", mall, cb));
        // Two connectors share the name; the first one wins.
        ConnectorPlace byName = get(cb -> Api.getConnectorPlaceWithName("Elevator A", mall, cb));
        // Types come as upper-case names; the stairs found by alias are on floor 0, which prints
        // as 0.0.
        assertEquals("ELEVATOR 1.0 STAIRS 0.0 connector-1-0-elevator", lift.getType() + " " + lift.getFloor() + " "
                + stairs.getType() + " " + stairs.getFloor() + " " + byName.getId());
    }

    @Test
    public void universes() throws Exception {
        List<Universe> ofVenue = get(cb -> Api.getUniverses(new ApiFilter.Builder().venueId("venue-1").build(), cb));
        assertEquals(Arrays.asList("universe-1-visitors", "universe-1-staff"), ids(ofVenue, Universe::getId));
        Universe staff = get(cb -> Api.getUniverse("universe-1-staff", cb));
        assertEquals("universe-1-staff", staff.getId());
        // The accessible universes of venue-1 are the same two as those listed by venue filter, in
        // the same order.
        List<Universe> accessible = get(cb -> Api.getAccessibleUniversesForVenue("venue-1", cb));
        assertEquals(Arrays.asList("universe-1-visitors", "universe-1-staff"), ids(accessible, Universe::getId));
    }

    @Test
    public void directionsAndDistances() throws Exception {
        final Place shop = get(cb -> Api.getPlace("place-1-0-shop", cb));
        final Place cafe = get(cb -> Api.getPlace("place-1-0-cafe", cb));
        final Place restaurant = get(cb -> Api.getPlace("place-1-1-restaurant", cb));
        final PlaceList food = get(cb -> Api.getPlaceList("placelist-1-food", cb));
        // A bare position on floor 0 serves as origin or waypoint where no place is used.
        final LatLngFloor desk = new LatLngFloor(45.75005, 4.8504, 0.0);

        // The same pair gives 31.61 with the flag false and 61.89 with it true, so the flag
        // changes the route taken between floors.
        Direction stairs = get(cb -> Api.getDirection(shop, restaurant, false, cb));
        assertEquals(31.61, stairs.getDistance(), 0.01);
        // Route 0 ends at a stairs connector and route 1 runs on floor 1, so the path splits where
        // the floor changes.
        assertEquals("STAIRS 1.0", stairs.getRoutes().get(0).getConnectorTypeTo() + " " + stairs.getRoutes().get(1).getFloor());
        // Paths come as [lat, lng], from the shop's entrance.
        assertEquals(45.7501, stairs.getRoutes().get(0).getPath().get(0).getLatitude(), 1e-9);
        Direction lift = get(cb -> Api.getDirection(shop, restaurant, true, cb));
        assertEquals(61.89, lift.getDistance(), 0.01);

        // A place list as destination resolves to one member, the cafe, and the same 22.78 appears
        // as the list's entry in the distances below.
        Direction toFood = get(cb -> Api.getDirection(desk, Collections.singletonList(food), false, cb));
        assertEquals(22.78, toFood.getDistance(), 0.01);
        assertEquals("place-1-0-cafe", toFood.getTo().getPlaceId());

        // Waypoints in the given order, or nearest first when optimized.
        Direction ordered = get(cb -> Api.getDirection(shop, Collections.singletonList(restaurant), Arrays.asList(cafe, desk), false, false, cb));
        // Visiting the cafe then the desk before the restaurant costs 103.14; letting the order be
        // optimized brings it down to 91.48.
        assertEquals(103.14, ordered.getDistance(), 0.01);
        Direction optimized = get(cb -> Api.getDirection(shop, restaurant, Arrays.asList(cafe, desk), false, true, cb));
        assertEquals(91.48, optimized.getDistance(), 0.01);
        // The optimized order puts the desk first, whose waypoint has an empty place id since it
        // is a bare position, then the cafe.
        assertEquals(Arrays.asList("", "place-1-0-cafe"), ids(optimized.getWaypoints(), w -> w.getPlaceId()));

        // Distances are listed per destination in request order: the shop first at 16.48, then the
        // food list resolved to the cafe.
        DistanceResponse distances = get(cb -> Api.getDistances(desk, Arrays.asList(shop, food), false, false, cb));
        assertEquals(16.48, distances.getDistances().get(0).getDistance(), 0.01);
        // The list entry's travel time matches the 22.78 distance of the direction to that list.
        assertEquals(22.78, distances.getDistances().get(1).getTraveltime(), 0.01);
        assertEquals("place-1-0-cafe", distances.getDistances().get(1).getPlaceId());
    }

    @Test
    public void search() throws Exception {
        // The query "rest" matches both the restaurant place and the food place list, each
        // returned as its own model type.
        List<PellatroObject> rest = get(cb -> Api.search(new SearchParams.Builder().setQuery("rest").setVenueId("venue-1").build(), cb));
        assertEquals(Arrays.asList("place-1-1-restaurant", "placelist-1-food"), ids(rest, PellatroObject::getId));
        assertTrue(rest.get(0) instanceof Place && rest.get(1) instanceof PlaceList);
        // Restricting the object classes to venue leaves exactly one result, a Venue.
        List<PellatroObject> venues = get(cb -> Api.search(new SearchParams.Builder().setVenueId("venue-1")
                .setObjectClass(new String[]{"venue"}).build(), cb));
        assertTrue(venues.size() == 1 && venues.get(0) instanceof Venue);
        // The staff office is not in the visitors' universe.
        List<PellatroObject> office = get(cb -> Api.search(new SearchParams.Builder().setQuery("office").setUniverseId("universe-1-visitors").build(), cb));
        assertTrue(office.isEmpty());
        // Main searches mix model types too: a Place, then a PlaceList.
        List<PellatroObject> main = get(cb -> Api.getMainSearchesForVenue("venue-1", cb));
        assertEquals(Arrays.asList("place-1-0-shop", "placelist-1-food"), ids(main, PellatroObject::getId));
        assertTrue(main.get(0) instanceof Place && main.get(1) instanceof PlaceList);
    }

    @Test
    public void parseUrl() throws Exception {
        // The URL names the venue and place by alias, the universe by id, then floor and language,
        // a from position as lat,lng,floor and a to place by alias; parsing resolves each to a
        // model.
        ParsedUrlObject parsed = get(cb -> Api.getParsedUrlObject("http://localhost/?venue=central-mall&place=info-desk"
                + "&universe=universe-1-staff&floor=1&language=fr&from=45.75005,4.8504,0&to=book-shop", cb));
        assertEquals("venue-1 Information Desk universe-1-staff universe-1-staff 1.0 fr", parsed.getVenue().getId() + " " + parsed.getPlace().getName()
                + " " + parsed.getType() + " " + parsed.getUniverse().getId() + " " + parsed.getFloor() + " " + parsed.getLanguage());
        assertEquals(45.75005, ((LatLngFloor) parsed.getFrom()).getLatitude(), 1e-9);
        assertEquals("place-1-0-shop", ((Place) parsed.getTo()).getId());
        // The parsed direction runs from the desk position to the shop, 16.48, the same as the
        // shop's entry in the distances test.
        assertEquals(16.48, parsed.getDirection().getDistance(), 0.01);
    }

    /** The only test that grants an access key (cookies outlive a test). */
    @Test
    public void accessKeyShowsThePrivateVenue() throws Exception {
        // Before any key, venue-2 answers 404 by id and is also missing from the full venue list.
        assertEquals(404, ((PellatroApiError) ApiTest.<Venue>failure(cb -> Api.getVenue("venue-2", cb))).getCode());
        List<Venue> before = get(cb -> Api.getVenues(null, cb));
        assertEquals(Arrays.asList("venue-1"), ids(before, Venue::getId));
        // A wrong key fails with a PellatroApiError carrying 404; the right key answers true, and
        // later calls in the same session then see venue-2.
        assertEquals(404, ((PellatroApiError) ApiTest.<Boolean>failure(cb -> Api.getAccess("wrong-key", cb))).getCode());
        Boolean granted = get(cb -> Api.getAccess("open-sesame", cb));
        assertTrue(granted);
        Venue lab = get(cb -> Api.getVenue("venue-2", cb));
        assertEquals("Research Lab", lab.getName());
        // A null filter lists every venue the session may see, now both.
        List<Venue> after = get(cb -> Api.getVenues(null, cb));
        assertEquals(Arrays.asList("venue-1", "venue-2"), ids(after, Venue::getId));
    }

    @Test
    public void images() throws Exception {
        // The result keeps the requested URL alongside the downloaded bytes, which must not be
        // empty.
        IconImage shop = get(cb -> Api.getImage("http://localhost/icons/shop.png", cb));
        assertEquals("http://localhost/icons/shop.png", shop.getUrl());
        assertTrue(shop.getImageByte().length > 0);
        final List<Venue> venues = get(cb -> Api.getVenues(null, cb));
        List<IconImage> icons = get(cb -> Api.getImages(venues, cb));
        // Icons are compared as sets of URLs, so neither their order nor icons shared between
        // venues matter.
        assertEquals(new HashSet<>(ids(venues, Venue::getIcon)), new HashSet<>(ids(icons, IconImage::getUrl)));
        // An empty venue list still ends in onSuccess, with an empty list.
        assertTrue(AppTestCase.<List<IconImage>>get(cb -> Api.getImages(Collections.<Venue>emptyList(), cb)).isEmpty());
    }
}
