/*
 * Static client for the map server's REST API, built on OkHttp. Server scheme, host, path prefix
 * and API key are read once from AccountManager when the class initializes, and every method then
 * builds its own URL from them. Each request runs asynchronously on one shared OkHttpClient with a
 * persistent cookie jar. Most methods pair the caller's ApiCallback with an ApiCallbackParser that
 * turns the reply body into a model object through Parser, and let ApiCallbackHelper connect the
 * two. The alias and name lookups run on top of the list endpoints and keep the first match, while
 * the two image methods decode the reply bodies themselves.
 */
package io.pellatro.mapwizeformapbox.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import io.pellatro.mapwizeformapbox.AccountManager;
import io.pellatro.mapwizeformapbox.api.internal.ApiCallbackHelper;
import io.pellatro.mapwizeformapbox.api.internal.ApiCallbackParser;
import io.pellatro.mapwizeformapbox.model.ConnectorPlace;
import io.pellatro.mapwizeformapbox.model.Direction;
import io.pellatro.mapwizeformapbox.model.DirectionPoint;
import io.pellatro.mapwizeformapbox.model.DirectionPointWrapper;
import io.pellatro.mapwizeformapbox.model.DistanceResponse;
import io.pellatro.mapwizeformapbox.model.IconImage;
import io.pellatro.mapwizeformapbox.model.Layer;
import io.pellatro.mapwizeformapbox.model.PellatroObject;
import io.pellatro.mapwizeformapbox.model.ParsedUrlObject;
import io.pellatro.mapwizeformapbox.model.Place;
import io.pellatro.mapwizeformapbox.model.PlaceList;
import io.pellatro.mapwizeformapbox.model.StyleSheet;
import io.pellatro.mapwizeformapbox.model.Universe;
import io.pellatro.mapwizeformapbox.model.Venue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members. Its whole state is the configuration captured by the static
 * initializer, so it cannot change for the life of the process.
 */
public final class Api {

