package io.pellatro.mapwizeformapbox.api.internal;

import io.pellatro.mapwizeformapbox.api.ApiCallback;
import io.pellatro.mapwizeformapbox.api.PellatroApiError;
import io.pellatro.mapwizeformapbox.api.PellatroParseError;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Adapts an OkHttp callback to ApiCallback, turning the response body into T with the given
 * parser.
 */
public class ApiCallbackHelper<T> implements Callback {

    private final ApiCallback<T> callback;
    private final ApiCallbackParser<T> parser;

    public ApiCallbackHelper(ApiCallback<T> callback, ApiCallbackParser<T> parser) {
        this.callback = callback;
        this.parser = parser;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Passes on the IOException itself, never null.
        callback.onFailure(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
            try {
                // The body is read once as a string. Only JSONException becomes a
                // PellatroParseError; other exceptions from the parser or the callback propagate.
                T object = this.parser.parse(response.body().string());
                callback.onSuccess(object);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFailure(new PellatroParseError());
            }
        } else {
            // A non-2xx status reports a PellatroApiError built from the status code and the raw
            // body.
            callback.onFailure(new PellatroApiError(response.code(), response.body().string()));
        }
    }
}
