/*
 * Carries one route as plain fields with a getter and setter each, mapped by Jackson through its
 * bean properties. The two arrow bitmaps are marked @JsonIgnore on both getter and setter, so the
 * mapper neither reads nor writes them. They stay null until code sets them after parsing, and
 * only the other fields reflect the server's answer.
 */
package dorlaren.android.customer.map.shared;

import android.graphics.Bitmap;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A route as the server sends it: its links as flat lat,lon pairs, its colour (none when the
 * server has none), its bounds and its stops. The tinted arrows for its vehicles are set by the
 * activity and are not part of the server's answer.
 */
public class SimpleRoute {
    private Integer routeId;
    private String name;
    private String routeNumber;
    /**
     * One inner array per link, with values alternating latitude and longitude, so an inner array
     * of length 6 gives three points.
     */
    private double[][] links;
    /**
     * Boxed like the other channels, so a colour the server leaves out stays null instead of
     * reading as 0, which would mean black, or fully clear for alpha.
     */
    private Integer red;
    private Integer green;
    private Integer blue;
    private Integer alpha;
    /**
     * The bounding box; as primitives, bounds missing from the answer read as 0.0.
     */
    private double minLat;
    private double maxLat;
    private double minLon;
    private double maxLon;
    private SimpleRouteStop[] stops;
    /**
     * Arrow images for the two directions, not part of the JSON and null until set.
     */
    private Bitmap directionUp;
    private Bitmap directionDown;

    public Integer getRouteId() {
        return routeId;
    }

    public void setRouteId(Integer routeId) {
        this.routeId = routeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(String routeNumber) {
        this.routeNumber = routeNumber;
    }

    public double[][] getLinks() {
        return links;
    }

    public void setLinks(double[][] links) {
        this.links = links;
    }

    public Integer getRed() {
        return red;
    }

    public void setRed(Integer red) {
        this.red = red;
    }

    public Integer getGreen() {
        return green;
    }

    public void setGreen(Integer green) {
        this.green = green;
    }

    public Integer getBlue() {
        return blue;
    }

    public void setBlue(Integer blue) {
        this.blue = blue;
    }

    public Integer getAlpha() {
        return alpha;
    }

    public void setAlpha(Integer alpha) {
        this.alpha = alpha;
    }

    public double getMinLat() {
        return minLat;
    }

    public void setMinLat(double minLat) {
        this.minLat = minLat;
    }

    public double getMaxLat() {
        return maxLat;
    }

    public void setMaxLat(double maxLat) {
        this.maxLat = maxLat;
    }

    public double getMinLon() {
        return minLon;
    }

    public void setMinLon(double minLon) {
        this.minLon = minLon;
    }

    public double getMaxLon() {
        return maxLon;
    }

    public void setMaxLon(double maxLon) {
        this.maxLon = maxLon;
    }

    public SimpleRouteStop[] getStops() {
        return stops;
    }

    public void setStops(SimpleRouteStop[] stops) {
        this.stops = stops;
    }

    /**
     * Keeps the Bitmap out of Jackson's mapping in both directions, so a route can be read and
     * written without touching an image.
     */
    @JsonIgnore
    public Bitmap getDirectionUp() {
        return directionUp;
    }

    @JsonIgnore
    public void setDirectionUp(Bitmap directionUp) {
        this.directionUp = directionUp;
    }

    @JsonIgnore
    public Bitmap getDirectionDown() {
        return directionDown;
    }

    @JsonIgnore
    public void setDirectionDown(Bitmap directionDown) {
        this.directionDown = directionDown;
    }
}
