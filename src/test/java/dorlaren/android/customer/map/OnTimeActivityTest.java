/*
 * Launches the main screen against the server's data and checks what it builds: its two loaders
 * and menu, the update prompt driven by the required version, the routes, stops and camera on the
 * map, and the vehicles' tinted arrows. The required-version tests change the server's first
 * requiredVersions entry before launch and read whatever alert dialog appeared last. The refresh
 * test changes a vehicle on the server after launch and steps the main looper by hand to see the
 * spinner come and go.
 */
package dorlaren.android.customer.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, version check, the map's routes and stops, and the live vehicles. */
public class OnTimeActivityTest extends AppTestCase {

    @Test
    public void startBuildsTheScreen() throws Exception {
        OnTimeActivity activity = launchWithMap();
        assertNotNull(activity.getLoaderManager().getLoader(OnTimeActivity.SIMPLE_ROUTES_DATA_LOADER));
        assertNotNull(activity.getLoaderManager().getLoader(OnTimeActivity.VEHICLE_POSITION_DATA_LOADER));
        List<String> titles = new ArrayList<String>();
        // Looking up any item builds the shared menu once, so the loop below can read every item
        // in order.
        menuItem(activity, R.id.route_menu);
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(List.of("Routes", "Stops", "Refresh", "Change location", "Traffic", "Satellite", "My Location"), titles);
    }

