/*
 * Signs a user in by posting the email and password as a form to BASE_URL + "/auth/signin" on the
 * shared OkHttp client from Api. The call is asynchronous. When it ends, the Login singleton's
 * connection state is set first and the caller's callback runs after, so the callback can already
 * read the new state.
 */
package io.pellatro.manager.Requests;

import android.content.Context;

import io.pellatro.manager.R;
import io.pellatro.manager.Settings.Login;
import io.pellatro.mapwizeformapbox.api.Api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LoginRequest {

    private final Context context;

    public LoginRequest(Context context) {
        this.context = context;
    }

    public void send(String email, String password, final RequestCallback<Boolean> callback) {

        RequestBody requestBody = new FormBody.Builder()
                .add("email", email)
                .add("password", password)
                .build();

        Request request = new Request.Builder()
                .url(context.getString(R.string.BASE_URL) + "/auth/signin")
                .post(requestBody)
                .build();


        Api.getPellatroOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Network errors such as no connection or a timeout land here, with no response at
                // all.
                Login.getInstance().setConnectionState(Login.eConnectionState.CONNECTION_FAILED);
                callback.onFailure(e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                // The body is not read, so it is closed at once to release the connection.
                response.close();
                // Any non-2xx status counts as failure, so a 401 reaches the caller as "Request
                // error : 401". Only the status code is used, never the body.
                if (!response.isSuccessful()) {
                    Login.getInstance().setConnectionState(Login.eConnectionState.CONNECTION_FAILED);
                    callback.onFailure(new Throwable("Request error : " + response.code()));
                } else {
                    Login.getInstance().setConnectionState(Login.eConnectionState.CONNECTED);
                    callback.onSuccess(true);
                }
            }
        });
    }

}
