/*
 * Pairs a route id with that route's stop schedules; both fields stay null until they are set.
 */
package dorlaren.android.customer.map.shared;

/**
 * The forecasts of one route: a schedule per stop.
 */
public class ForecastingUpdateResponse {
    private Integer routeId;
    /**
     * Stored as given; the array is not copied.
     */
    private FormattedStopSchedule[] stopSchedules;

    public Integer getRouteId() {
        return routeId;
    }

    public void setRouteId(Integer routeId) {
        this.routeId = routeId;
    }

    public FormattedStopSchedule[] getStopSchedules() {
        return stopSchedules;
    }

    public void setStopSchedules(FormattedStopSchedule[] stopSchedules) {
        this.stopSchedules = stopSchedules;
    }
}
