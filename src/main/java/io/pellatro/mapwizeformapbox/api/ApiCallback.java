package io.pellatro.mapwizeformapbox.api;

/**
 * Callback containing methods implemented by the caller.
 *
 * @param <T> Class of the object passed to the onSuccess method, can be an object, list or wrapper
 */

public interface ApiCallback<T> {
    /**
     * Called when the response fails.
     *
     * @param t the throwable object containing the failure cause
     */
    void onFailure(Throwable t);

    /**
     * Called when the response succeeds.
     *
     * @param object the object of class T
     */
    void onSuccess(T object);
}
