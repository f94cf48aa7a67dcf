/*
 * Keeps one process-wide instance holding the API key, the server scheme, host and path, and the
 * Application. One of the two start overloads must run once, before any getInstance call: a second
 * start throws, and getInstance throws until start has run. The server scheme, host and path are
 * used as given only when all three are non-null; otherwise all three fall back to the built-in
 * defaults.
 */
package io.pellatro.mapwizeformapbox;

import android.annotation.SuppressLint;
import android.app.Application;
import android.support.annotation.NonNull;

public class AccountManager {

    /**
     * Lint flags a static field that holds a Context, but the only Context kept here is the
     * Application, which lives as long as the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static AccountManager instance = null;

    private final String apiKey;
    private final String serverScheme;
    private final String serverHost;
    private final String serverApiPath;

    private final Application application;

    private AccountManager(Application application, String apiKey, String serverScheme, String serverHost, String serverPath) {
        this.application = application;
        this.apiKey = apiKey;

        // A single null resets all three values, so start(app, key, "http", null, "v2/") ends up
        // with "https", the default host and "v1/".
        if (serverScheme == null || serverHost == null || serverPath == null) {
            this.serverScheme = "https";
            this.serverHost = "api.pellatro.io";
            this.serverApiPath = "v1/";
        } else {
            this.serverScheme = serverScheme;
            this.serverHost = serverHost;
            this.serverApiPath = serverPath;
        }
    }

    public static AccountManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Pellatro SDK is trying to get an AccountManager instance but it haven't been initialized. Call the method AccountManager.start() in the onCreate() of your Application class");
        }
        return instance;
    }

    public static AccountManager start(@NonNull Application application, @NonNull String apiKey) {
        if (instance != null) {
            throw new IllegalStateException("AccountManager already started");
        }
        instance = new AccountManager(application, apiKey, null, null, null);
        return instance;
    }

    public static AccountManager start(@NonNull Application application, @NonNull String apiKey, String serverScheme, String serverHost, String serverPath) {
        if (instance != null) {
            throw new IllegalStateException("AccountManager already started");
        }
        instance = new AccountManager(application, apiKey, serverScheme, serverHost, serverPath);
        return instance;
    }

    public String getApiKey() {
        return apiKey;
    }

    public Application getApplication() {
        return application;
    }

    public String getServerApiPath() {
        return serverApiPath;
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getServerScheme() {
        return serverScheme;
    }
}
