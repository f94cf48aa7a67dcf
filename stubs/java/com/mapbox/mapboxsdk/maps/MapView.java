// Stand-in for the Mapbox Maps SDK class of this name: a FrameLayout that draws no map. It holds
// the compass child (id R.id.compassView) and one MapboxMap, ready at once. Touches go through a
// GestureDetector: a tap (ACTION_DOWN then ACTION_UP at the same place) reaches the map's marker
// or map click listeners, a long press (DOWN held past the long-press timeout) its long-click
// listeners. The lifecycle calls do nothing here.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.R;
import com.mapbox.mapboxsdk.maps.widgets.CompassView;

public class MapView extends FrameLayout {

    private final MapboxMap map = new MapboxMap(this);
    private final GestureDetector gestureDetector;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CompassView compassView = new CompassView(context);
        compassView.setId(R.id.compassView);
        // Drawing nothing, it wraps to no size, so it never takes a tap meant for the map.
        addView(compassView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.onTap(new PointF(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.onLongPress(new PointF(e.getX(), e.getY()));
            }
        });
        // Every tap is a single tap here (no double-tap zoom).
        gestureDetector.setOnDoubleTapListener(null);
    }

    // The map is ready at once, so the callback runs synchronously on the calling thread.
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
