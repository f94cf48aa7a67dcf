package io.pellatro.mapwizeformapbox.api.internal;

import org.json.JSONException;

/**
 * Turns a raw response body into T. Throwing JSONException makes ApiCallbackHelper report a
 * PellatroParseError.
 */
public interface ApiCallbackParser<T> {
    T parse(String content) throws JSONException;
}
