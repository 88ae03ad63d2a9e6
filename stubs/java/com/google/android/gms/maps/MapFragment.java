/*
 * Stand-in for the Google Maps API's MapFragment: Maven Central serves no maps library with
 * getMap(), and the real map needs Google's renderer. Its GoogleMap keeps what it is given
 * (markers, polylines, camera, map type, flags) so the screen's state can be read; it draws
 * nothing.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public static MapFragment newInstance(GoogleMapOptions options) {
        MapFragment fragment = new MapFragment();
        fragment.map.setMapType(options.getMapType());
        fragment.map.setCameraPosition(options.getCamera());
        return fragment;
    }

    public GoogleMap getMap() {
        return map;
    }

    /** The callback runs on the main thread once the map is ready, as with the real map. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
