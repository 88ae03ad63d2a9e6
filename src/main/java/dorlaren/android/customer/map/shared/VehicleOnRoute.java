/*
 * Plain holder for one vehicle's report, with a getter and setter per field. Every numeric field
 * is boxed, so any value the server omits stays null and a reader must check it before unboxing it
 * into a primitive. The route id has the same Integer type as SimpleRoute's, so the two compare
 * with equals.
 */
package dorlaren.android.customer.map.shared;

/**
 * A vehicle's latest position on a route, as the server reports it.
 */
public class VehicleOnRoute {
    private Long vehicleId;
    private String name;
    private Integer routeId;
    private String routeName;
    private Double lat;
    private Double lon;
    /**
     * A heading in degrees; in the tests a vehicle at 45 shows its up arrow turned 45, and one at
     * 200 shows its down arrow turned 20, that is 200 - 180.
     */
    private Integer course;
    private Double speed;
    private String displaySignText;
    private String nextStopName;
    /**
     * Kept as the server's text; the tests show it unchanged, for example 10:05.
     */
    private String nextStopTime;

    public Long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getRouteId() {
        return routeId;
    }

    public void setRouteId(Integer routeId) {
        this.routeId = routeId;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public Integer getCourse() {
        return course;
    }

    public void setCourse(Integer course) {
        this.course = course;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public String getDisplaySignText() {
        return displaySignText;
    }

    public void setDisplaySignText(String displaySignText) {
        this.displaySignText = displaySignText;
    }

    public String getNextStopName() {
        return nextStopName;
    }

    public void setNextStopName(String nextStopName) {
        this.nextStopName = nextStopName;
    }

    public String getNextStopTime() {
        return nextStopTime;
    }

    public void setNextStopTime(String nextStopTime) {
        this.nextStopTime = nextStopTime;
    }
}