    /**
     * Added as the api_key query parameter on every URL this class builds. getImage and getImages
     * use caller-supplied URLs as they are and do not send it.
     */
    private final static String apiKey;
    /**
     * Scheme, host and path prefix are fixed at class initialization, so changing them in
     * AccountManager later has no effect on this class.
     */
    private final static String serverScheme;
    private final static String serverHost;
    /**
     * Used as a raw prefix: segment strings are appended to it with no separator. It must
     * therefore end with a slash; for example "v1/" + "venues" gives the segments v1 and venues,
     * while "v1" would give the single segment v1venues.
     */
    private final static String serverApiPath;
    /**
     * The one client shared by every method here and handed out by getPellatroOkHttpClient. Calls
     * through it share its connection pool, dispatcher and cookie jar.
     */
    private final static OkHttpClient httpClient;
    /**
     * Content type of every POST body sent here: directions, distances, URL parsing and search.
     */
    private final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    static {
        // Runs once, when the class is first used. Any exception thrown while reading
        // AccountManager is wrapped in IllegalStateException. The JVM then reports it as
        // ExceptionInInitializerError, and every later use of Api fails with NoClassDefFoundError.
        // AccountManager must therefore be fully set up before any code touches this class.
        AccountManager accountManager;
        try {
            accountManager = AccountManager.getInstance();
            apiKey = accountManager.getApiKey();
            // Cookies are kept in the application's shared preferences, so they outlive the
            // process. Every request through httpClient, including those made with the client from
            // getPellatroOkHttpClient, reads and writes this one jar.
            PersistentCookieJar cookieJar =
                    new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(accountManager.getApplication()));
            // Only the cookie jar is customised. Timeouts, redirects and connection pooling keep
            // OkHttp's builder defaults.
            httpClient = new OkHttpClient.Builder().cookieJar(cookieJar).build();
            serverScheme = accountManager.getServerScheme();
            serverHost = accountManager.getServerHost();
            serverApiPath = accountManager.getServerApiPath();
        } catch (Exception e) {
            // Throwing here is also what satisfies Java's rule that every static final field be
            // definitely assigned: no path leaves the initializer with a field unset.
            throw new IllegalStateException("Api is called before AccountManager is configured", e);
        }
    }

    /**
     * Sends a GET to access/<accessKey>. addPathSegments splits on slashes, so a key that contains
     * a slash becomes several segments, and a null key becomes the text "null" through string
     * concatenation. Set-Cookie headers in the reply are kept in the shared persistent jar, so
     * later requests from this class carry them.
     */
    public static void getAccess(String accessKey, final ApiCallback<Boolean> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "access/" + accessKey)
                .addQueryParameter("api_key", apiKey);

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        // Ignores the body entirely. The value delivered to onSuccess can only be Boolean.TRUE,
        // never false; a rejected key has to arrive through onFailure.
        ApiCallbackParser<Boolean> parser = new ApiCallbackParser<Boolean>() {
            @Override
            public Boolean parse(String body) throws JSONException {
                return true;
            }
        };
        // enqueue returns at once, and the request runs on OkHttp's dispatcher threads. A reply
        // reaches callback only through ApiCallbackHelper, with this parser attached.
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Fetches the universes of one venue from venues/<venueId>/universes. The extra expand=true
     * parameter is the only difference from a plain list request, and the reply goes through the
     * same parseUniverseList used by getUniverses.
     */
    public static void getAccessibleUniversesForVenue(String venueId, final ApiCallback<List<Universe>> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "venues/" + venueId + "/universes")
                .addQueryParameter("api_key", apiKey)
                .addQueryParameter("expand", "true");

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<List<Universe>> parser = new ApiCallbackParser<List<Universe>>() {
            @Override
            public List<Universe> parse(String body) throws JSONException {
                return Parser.parseUniverseList(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Fetches a single connector place by id from connectorPlaces/<placeId>, with no filter.
     */
    public static void getConnectorPlace(String placeId, final ApiCallback<ConnectorPlace> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "connectorPlaces/" + placeId)
                .addQueryParameter("api_key", apiKey);

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<ConnectorPlace> parser = new ApiCallbackParser<ConnectorPlace>() {
            @Override
            public ConnectorPlace parse(String body) throws JSONException {
                return Parser.parseConnectorPlace(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    public static void getConnectorPlaceWithAlias(String alias, Venue venue, final ApiCallback<ConnectorPlace> callback) {
        // Filters on alias and venue id and resolves to the first match. An empty result becomes a
        // 404 PellatroApiError built here, not a server reply. venue must not be null, because its
        // id is read before any request is sent.
        getConnectorPlaces(new ApiFilter.Builder().alias(alias).venueId(venue.getId()).build(), new ApiCallback<List<ConnectorPlace>>() {
            @Override
            public void onSuccess(List<ConnectorPlace> object) {
                handleList(object);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }

            // Called only from onSuccess above. A non-empty list yields only its first element and
            // any further matches are dropped, so which one wins depends on the order of the
            // parsed list.
            public void handleList(List<ConnectorPlace> list) {
                if (list.size() > 0) {
                    callback.onSuccess(list.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

        });
    }

    /**
     * Same as getConnectorPlaceWithAlias but filters on name. Here too venue must be non-null,
     * because venue.getId() is read on the caller's thread before any request is made.
     */
    public static void getConnectorPlaceWithName(String name, Venue venue, final ApiCallback<ConnectorPlace> callback) {
        getConnectorPlaces(new ApiFilter.Builder().name(name).venueId(venue.getId()).build(), new ApiCallback<List<ConnectorPlace>>() {
            @Override
            public void onSuccess(List<ConnectorPlace> object) {
                handleList(object);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }

            public void handleList(List<ConnectorPlace> list) {
                if (list.size() > 0) {
                    callback.onSuccess(list.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

        });
    }

    /**
     * A null filter sends only api_key and so lists without restriction. Otherwise appendTo
     * receives the same builder before build, so whatever it adds becomes part of the URL.
     */
    public static void getConnectorPlaces(ApiFilter filter, final ApiCallback<List<ConnectorPlace>> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "connectorPlaces")
                .addQueryParameter("api_key", apiKey);

        if (filter != null) {
            filter.appendTo(httpBuilder);
        }

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<List<ConnectorPlace>> parser = new ApiCallbackParser<List<ConnectorPlace>>() {
            @Override
            public List<ConnectorPlace> parse(String body) throws JSONException {
                return Parser.parseConnectorPlaces(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Routes from one start to one destination through optional waypoints. A null from or to
     * throws IllegalArgumentException on the caller's thread instead of going through callback.
     * For example, from A, to B and waypoints [C, D] serialize as from A, to [B] and waypoints [C,
     * D].
     */
    public static void getDirection(final DirectionPoint from, final DirectionPoint to, final List<? extends DirectionPoint> waypoints, boolean accessible, boolean optimized, final ApiCallback<Direction> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        if (from == null) {
            throw new IllegalArgumentException("From object can't be null");
        }
        if (to == null) {
            throw new IllegalArgumentException("To object can't be null or empty");
        }
        // Each point is converted with toDirectionWrapper before anything is sent. A null element
        // in waypoints would throw NullPointerException here, still on the caller's thread.
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> destinations = new ArrayList<>();
        destinations.add(to.toDirectionWrapper());
        directionRequest.setTo(destinations);

        // A null waypoints list leaves the waypoints unset. An empty list sets an empty list, so
        // the two may serialize differently.
        if (waypoints != null) {
            List<DirectionPointWrapper> waypointWrappers = new ArrayList<>();
            for (DirectionPoint directionPoint :
                    waypoints) {
                waypointWrappers.add(directionPoint.toDirectionWrapper());
            }
            directionRequest.setWaypoints(waypointWrappers);
        }
        directionRequest.setAccessible(accessible);
        // optimized sets the waypoint-optimize flag. getDistances writes its own optimized
        // argument to setOptimized instead, which is a different field.
        directionRequest.setWaypointOptimize(optimized);
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "directions")
                .addQueryParameter("api_key", apiKey);

        RequestBody body;
        try {
            // A serialization failure is reported through the callback as a 400 PellatroApiError
            // built here. No request is made, and the method returns.
            body = RequestBody.create(JSON_MEDIA_TYPE,
                    DirectionRequestJson.toDirectionRequestJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }

        // POSTs the serialized request to the directions endpoint. Only api_key travels in the
        // query string; everything else is in the JSON body.
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(body)
                .build();

        ApiCallbackParser<Direction> parser = new ApiCallbackParser<Direction>() {
            @Override
            public Direction parse(String body) throws JSONException {
                return Parser.parseDirection(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Single start and single destination, with no waypoints. Neither setWaypoints nor
     * setWaypointOptimize is called, so both keep whatever DirectionRequest holds by default.
     */
    public static void getDirection(final DirectionPoint from, final DirectionPoint to, boolean accessible, final ApiCallback<Direction> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        if (from == null) {
            throw new IllegalArgumentException("From object can't be null");
        }
        if (to == null) {
            throw new IllegalArgumentException("To object can't be null or empty");
        }
        // The lone destination still goes into a one-element list, because setTo takes a list in
        // every overload.
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> destinations = new ArrayList<>();
        destinations.add(to.toDirectionWrapper());
        directionRequest.setTo(destinations);
        directionRequest.setAccessible(accessible);
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "directions")
                .addQueryParameter("api_key", apiKey);

        RequestBody body;
        try {
            // Same as in the waypoint overload: a serialization failure is turned into a 400
            // PellatroApiError on the caller's thread, and no request is made.
            body = RequestBody.create(JSON_MEDIA_TYPE,
                    DirectionRequestJson.toDirectionRequestJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(body)
                .build();

        ApiCallbackParser<Direction> parser = new ApiCallbackParser<Direction>() {
            @Override
            public Direction parse(String body) throws JSONException {
                return Parser.parseDirection(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Several destinations with optional via points, which map to waypoints. Unlike the
     * single-destination overloads, an empty to list is also rejected. For example, to [B, E] and
     * via [C] become to [B, E] and waypoints [C].
     */
    public static void getDirection(DirectionPoint from, List<? extends DirectionPoint> to, List<? extends DirectionPoint> via, boolean accessible, boolean optimized, ApiCallback<Direction> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        if (from == null) {
            throw new IllegalArgumentException("From object can't be null");
        }
        if (to == null || to.isEmpty()) {
            throw new IllegalArgumentException("To object can't be null or empty");
        }
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> destinations = new ArrayList<>();
        // The wrappers keep the order of the to list. A null entry throws NullPointerException
        // before any request is made.
        for (DirectionPoint directionPoint :
                to) {
            destinations.add(directionPoint.toDirectionWrapper());
        }
        directionRequest.setTo(destinations);
        // As in the first overload, a null via leaves the waypoints unset, while an empty via
        // sends an empty list.
        if (via != null) {
            List<DirectionPointWrapper> viaWrappers = new ArrayList<>();
            for (DirectionPoint directionPoint :
                    via) {
                viaWrappers.add(directionPoint.toDirectionWrapper());
            }
            directionRequest.setWaypoints(viaWrappers);
        }
        directionRequest.setAccessible(accessible);
        // The flag applies to the via points. If via is null it is still sent, with no waypoints
        // for it to act on.
        directionRequest.setWaypointOptimize(optimized);
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "directions")
                .addQueryParameter("api_key", apiKey);

        RequestBody body;
        try {
            body = RequestBody.create(JSON_MEDIA_TYPE,
                    DirectionRequestJson.toDirectionRequestJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(body)
                .build();

        ApiCallbackParser<Direction> parser = new ApiCallbackParser<Direction>() {
            @Override
            public Direction parse(String body) throws JSONException {
                return Parser.parseDirection(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Several destinations, with no waypoints or optimize flag. It builds the same request shape
     * as the overload above, minus those two settings.
     */
    public static void getDirection(DirectionPoint from, List<? extends DirectionPoint> to, boolean accessible, ApiCallback<Direction> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        if (from == null) {
            throw new IllegalArgumentException("From object can't be null");
        }
        if (to == null || to.isEmpty()) {
            throw new IllegalArgumentException("To object can't be null or empty");
        }
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> destinations = new ArrayList<>();
        for (DirectionPoint directionPoint :
                to) {
            destinations.add(directionPoint.toDirectionWrapper());
        }
        directionRequest.setTo(destinations);
        directionRequest.setAccessible(accessible);
        // Same directions endpoint as every getDirection overload. Only the JSON body differs
        // between them.
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "directions")
                .addQueryParameter("api_key", apiKey);

        RequestBody body;
        try {
            body = RequestBody.create(JSON_MEDIA_TYPE,
                    DirectionRequestJson.toDirectionRequestJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(body)
                .build();

        ApiCallbackParser<Direction> parser = new ApiCallbackParser<Direction>() {
            @Override
            public Direction parse(String body) throws JSONException {
                return Parser.parseDirection(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Uses the same DirectionRequest and serializer as the direction methods but posts to the
     * distances endpoint, and the reply is read as a DistanceResponse. No waypoints are set, and
     * optimized goes to setOptimized.
     */
    public static void getDistances(DirectionPoint from, List<? extends DirectionPoint> to, boolean accessible, boolean optimized, ApiCallback<DistanceResponse> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        if (from == null) {
            throw new IllegalArgumentException("From object can't be null");
        }
        if (to == null || to.isEmpty()) {
            throw new IllegalArgumentException("To object can't be null or empty");
        }
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> destinations = new ArrayList<>();
        for (DirectionPoint directionPoint :
                to) {
            destinations.add(directionPoint.toDirectionWrapper());
        }
        directionRequest.setTo(destinations);
        directionRequest.setAccessible(accessible);
        directionRequest.setOptimized(optimized);
        // The two endpoints differ only in their last path segment, and both share the JSON
        // serializer.
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "distances")
                .addQueryParameter("api_key", apiKey);

        RequestBody body;
        try {
            body = RequestBody.create(JSON_MEDIA_TYPE,
                    DirectionRequestJson.toDirectionRequestJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(body)
                .build();

        // Goes to Parser.parseDistanceResponse rather than parseDirection, so the reply is
        // expected to have a different shape.
        ApiCallbackParser<DistanceResponse> parser = new ApiCallbackParser<DistanceResponse>() {
            @Override
            public DistanceResponse parse(String body) throws JSONException {
                return Parser.parseDistanceResponse(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Fetches an image from an absolute URL taken as is, with no api_key added. OkHttp's
     * Request.Builder.url(String) throws IllegalArgumentException on the caller's thread for a
     * malformed URL. This method bypasses ApiCallbackHelper, so callback runs directly on an
     * OkHttp background thread.
     */
    public static void getImage(String url, final ApiCallback<IconImage> callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network-level failures pass the IOException through unchanged.
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // decodeStream returns null when the bytes are not a decodable image. The
                    // compress call below then throws NullPointerException, which the catch turns
                    // into a "Wrong url" failure.
                    Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The image is re-encoded as PNG whatever its source format. PNG is lossless,
                    // so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    // Keyed by response.request().url(), which is the final URL after any
                    // redirects OkHttp followed. It can therefore differ from the url argument.
                    IconImage iconImage = new IconImage(response.request().url().toString(), byteArray);
                    callback.onSuccess(iconImage);
                    response.body().close();
                } catch (NullPointerException e) {
                    callback.onFailure(new Throwable("Wrong url"));
                    response.body().close();
                }
            }
        });
    }

    /**
     * Downloads each distinct venue icon in parallel and delivers them together. Icons are
     * de-duplicated by URL string, and null or the literal text "null" is skipped. For example,
     * venues with icons a, a and b give the set {a, b}, so totalCount is 2 and onSuccess fires
     * once both have decoded.
     */
    public static void getImages(List<Venue> venues, final ApiCallback<List<IconImage>> callback) {
        Set<String> iconUrls = new HashSet<>();
        for (Venue v : venues) {
            if(v.getIcon() != null && !"null".equals(v.getIcon())) {
                iconUrls.add(v.getIcon());
            }
        }
        // If this is zero, onSuccess runs at once on the caller's thread with an empty list. The
        // loop below then does nothing, so it is not called twice.
        final Integer totalCount = iconUrls.size();
        final List<IconImage> iconImages = new ArrayList<>();
        if (totalCount == 0) {
            callback.onSuccess(iconImages);
        }
        // Every request is enqueued up front, with no ordering between them. The list therefore
        // fills in completion order, not venue order.
        for (String url: iconUrls) {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Each failed URL calls onFailure on its own, so one batch may report several
                    // failures. Once any URL fails, the list can no longer reach totalCount and
                    // onSuccess never fires for that batch.
                    callback.onFailure(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    // The body is closed right after decoding, since decodeStream has already
                    // consumed it. Unlike getImage, a null bitmap is checked explicitly here.
                    response.body().close();
                    if (bitmap == null) {
                        callback.onFailure(new Throwable("Wrong url"));
                        return;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    IconImage iconImage = new IconImage(response.request().url().toString(), byteArray);
                    // Replies arrive on several OkHttp threads, so adding to the list and
                    // comparing its size must happen under one lock. Otherwise two threads could
                    // both see the final size, or both miss it.
                    synchronized (iconImages) {
                        iconImages.add(iconImage);
                        // Unboxes the Integer totalCount for comparison with the int size. The
                        // very list being filled is passed to onSuccess, already complete.
                        if (iconImages.size() == totalCount) {
                            callback.onSuccess(iconImages);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches one layer by id from layers/<layerId>.
     */
    public static void getLayer(String layerId, ApiCallback<Layer> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "layers/" + layerId)
                .addQueryParameter("api_key", apiKey);

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<Layer> parser = new ApiCallbackParser<Layer>() {
            @Override
            public Layer parse(String body) throws JSONException {
                return Parser.parseLayer(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Layer lookup by alias within one venue. As with the other alias lookups, an empty result
     * becomes a 404 PellatroApiError created locally, and venue must not be null.
     */
    public static void getLayerWithAlias(String alias, Venue venue, final ApiCallback<Layer> callback) {
        getLayers(new ApiFilter.Builder().alias(alias).venueId(venue.getId()).build(), new ApiCallback<List<Layer>>() {
            @Override
            public void onSuccess(List<Layer> object) {
                handleList(object);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }

            // Keeps only the first match. There is no tie-break beyond list order.
            public void handleList(List<Layer> list) {
                if (list.size() > 0) {
                    callback.onSuccess(list.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

        });
    }

    /**
     * Layer lookup by name within one venue. It differs from getLayerWithAlias only in the filter
     * field.
     */
    public static void getLayerWithName(String name, Venue venue, final ApiCallback<Layer> callback) {
        getLayers(new ApiFilter.Builder().name(name).venueId(venue.getId()).build(), new ApiCallback<List<Layer>>() {
            @Override
            public void onSuccess(List<Layer> object) {
                handleList(object);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }

            public void handleList(List<Layer> list) {
                if (list.size() > 0) {
                    callback.onSuccess(list.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

        });
    }

    /**
     * Lists layers. A null filter means no criteria beyond api_key.
     */
    public static void getLayers(ApiFilter filter, final ApiCallback<List<Layer>> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "layers")
                .addQueryParameter("api_key", apiKey);

        if (filter != null) {
            filter.appendTo(httpBuilder);
        }

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<List<Layer>> parser = new ApiCallbackParser<List<Layer>>() {
            @Override
            public List<Layer> parse(String body) throws JSONException {
                return Parser.parseLayers(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Fetches venues/<venueId>/mainFroms. The body goes through the same parsePlaces used by
     * getPlaces, so it is read as a list of places.
     */
    public static void getMainFromsForVenue(String venueId, final ApiCallback<List<Place>> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "venues/" + venueId + "/mainFroms")
                .addQueryParameter("api_key", apiKey);

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<List<Place>> parser = new ApiCallbackParser<List<Place>>() {
            @Override
            public List<Place> parse(String body) throws JSONException {
                return Parser.parsePlaces(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Fetches venues/<venueId>/mainSearches. The body is parsed into generic PellatroObject
     * values, so the list can mix model types.
     */
    public static void getMainSearchesForVenue(String venueId, final ApiCallback<List<PellatroObject>> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "venues/" + venueId + "/mainSearches")
                .addQueryParameter("api_key", apiKey);

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<List<PellatroObject>> parser = new ApiCallbackParser<List<PellatroObject>>() {
            @Override
            public List<PellatroObject> parse(String body) throws JSONException {
                return Parser.parsePellatroObject(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Returns the shared instance itself. Anything sent through it reads and writes the same
     * persistent cookie jar and uses the same connection pool as this class.
     */
    public static OkHttpClient getPellatroOkHttpClient() {
        return httpClient;
    }

    /**
     * POSTs a JSON body of the form {"url": urlToParse} to parse-url. The result is parsed into a
     * ParsedUrlObject.
     */
    public static void getParsedUrlObject(String urlToParse, final ApiCallback<ParsedUrlObject> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "parse-url")
                .addQueryParameter("api_key", apiKey);
        JSONObject jsonObject = new JSONObject();
        try {
            // On a fresh object, accumulate stores a single value under url, just as put would.
            jsonObject.accumulate("url", urlToParse);
            RequestBody body;
            body = RequestBody.create(JSON_MEDIA_TYPE, jsonObject.toString());
            Request request = new Request.Builder()
                    .url(httpBuilder.build())
                    .post(body)
                    .build();

            ApiCallbackParser<ParsedUrlObject> parser = new ApiCallbackParser<ParsedUrlObject>() {
                @Override
                public ParsedUrlObject parse(String body) throws JSONException {
                    return Parser.parseUrlObject(body);
                }
            };
            httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(e);
        }
    }

    /**
     * Fetches one place by id from places/<placeId>.
     */
    public static void getPlace(String placeId, final ApiCallback<Place> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "places/" + placeId)
                .addQueryParameter("api_key", apiKey);

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<Place> parser = new ApiCallbackParser<Place>() {
            @Override
            public Place parse(String body) throws JSONException {
                return Parser.parsePlace(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Fetches one place list by id from placeLists/<placeListId>.
     */
    public static void getPlaceList(String placeListId, final ApiCallback<PlaceList> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "placeLists/" + placeListId)
                .addQueryParameter("api_key", apiKey);

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<PlaceList> parser = new ApiCallbackParser<PlaceList>() {
            @Override
            public PlaceList parse(String body) throws JSONException {
                return Parser.parsePlaceList(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Place-list lookup by alias within one venue, resolved to the first match, with a local 404
     * when nothing matches.
     */
    public static void getPlaceListWithAlias(String alias, Venue venue, final ApiCallback<PlaceList> callback) {
        getPlaceLists(new ApiFilter.Builder().alias(alias).venueId(venue.getId()).build(), new ApiCallback<List<PlaceList>>() {
            @Override
            public void onSuccess(List<PlaceList> object) {
                handleList(object);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }

            public void handleList(List<PlaceList> list) {
                if (list.size() > 0) {
                    callback.onSuccess(list.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

        });
    }

    /**
     * Place-list lookup by name within one venue. It behaves like getPlaceListWithAlias except for
     * the filter field.
     */
    public static void getPlaceListWithName(String name, Venue venue, final ApiCallback<PlaceList> callback) {
        getPlaceLists(new ApiFilter.Builder().name(name).venueId(venue.getId()).build(), new ApiCallback<List<PlaceList>>() {
            @Override
            public void onSuccess(List<PlaceList> object) {
                handleList(object);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }

            public void handleList(List<PlaceList> list) {
                if (list.size() > 0) {
                    callback.onSuccess(list.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

        });
    }

    /**
     * Lists place lists, with optional filter criteria written into the query string.
     */
    public static void getPlaceLists(ApiFilter filter, final ApiCallback<List<PlaceList>> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "placeLists")
                .addQueryParameter("api_key", apiKey);

        if (filter != null) {
            filter.appendTo(httpBuilder);
        }

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<List<PlaceList>> parser = new ApiCallbackParser<List<PlaceList>>() {
            @Override
            public List<PlaceList> parse(String body) throws JSONException {
                return Parser.parsePlaceLists(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Place lookup by alias within one venue. It goes through getPlaces and keeps the first match.
     */
    public static void getPlaceWithAlias(String alias, Venue venue, final ApiCallback<Place> callback) {
        getPlaces(new ApiFilter.Builder().alias(alias).venueId(venue.getId()).build(), new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(List<Place> object) {
                handleList(object);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }

            public void handleList(List<Place> list) {
                if (list.size() > 0) {
                    callback.onSuccess(list.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

        });
    }

    /**
     * Place lookup by name within one venue. An empty result yields a 404 PellatroApiError that no
     * server reply produced.
     */
    public static void getPlaceWithName(String name, Venue venue, final ApiCallback<Place> callback) {
        getPlaces(new ApiFilter.Builder().name(name).venueId(venue.getId()).build(), new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(List<Place> object) {
                handleList(object);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }

            public void handleList(List<Place> list) {
                if (list.size() > 0) {
                    callback.onSuccess(list.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

        });
    }

    /**
     * Lists places. The reply uses the same parsePlaces as getMainFromsForVenue.
     */
    public static void getPlaces(ApiFilter filter, final ApiCallback<List<Place>> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "places")
                .addQueryParameter("api_key", apiKey);

        if (filter != null) {
            filter.appendTo(httpBuilder);
        }

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<List<Place>> parser = new ApiCallbackParser<List<Place>>() {
            @Override
            public List<Place> parse(String body) throws JSONException {
                return Parser.parsePlaces(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Fetches one style sheet by id from styleSheets/<styleSheetId>.
     */
    public static void getStyleSheet(String styleSheetId, final ApiCallback<StyleSheet> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "styleSheets/" + styleSheetId)
                .addQueryParameter("api_key", apiKey);

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<StyleSheet> parser = new ApiCallbackParser<StyleSheet>() {
            @Override
            public StyleSheet parse(String body) throws JSONException {
                return Parser.parseStyleSheet(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Fetches one universe by id from universes/<universeId>.
     */
    public static void getUniverse(String universeId, final ApiCallback<Universe> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "universes/" + universeId)
                .addQueryParameter("api_key", apiKey);

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<Universe> parser = new ApiCallbackParser<Universe>() {
            @Override
            public Universe parse(String body) throws JSONException {
                return Parser.parseUniverse(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Lists universes. Unlike getAccessibleUniversesForVenue it sends no expand parameter, but it
     * parses the reply with the same parseUniverseList.
     */
    public static void getUniverses(ApiFilter filter, final ApiCallback<List<Universe>> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "universes")
                .addQueryParameter("api_key", apiKey);

        if (filter != null) {
            filter.appendTo(httpBuilder);
        }

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<List<Universe>> parser = new ApiCallbackParser<List<Universe>>() {
            @Override
            public List<Universe> parse(String body) throws JSONException {
                return Parser.parseUniverseList(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }


    /**
     * Fetches one venue by id. A null venueId becomes the path venues/null through string
     * concatenation rather than failing here.
     */
    public static void getVenue(String venueId, final ApiCallback<Venue> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "venues/" + venueId)
                .addQueryParameter("api_key", apiKey);

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<Venue> parser = new ApiCallbackParser<Venue>() {
            @Override
            public Venue parse(String body) throws JSONException {
                return Parser.parseVenue(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * Alias lookup across all venues. The filter has no venue id, so the first venue in the reply
     * whose alias matches wins.
     */
    public static void getVenueWithAlias(String alias, final ApiCallback<Venue> callback) {
        getVenues(new ApiFilter.Builder().alias(alias).build(), new ApiCallback<List<Venue>>() {
            @Override
            public void onSuccess(List<Venue> object) {
                handleList(object);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }

            public void handleList(List<Venue> list) {
                if (list.size() > 0) {
                    callback.onSuccess(list.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }
        });
    }

    /**
     * Name lookup across all venues, resolved to the first match, with a local 404 when the list
     * is empty.
     */
    public static void getVenueWithName(String name, final ApiCallback<Venue> callback) {
        getVenues(new ApiFilter.Builder().name(name).build(), new ApiCallback<List<Venue>>() {
            @Override
            public void onSuccess(List<Venue> object) {
                handleList(object);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }

            public void handleList(List<Venue> list) {
                if (list.size() > 0) {
                    callback.onSuccess(list.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
            }

        });
    }

    /**
     * Lists venues, optionally narrowed by filter. The alias and name lookups above go through
     * this method.
     */
    public static void getVenues(ApiFilter filter, final ApiCallback<List<Venue>> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "venues")
                .addQueryParameter("api_key", apiKey);

        if (filter != null) {
            filter.appendTo(httpBuilder);
        }

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        ApiCallbackParser<List<Venue>> parser = new ApiCallbackParser<List<Venue>>() {
            @Override
            public List<Venue> parse(String body) throws JSONException {
                return Parser.parseVenues(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }

    /**
     * POSTs the search parameters as JSON to the search endpoint. searchParams must not be null,
     * since its JSON is built on the caller's thread before the request exists.
     */
    public static void search(SearchParams searchParams, final ApiCallback<List<PellatroObject>> callback) {
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "search")
                .addQueryParameter("api_key", apiKey);
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, searchParams.getJSONObject().toString());

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(body)
                .build();
        ApiCallbackParser<List<PellatroObject>> parser = new ApiCallbackParser<List<PellatroObject>>() {
            @Override
            public List<PellatroObject> parse(String body) throws JSONException {
                // parseSearchResponse, not parsePellatroObject, reads the body, so search replies
                // have their own format even though both return PellatroObject lists.
                return Parser.parseSearchResponse(body);
            }
        };
        httpClient.newCall(request).enqueue(new ApiCallbackHelper<>(callback, parser));
    }
}
