package io.pellatro.mapwizeformapbox.api;

/**
 * Passed to onFailure when the server answers with a non-2xx status (the raw body is the message),
 * or when the SDK itself finds nothing to return.
 */
public class PellatroApiError extends Throwable {

    private final int code;

    public PellatroApiError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "PellatroApiError " + code + ": " + getMessage();
    }
}
