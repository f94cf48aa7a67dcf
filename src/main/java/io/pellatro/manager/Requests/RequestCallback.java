/*
 * Reports an asynchronous request's result, or the error that stopped it.
 */
package io.pellatro.manager.Requests;

public interface RequestCallback<T> {
    void onSuccess(T result);
    void onFailure(Throwable t);
}