    private AlertDialog startWithRequiredVersion(String requiredVersion) throws Exception {
        editData(root -> ((ObjectNode) root.get("requiredVersions").get(0)).put("requiredVersion", requiredVersion));
        launchWithMap();
        // Null when the launch showed no alert dialog, which the equal-version test relies on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void requiredVersionAboveInstalledShowsUpdateDialog() throws Exception {
        // Required 2 prompts, while 1 gives no dialog further down.
        AlertDialog dialog = startWithRequiredVersion("2");
        assertEquals("A newer version of this app is required. Please update.",
                shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        // The positive button opens the store page for the app's package and closes the screen.
        assertEquals("market://details?id=dorlaren.android.customer.map", store.getDataString());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void updateDialogCancelCloses() throws Exception {
        // Cancel closes the screen too, without opening the store.
        click(startWithRequiredVersion("3"), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void requiredVersionEqualToInstalledShowsNoDialog() throws Exception {
        assertNull(startWithRequiredVersion("1"));
    }

    @Test
    public void routesAreDrawnInTheirColoursWithMergedStopsAndFittedCamera() throws Exception {
        OnTimeActivity activity = launchWithMap();
        GoogleMap map = map(activity);
        List<Polyline> lines = map.getPolylines();
        // Three routes, four lines: the first route's two lines share its colour and hide
        // together.
        assertEquals(4, lines.size());
        assertEquals(Color.argb(255, 200, 30, 40), lines.get(0).getColor());
        assertEquals(Color.argb(255, 200, 30, 40), lines.get(1).getColor());
        assertEquals(Color.argb(255, 30, 80, 210), lines.get(2).getColor());
        // The third route has no colour of its own: the picker's, opaque and unlike the others.
        int picked = lines.get(3).getColor();
        assertEquals(255, Color.alpha(picked));
        assertTrue(picked != lines.get(0).getColor() && picked != lines.get(2).getColor());
        // Three points from the link's lat,lon values; the last sits at -85.375, the east edge of
        // the fitted bounds.
        assertEquals(3, lines.get(2).getPoints().size());
        assertEquals(-85.375, lines.get(2).getPoints().get(2).longitude, 1e-9);

        // Courthouse Square serves two routes and has one marker.
        assertEquals(List.of("Courthouse Square", "Hospital", "Library", "Main St & 5th", "Stadium", "University Hall"),
                List.of(activity.getStopNames()));
        // A route with a number shows as number - name; the third shows its name alone.
        assertEquals(List.of("1 - Downtown Loop", "2 - Hospital Express", "University Shuttle"), List.of(activity.getRouteNames()));

        // No camera was saved: it is fitted to the routes' bounds.
        CameraPosition camera = map.getCameraPosition();
        // The centre of 40.185..40.205 by -85.41..-85.375 is 40.195, -85.3925.
        assertEquals((40.185 + 40.205) / 2, camera.target.latitude, 1e-9);
        assertEquals((-85.41 + -85.375) / 2, camera.target.longitude, 1e-9);
    }

    /**
     * Collects a vehicle's markers by title, since both of its arrows carry the vehicle's name.
     */
    private static List<Marker> vehicleMarkers(GoogleMap map, String name) {
        List<Marker> markers = new ArrayList<Marker>();
        for (Marker marker : map.getMarkers()) {
            if (name.equals(marker.getTitle())) {
                markers.add(marker);
            }
        }
        return markers; // the down marker, then the up marker
    }

    @Test
    public void vehicleArrowsAreTintedAndSplitByCourse() throws Exception {
        GoogleMap map = map(launchWithMap());
        List<Marker> bus501 = vehicleMarkers(map, "Bus 501");
        List<Marker> bus502 = vehicleMarkers(map, "Bus 502");
        // Course 45: the up arrow, turned 45; course 200: the down arrow, turned 20.
        assertFalse(bus501.get(0).isVisible());
        assertTrue(bus501.get(1).isVisible());
        assertEquals(45, bus501.get(1).getRotation(), 0);
        assertTrue(bus502.get(0).isVisible());
        assertFalse(bus502.get(1).isVisible());
        assertEquals(20, bus502.get(0).getRotation(), 0);
        assertEquals("Next Stop:Courthouse Square - 10:05", bus501.get(1).getSnippet());
        // Shuttle 503 gets no snippet at all rather than an empty one.
        assertNull(vehicleMarkers(map, "Shuttle 503").get(0).getSnippet());

        // The grey arrow (176) burnt toward the route's colour: red 255 - 79 * 256 / 200 = 154,
        // green and blue below 0 clamp to 0; the clear corners stay clear.
        Bitmap up = bus501.get(1).getIcon().getBitmap();
        assertEquals(Color.argb(255, 154, 0, 0), up.getPixel(16, 20));
        assertEquals(0, Color.alpha(up.getPixel(0, 0)));
        Bitmap down = bus502.get(0).getIcon().getBitmap();
        // Down arrow grey 144 toward (30, 80, 210): 0, 0, 255 - 111 * 256 / 210 = 120.
        assertEquals(Color.argb(255, 0, 0, 120), down.getPixel(16, 12));
    }

    @Test
    public void refreshMovesVehiclesAfterTheDataChangesAndShowsSpinner() throws Exception {
        OnTimeActivity activity = launchWithMap();
        editData(root -> {
            ObjectNode vehicle = (ObjectNode) root.get("vehicles").get(0);
            vehicle.put("lat", 40.1950);
            vehicle.put("course", 270);
        });
        select(activity, R.id.mail_refresh);
        Thread.sleep(400); // the refresh timer fires after 100 ms
        // Runs one main-looper task, the refresh, without idling the rest, so the spinner is
        // caught before the load finishes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The refresh item's action view is the spinner, set while the load runs.
        assertNotNull(menuItem(activity, R.id.mail_refresh).getActionView());
        // Removed again once the new positions are in.
        waitFor("the new position", () -> menuItem(activity, R.id.mail_refresh).getActionView() == null);
        // Lets the move animation play out before positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        List<Marker> bus501 = vehicleMarkers(map(activity), "Bus 501");
        // The up marker moves too, though only the down one now shows; both follow the vehicle.
        assertEquals(40.1950, bus501.get(1).getPosition().latitude, 1e-9);
        // Now heading west: the down arrow shows, turned 90.
        assertTrue(bus501.get(0).isVisible());
        assertFalse(bus501.get(1).isVisible());
        // Course 270 minus 180 gives the down arrow's 90.
        assertEquals(90, bus501.get(0).getRotation(), 1e-3);
    }
}
