/*
 * Holds one route's name, direction and external id for a stop, plus a link to the merged map
 * stop. The link can only be set here; no getter returns it.
 */
package dorlaren.android.customer.map.shared;

/**
 * One route's entry for a stop, tied to the merged stop on the map.
 */
public class GeoLocatedNameAndExternalSystemId {
    private Long externalSystemId;
    private String name;
    private String direction;
    /**
     * Back-reference to the shared stop whose glnsMap lists this entry.
     */
    private GeoLocatedStop geoLocatedStop;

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

    public void setGeoLocatedStop(GeoLocatedStop geoLocatedStop) {
        this.geoLocatedStop = geoLocatedStop;
    }
}
