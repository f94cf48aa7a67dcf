/*
 * Passed to onFailure when a successful response body fails JSON parsing.
 */
package io.pellatro.mapwizeformapbox.api;

public class PellatroParseError extends Throwable {
    @Override
    public String toString() {
        return "Error while parsing, please contact Pellatro";
    }
}
