/*
 * Holds one vehicle's latest report and the two map markers that draw it. MarkerAnimation takes
 * the start of a move from the held course and the up marker's position, and it turns the down
 * marker to course - 180. At the end it sets each marker's visibility from the new course, so the
 * new course must be stored only after the animation starts.
 */
package dorlaren.android.customer.map.shared;

import com.google.android.gms.maps.model.Marker;

/**
 * A vehicle shown on the map by two markers: the up arrow and the down arrow.
 */
public class MapDisplayVehicle {
    private Long vehicleId;
    private String assetName;
    private Integer routeId;
    private String routeName;
    private double lat;
    private double lon;
    /**
     * Whole degrees; MarkerAnimation gives values below 180 to the up marker and values above 180
     * to the down marker.
     */
    private int course;
    /**
     * Boxed, so an unknown speed can be null, unlike lat, lon and course, which default to 0.
     */
    private Double speed;
    private Long locTime;
    private String displaySignText;
    private String nextStopName;
    private String nextStopTime;
    /**
     * Shown when the course is under 180; MarkerAnimation moves both markers together.
     */
    private Marker upMarker;
    /**
     * Rotated 180 degrees from the course, and shown when the course is over 180.
     */
    private Marker downMarker;

    public Long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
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

    public int getCourse() {
        return course;
    }

    public void setCourse(int course) {
        this.course = course;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public Long getLocTime() {
        return locTime;
    }

    public void setLocTime(Long locTime) {
        this.locTime = locTime;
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

    public Marker getUpMarker() {
        return upMarker;
    }

    public void setUpMarker(Marker upMarker) {
        this.upMarker = upMarker;
    }

    public Marker getDownMarker() {
        return downMarker;
    }

    public void setDownMarker(Marker downMarker) {
        this.downMarker = downMarker;
    }
}
