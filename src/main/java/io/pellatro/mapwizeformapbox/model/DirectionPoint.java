/*
 * Something that can serve as a direction start or end by turning itself into a wrapper.
 */
package io.pellatro.mapwizeformapbox.model;

import android.os.Parcelable;

public interface DirectionPoint extends Parcelable {
    public DirectionPointWrapper toDirectionWrapper();
}
