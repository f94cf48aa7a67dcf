/*
 * Turns accelerometer and magnetometer readings into a smoothed compass bearing in degrees.
 * onSensorChanged derives the azimuth through SensorManager, feeds it into an AverageAngle window
 * and calls updateBearing. updateBearing adds magnetic declination when a device location is
 * known. It reports the bearing to the single listener and to the listener list only when enough
 * time has passed and the bearing changed enough. start registers the sensors and location updates
 * that feed onSensorChanged and onLocationChanged, and stop unregisters them.
 */
package io.pellatro.mapwizeformapbox.navigation.locationengine;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CompassEngine implements SensorEventListener, LocationListener {

    public static final String TAG = "BearingToNorthProvider";

    private float[] orientation ,gravity;
    private float[] geomagnetic;
    private float[] rotationMatrix;
    private float[] inclinationMatrix;

    private final Sensor accelerometer;
    private final Sensor magnetometer;
    private final SensorManager sensorManager;
    private final LocationManager locationManager;

    private Location lastLocation;
    private AverageAngle angleAverager;

    /**
     * Averaged azimuth in degrees; it stays NaN until the first successful rotation matrix.
     */
    private double rawBearing = Double.NaN;
    private double bearing = Double.NaN;
    /**
     * NaN means no bearing has been reported yet, so the first one is always sent.
     */
    private double lastReportedBearing = Double.NaN;
    /**
     * The initial -1 lets the first report pass the interval check.
     */
    private long lastUpdateTime = -1;

    /**
     * Smallest change, in degrees, between the last reported bearing and a new one that triggers a
     * report.
     */
    private final double minBearingChange;
    /**
     * Minimum milliseconds between reports, compared against System.currentTimeMillis().
     */
    private final double minUpdateInterval;

    private CompassListener listener;
    private List<CompassListener> compassListeners = new ArrayList<>();


    public CompassEngine(Context context, CompassListener listener) {
        // Defaults are a 50-sample window, a 1-degree minimum change and a 50 ms minimum interval.
        this(context, listener, 50, 1., 50);
    }

    public CompassEngine(Context context, CompassListener listener, int sampleWindowSize,
                 double minReportedChange, int minUpdateInterval) {

        this.listener = listener;

        this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        this.magnetometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        this.gravity = new float[3];
        this.geomagnetic = new float[3];
        this.rotationMatrix = new float[9];
        this.inclinationMatrix = new float[9];
        this.orientation = new float[3];

        this.minBearingChange = minReportedChange;
        this.minUpdateInterval = minUpdateInterval;
        this.angleAverager = new AverageAngle(sampleWindowSize);
    }

    /**
     * Adds the declination at the location's position, turning a magnetic bearing into a
     * true-north bearing. The sum is not wrapped back into -180..180.
     */
    private double correctForDeclination(Location location) {
        float declination = getGeomagneticField(location).getDeclination();
        return this.rawBearing + declination;
    }

    /**
     * Runs after every sensor event and every location change, and does nothing until rawBearing
     * has been set.
     */
    private void updateBearing() {
        if(!Double.isNaN(this.rawBearing)) {
            if(this.lastLocation == null) {
                Log.w(TAG, "Location is NULL bearing is not true north!");
                this.bearing = this.rawBearing;
            } else {
                this.bearing = this.correctForDeclination(this.lastLocation);
            }

            // lastUpdateTime moves only when a report is sent, so the interval counts from the
            // last report.
            if(System.currentTimeMillis() - this.lastUpdateTime > this.minUpdateInterval) {
                boolean doUpdate = false;
                if(Double.isNaN(this.lastReportedBearing)) {
                    doUpdate = true;
                } else {
                    // A plain absolute difference in degrees. Example: last reported 10.0 and now
                    // 10.6 gives 0.6, which is below the default 1, so no report is sent.
                    double deltaBearing = Math.abs(this.lastReportedBearing - this.bearing);
                    if(deltaBearing >= this.minBearingChange) {
                        doUpdate = true;
                    }
                }

                if(doUpdate) {
                    this.lastReportedBearing = this.bearing;

                    if (this.listener != null) {
                        this.listener.onCompassChanged((float) this.bearing);
                    }

                    for(CompassListener compassListener : compassListeners) {
                        compassListener.onCompassChanged((float) this.bearing);
                    }

                    this.lastUpdateTime = System.currentTimeMillis();
                }
            }
        }
    }

    private GeomagneticField getGeomagneticField(Location location) {
        // Altitude comes from the location, and the field is evaluated at the current time.
        return new GeomagneticField((float)location.getLatitude(), (float)location.getLongitude(), (float)location.getAltitude(), System.currentTimeMillis());
    }

    public void addCompassListener(CompassListener compassListener) {
        compassListeners.add(compassListener);
    }

    public double getBearing() {
        return this.bearing;
    }

    public List<CompassListener> getCompassListeners() {
        return compassListeners;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onLocationChanged(Location location) {
        this.lastLocation = location;
        this.updateBearing();
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onSensorChanged(SensorEvent event) {
        // Each event updates only its own sensor's vector while the other keeps its last reading,
        // so the rotation matrix combines the newest reading of each.
        switch(event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, this.gravity, 0, 3);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, this.geomagnetic, 0, 3);
        }

        // getRotationMatrix returns false when it cannot compute a matrix. rawBearing then keeps
        // its old value, but updateBearing still runs.
        boolean success = SensorManager.getRotationMatrix(this.rotationMatrix, this.inclinationMatrix, this.gravity, this.geomagnetic);
        if(success) {
            SensorManager.getOrientation(this.rotationMatrix, this.orientation);
            // orientation[0] is the azimuth in radians; it is averaged as an angle before the
            // conversion to degrees.
            this.angleAverager.putValue(this.orientation[0]);
            double currentAngle = this.angleAverager.getAverage();
            this.rawBearing = Math.toDegrees(currentAngle);
        }

        this.updateBearing();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void setCompassListener(CompassListener listener) {
        this.listener = listener;
    }

    public void start() {
        this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_UI);
        this.sensorManager.registerListener(this, this.magnetometer, SensorManager.SENSOR_DELAY_UI);

        // Only enabled providers are used. For each of GPS, passive and network, the first
        // non-null last known location seeds lastLocation, and updates are requested with no
        // minimum time and a 100 m minimum distance.
        List<String> activeProviders = this.locationManager.getProviders(true);
        for (String provider : activeProviders) {
            if(LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.PASSIVE_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                if(this.lastLocation == null) {
                    this.lastLocation = this.locationManager.getLastKnownLocation(provider);
                }
                this.locationManager.requestLocationUpdates(provider, 0L, 100.0F, this);
            }
        }
    }

    public void stop() {
        this.sensorManager.unregisterListener(this, this.accelerometer);
        this.sensorManager.unregisterListener(this, this.magnetometer);
        this.locationManager.removeUpdates(this);
    }

    public void unregisterCompassListener(CompassListener compassListener) {
        compassListeners.remove(compassListener);
    }

    /**
     * Fixed-size ring of angle samples in radians whose average is the circular mean atan2(sum of
     * sines, sum of cosines). Example: 3.1 and -3.1 average to about π, where the arithmetic mean
     * would give 0.
     */
    public class AverageAngle {
        private double average = Double.NaN;
        private double[] samples;
        private int windowSize;
        private boolean filled;
        private int index;

        public AverageAngle(int windowSize) {
            this.windowSize = windowSize;
            this.index = 0;
            this.samples = new double[windowSize];
        }

        private void recomputeAverage() {
            int nSamples = this.windowSize;
            // Until the ring wraps, only the samples written so far, index of them, are counted.
            if(!this.filled) {
                nSamples = this.index;
            }
            // A single sample is used directly.
            if(nSamples == 1) {
                this.average = this.samples[0];
            } else {
                double sumSin = 0.0D;
                double sumCos = 0.0D;

                for(int i = 0; i < nSamples; ++i) {
                    double sample = this.samples[i];
                    sumSin += Math.sin(sample);
                    sumCos += Math.cos(sample);
                }

                this.average = Math.atan2(sumSin, sumCos);
            }

        }

        public double getAverage() {
            return this.average;
        }

        public void putValue(double value) {
            this.samples[this.index] = value;
            // At the last slot the index wraps to 0 and the window is marked filled, so later
            // values overwrite the oldest sample.
            if(this.index == this.windowSize - 1) {
                this.index = 0;
                this.filled = true;
            } else {
                ++this.index;
            }

            this.recomputeAverage();
        }
    }

}
