/*
 * Callback receiving remaining distance, duration and snap error during navigation.
 */
package io.pellatro.mapwizeformapbox.navigation;

public interface OnNavigationUpdateListener {
    void onUpdate(NavigationInfo navigationInfo);
}
