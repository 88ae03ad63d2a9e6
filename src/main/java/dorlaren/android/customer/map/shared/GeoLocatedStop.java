package dorlaren.android.customer.map.shared;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stop on the map: one per name and position, whatever number of routes serve it. routes holds
 * every route that serves it, activeRoutes those of them that are shown, and glnsMap each
 * route's entries for the stop. Stops sort by name.
 */
public class GeoLocatedStop implements Comparable<GeoLocatedStop> {
    private String name;
    private double lat;
    private double lon;
    private Marker marker;
    private LatLng mLocation;
    private Point screenCoords;
    private List<Integer> routes = new ArrayList<Integer>();
    private ArrayList<Integer> activeRoutes = new ArrayList<Integer>();
    private Map<Integer, List<GeoLocatedNameAndExternalSystemId>> glnsMap = new HashMap<Integer, List<GeoLocatedNameAndExternalSystemId>>();

    public static String getKey(String name, double lat, double lon) {
        return name + "|" + lat + "|" + lon;
    }

    @Override
    public int compareTo(GeoLocatedStop other) {
        return name.compareTo(other.name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public void setmLocation(LatLng mLocation) {
        this.mLocation = mLocation;
    }

    public void setScreenCoords(Point screenCoords) {
        this.screenCoords = screenCoords;
    }

    public List<Integer> getRoutes() {
        return routes;
    }

    public ArrayList<Integer> getActiveRoutes() {
        return activeRoutes;
    }

    public Map<Integer, List<GeoLocatedNameAndExternalSystemId>> getGlnsMap() {
        return glnsMap;
    }
}
