/* Stand-in for the Google Maps API (see maps.MapFragment): a polyline keeps what it is given. */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stores points and colour and draws nothing, unlike the Maps API polyline.
 */
public final class Polyline {
    private final List<Polyline> map;
    private final List<LatLng> points;
    private final int color;
    private boolean visible = true;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        points = options.points;
        color = options.color;
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
