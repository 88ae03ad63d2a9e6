/*
 * Plain holder for one stop's id, name, direction and position, one getter and setter per field.
 */
package dorlaren.android.customer.map.shared;

/**
 * A stop on a route, with its direction on that route (up, down or ANY).
 */
public class SimpleRouteStop {
    /**
     * Boxed, so a stop without an id keeps null.
     */
    private Long externalSystemId;
    private String name;
    /**
     * Free text; comparing it with a route's direction is left to the caller.
     */
    private String direction;
    /**
     * Primitives, so a coordinate missing from the answer reads as 0.0.
     */
    private double lat;
    private double lon;

    public Long getExternalSystemId() {
        return externalSystemId;
    }

    public void setExternalSystemId(Long externalSystemId) {
        this.externalSystemId = externalSystemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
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
}
