/*
 * Process-wide singleton holding the login connection state, which starts as NOT_CONNECTED_YET and
 * is set by LoginRequest after each sign-in attempt.
 */
package io.pellatro.manager.Settings;

public class Login {

    private volatile static Login instance = null;
    private static Object mutex = new Object();
    private eConnectionState connectionState;

    private Login() {
        connectionState = eConnectionState.NOT_CONNECTED_YET;
    }

    /**
     * Double-checked locking: the volatile field lets calls skip the lock once the instance
     * exists, and the second check inside the lock keeps two threads from each creating one.
     */
    public static Login getInstance() {
        Login result = instance;
        if (result == null) {
            synchronized (mutex) {
                result = instance;
                if (result == null)
                    instance = result = new Login();
            }
        }
        return result;
    }

    public eConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(eConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public enum eConnectionState {
        NOT_CONNECTED_YET,
        CONNECTED,
        CONNECTION_FAILED
    }
}
