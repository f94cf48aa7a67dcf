package io.pellatro.manager.Activities.VenueRV;

import android.app.Application;
import android.net.Uri;

import io.pellatro.manager.R;
import io.pellatro.mapwizeformapbox.AccountManager;

public class ManagerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any activity, so later map and API calls already have the
        // key. The SDK's server comes from BASE_URL, e.g. http://localhost/v1 gives "http",
        // "localhost" and "v1/".
        Uri baseUrl = Uri.parse(getString(R.string.BASE_URL));
        AccountManager.start(this, getString(R.string.API_KEY), baseUrl.getScheme(), baseUrl.getHost(),
                baseUrl.getPath().substring(1) + "/");
    }
}
