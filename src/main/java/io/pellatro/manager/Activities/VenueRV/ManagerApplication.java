package io.pellatro.manager.Activities.VenueRV;

import android.app.Application;

import io.pellatro.manager.R;
import io.pellatro.mapwizeformapbox.AccountManager;

public class ManagerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any activity, so later map and API calls already have the
        // key.
        AccountManager.start(this, getString(R.string.API_KEY));
    }
}
