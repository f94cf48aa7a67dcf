/*
 * Keeps QrCode entries in insertion order and finds them by linear scan on id, marker or payload.
 * Finders return the first match or null. Updating the position by id changes every matching
 * entry, while removal drops only the first. Duplicates are not checked.
 */
package io.pellatro.manager.Activities.Structure;

import io.pellatro.mapwizeformapbox.Marker;
import io.pellatro.mapwizeformapbox.model.LatLngFloor;

import java.util.ArrayList;

public class QrCodeContainer {

    private final ArrayList<QrCode> qrCodes;

    public QrCodeContainer() {
        this.qrCodes = new ArrayList<>();
    }

    public void addNewQrCode(QrCode qrCode) {
        qrCodes.add(qrCode);
    }

    public String findIdFromMarker(Marker marker) {
        for (QrCode qrItem : qrCodes)
        {
            // This is a reference comparison, so only the stored Marker object itself matches.
            if (qrItem.getMarker() == marker) {
                return qrItem.getId();
            }
        }
        return null;
    }

    public Marker findMarkerFromId(String id) {
        for (QrCode qrItem : qrCodes)
        {
            // Every stored id must be non-null; a null argument simply matches nothing.
            if (qrItem.getId().equals(id)) {
                return qrItem.getMarker();
            }
        }
        return null;
    }

    public LatLngFloor findLatLngFromMarkerId(String id) {
        for (QrCode qrItem : qrCodes)
        {
            if (qrItem.getId().equals(id)) {
                return qrItem.getLatLngFloor();
            }
        }
        return null;
    }

    public Marker findQrCodeMarkerFromPayload(String payload) {
        if (payload == null) {
            return null;
        }
        for (QrCode qrItem : qrCodes)
        {
            if (qrItem.getPayload() != null) {
                if (qrItem.getPayload().equals(payload)) {
                    return qrItem.getMarker();
                }
            }
        }
        return null;
    }

    public void updateLatLngFromMarkerId(String markerId, LatLngFloor latLng) {
        for (QrCode qrItem : qrCodes)
        {
            // There is no break here, so every entry with this id gets the new position.
            if (qrItem.getId().equals(markerId)) {
                qrItem.setLatLngFloor(latLng);
            }
        }

    }

    public void removeFromId(String markerId) {
        for (QrCode qrItem : qrCodes)
        {
            if (qrItem.getId().equals(markerId)) {
                qrCodes.remove(qrItem);
                // Leaving the loop right after the removal keeps the iterator off the changed
                // list, which avoids a ConcurrentModificationException.
                break;
            }
        }
    }
}
