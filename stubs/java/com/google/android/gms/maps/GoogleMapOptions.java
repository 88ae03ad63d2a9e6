/* Stand-in for the Google Maps API (see MapFragment). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Keeps only the camera and map type; the library's GoogleMapOptions also carries UI and gesture
 * settings such as zoom controls and compass.
 */
public final class GoogleMapOptions {
    private CameraPosition camera;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public CameraPosition getCamera() {
        return camera;
    }

    public int getMapType() {
        return mapType;
    }
}
