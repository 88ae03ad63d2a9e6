/* Stand-in for the Google Maps API (see MapFragment). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    /**
     * Centres the camera on the bounds, at the largest whole zoom level at which a 256 px world
     * tile grid shows their wider side on a 1080 px map less the padding.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        double zoom = Math.floor(Math.log((1080 - 2 * padding) * 360.0 / (256 * Math.max(span, 1e-6))) / Math.log(2));
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraUpdate(new CameraPosition(center, (float) Math.max(2, Math.min(21, zoom)), 0, 0));
    }
}
