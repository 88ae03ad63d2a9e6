package dorlaren.android.customer.map;

import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;

/**
 * The app's start, with Robolectric as its host: the forecasting server stand-in serves the
 * stubs/ data, the launcher starts the map screen, the first-run client choice gets the client
 * named by -Dclient (by default the data file's visible client), and once the map has loaded
 * this prints what the screen holds. It asserts nothing.
 */
public class Start extends AppTestCase {

    @Test
    public void start() throws Exception {
        final OnTimeActivity activity = launch();
        ClientLocationActivity clientActivity = chooseClient(activity, System.getProperty("client", "Riverside"));
        if (!clientActivity.isFinishing()) {
            System.out.println("Client choice: " + ((TextView) clientActivity.findViewById(R.id.message)).getText());
            return;
        }
        waitFor("routes and vehicles", () -> map(activity) != null && activity.getRouteNames() != null
                && map(activity).getMarkers().size() > activity.getStopNames().length);
        Thread.sleep(1000);
        waitFor("the last vehicles", () -> true);

        GoogleMap map = map(activity);
        System.out.println("Routes:");
        int route = -1;
        Integer color = null;
        for (Polyline polyline : map.getPolylines()) {
            if (color == null || polyline.getColor() != color) {
                color = polyline.getColor();
                System.out.printf("  %s, colour #%06X, selected %s%n", activity.getRouteNames()[++route],
                        color & 0xFFFFFF, activity.getRouteSelections()[route]);
            }
            System.out.println("    line " + polyline.getPoints() + (polyline.isVisible() ? "" : " (hidden)"));
        }
        System.out.println("Stops and vehicles on the map:");
        for (Marker marker : map.getMarkers()) {
            System.out.printf("  %-20s at %s, rotation %.0f, %s%s%n", marker.getTitle(), marker.getPosition(),
                    marker.getRotation(), marker.isVisible() ? "shown" : "hidden",
                    marker.getSnippet() == null ? "" : ", " + marker.getSnippet());
        }
        System.out.println("Camera: " + map.getCameraPosition().target + ", zoom " + map.getCameraPosition().zoom
                + ", map type " + map.getMapType());
        menuItem(activity, R.id.route_menu);
        StringBuilder items = new StringBuilder("Menu:");
        for (int i = 0; i < menu.size(); i++) {
            items.append(" [").append(menu.getItem(i).getTitle()).append("]");
        }
        System.out.println(items);
    }
}
