package io.pellatro.manager.Requests;

import android.content.Context;

import io.pellatro.manager.R;
import io.pellatro.mapwizeformapbox.api.Api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class VenueRequest {

    /**
     * The last venue list loaded; VenueActivity reads it to find the tapped venue's JSON.
     */
    public static JSONArray venueData;

    private final Context context;

    public VenueRequest(Context context) {
        this.context = context;
    }

    /**
     * Gets the venues through the shared client, whose cookie jar carries the sign-in session.
     * The callbacks run on an OkHttp background thread.
     */
    public void send(final RequestCallback<JSONArray> callback) {

        Request request = new Request.Builder()
                .url(context.getString(R.string.BASE_URL) + "/venues")
                .build();

        Api.getPellatroOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFailure(new Throwable("Request error : " + response.code()));
                    return;
                }
                try {
                    venueData = new JSONArray(response.body().string());
                } catch (IOException | JSONException e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(venueData);
            }
        });
    }
}
