/*
 * Exercises what the user changes on a loaded map by sending menu selections and dialog presses to
 * the activity, then reading the GoogleMap's lines and markers and the saved preferences. Several
 * tests close the activity and launch again to prove a choice was kept. With all routes shown, the
 * markers are six stops in name order, then two arrows per vehicle, with Bus 501's at 6 and 7. The
 * last two tests drive the animation classes directly, advancing the main looper's clock by hand.
 */
package dorlaren.android.customer.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

import dorlaren.android.customer.map.animation.LatLngInterpolator;
import dorlaren.android.customer.map.animation.MarkerAnimation;
import dorlaren.android.customer.map.animation.RotationInterpolator;
import dorlaren.android.customer.map.shared.MapDisplayVehicle;

/** The routes dialog, vehicle info, map options, recreation and the vehicles' animation. */
public class MapControlsTest extends AppTestCase {

    /**
     * Item ids that select looks up, not menu positions: Traffic is listed fifth but has id 3.
     */
    private static final int MENU_TRAFFIC = 3;
    private static final int MENU_SATELLITE = 5;
    private static final int MENU_MY_LOCATION = 6;

    /**
     * Opens the routes dialog, checks the first route starts ticked and unticks it, but presses no
     * button, so each caller decides whether the change is kept.
     */
    private AlertDialog uncheckFirstRoute(OnTimeActivity activity) throws Exception {
        select(activity, R.id.route_menu);
        waitFor("the routes dialog", () -> dialog(activity, "routeListDialog") != null);
        AlertDialog dialog = dialog(activity, "routeListDialog");
        assertTrue(dialog.getListView().isItemChecked(0));
        shadowOf(dialog).clickOnItem(0);
        return dialog;
    }

    @Test
    public void routesDialogHidesARouteWithItsOwnStopsAndKeepsTheChoice() throws Exception {
        OnTimeActivity activity = launchWithMap();
        click(uncheckFirstRoute(activity), DialogInterface.BUTTON_POSITIVE);
        GoogleMap map = map(activity);
        // The first route is drawn as polylines 0 and 1, so both hide with it.
        assertFalse(map.getPolylines().get(0).isVisible());
        assertFalse(map.getPolylines().get(1).isVisible());
        assertTrue(map.getPolylines().get(2).isVisible());
        // Courthouse Square stays: the Hospital Express serves it too.
        assertEquals(List.of("Courthouse Square", "Hospital", "Stadium", "University Hall"), List.of(activity.getStopNames()));
        assertFalse(map.getMarkers().get(2).isVisible()); // Library
        // Read with a default of true, so only a stored false passes.
        assertFalse(prefs().getBoolean("Route_1", true));
        // The camera is fitted again, to the centre 40.195, -85.3925 of bounds 40.185..40.205 by
        // -85.41..-85.375.
        assertEquals((40.185 + 40.205) / 2, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals((-85.41 + -85.375) / 2, map.getCameraPosition().target.longitude, 1e-9);
        // Vehicles come back for the selected routes only.
        waitFor("the vehicles", () -> map.getMarkers().get(8).isVisible());
        assertFalse(map.getMarkers().get(6).isVisible() || map.getMarkers().get(7).isVisible()); // Bus 501
        closeActivity();

        // Only two vehicles get arrows now, so the launch waits for 6 + 2 * 2 = 10 markers; the
        // hidden route's stops still count.
        activity = launchWithMap(2);
        assertArrayEquals(new boolean[] { false, true, true }, activity.getRouteSelections());
        assertFalse(map(activity).getPolylines().get(0).isVisible());
    }

    @Test
    public void routesDialogCancelChangesNothing() throws Exception {
        OnTimeActivity activity = launchWithMap();
        click(uncheckFirstRoute(activity), DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(new boolean[] { true, true, true }, activity.getRouteSelections());
        assertTrue(map(activity).getPolylines().get(0).isVisible());
        // Cancel stores nothing at all.
        assertFalse(prefs().contains("Route_1"));
    }

    @Test
    public void tappingAVehicleShowsItsInfo() throws Exception {
        OnTimeActivity activity = launchWithMap();
        // Bus 501 heads 45, so its down arrow at 6 is hidden; a tap on it must still open the
        // info.
        Marker hiddenArrowOfBus501 = map(activity).getMarkers().get(6);
        assertTrue(map(activity).clickMarker(hiddenArrowOfBus501));
        waitFor("the vehicle info", () -> dialog(activity, "vehicleInfoDialogFragment") != null);
        AlertDialog dialog = dialog(activity, "vehicleInfoDialogFragment");
        assertEquals("Bus 501", shadowOf(dialog).getTitle().toString());
        assertEquals("Route: Downtown Loop\nNext Stop: Courthouse Square\nTime: 10:05", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void mapOptionsAndTheCameraAreKeptForTheNextStart() throws Exception {
        OnTimeActivity activity = launchWithMap();
        GoogleMap map = map(activity);
        select(activity, MENU_TRAFFIC);
        assertTrue(map.isTrafficEnabled());
        select(activity, MENU_TRAFFIC);
        assertFalse(map.isTrafficEnabled());
        select(activity, MENU_SATELLITE);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        select(activity, MENU_MY_LOCATION);
        assertTrue(map.isMyLocationEnabled());
        assertTrue(map.getUiSettings().isMyLocationButtonEnabled());
        // The user moves the map away from the routes before leaving.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(41, -86), new LatLng(41.2, -85.8)), 0));
        LatLng camera = map.getCameraPosition().target;
        closeActivity();

        activity = launchWithMap();
        map = map(activity);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertTrue(map.isMyLocationEnabled());
        assertTrue(menuItem(activity, MENU_SATELLITE).isChecked());
        assertTrue(menuItem(activity, MENU_MY_LOCATION).isChecked());
        // The bounds 41..41.2 centre on 41.1, showing the move took effect before the restart.
        assertEquals(41.1, camera.latitude, 1e-9);
        // Restored as it was left, not fitted to the routes again.
        assertEquals(camera.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(camera.longitude, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void recreationKeepsRouteSelectionsAndNames() throws Exception {
        OnTimeActivity activity = launchWithMap();
        click(uncheckFirstRoute(activity), DialogInterface.BUTTON_POSITIVE);
        String[] stopNames = activity.getStopNames();
        // Rebuilds the activity as a configuration change would; the same controller then holds
        // the new instance.
        controller.recreate();
        OnTimeActivity recreated = controller.get();
        // Four polylines: every route is drawn again, the hidden one included.
        waitFor("the routes", () -> map(recreated) != null && map(recreated).getPolylines().size() == 4);
        assertArrayEquals(new boolean[] { false, true, true }, recreated.getRouteSelections());
        assertArrayEquals(activity.getRouteNames(), recreated.getRouteNames());
        assertArrayEquals(stopNames, recreated.getStopNames());
    }

    @Test
    public void vehicleMovesAlongTheGreatCircleAndTurnsTheShortWay() {
        GoogleMap map = new GoogleMap();
        MapDisplayVehicle vehicle = new MapDisplayVehicle();
        vehicle.setCourse(350);
        vehicle.setDownMarker(map.addMarker(new MarkerOptions().position(new LatLng(40, -85)).rotation(170).visible(true)));
        vehicle.setUpMarker(map.addMarker(new MarkerOptions().position(new LatLng(40, -85)).rotation(350).visible(false)));
        // Moves to 41, -84 along the great circle and turns to course 10.
        MarkerAnimation.animateMarkerToHC(vehicle, new LatLng(41, -84), new LatLngInterpolator.Spherical(), 10,
                new RotationInterpolator.CourseLinear());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        float course = vehicle.getUpMarker().getRotation();
        // Mid turn the course lies within 20 of north: going from 350 to 10 is 20 degrees through
        // 0, not 340 degrees back through 180.
        assertTrue("turning through north: " + course, course > 340 || course < 20);
        // The down arrow keeps the up arrow's course minus 180.
        assertEquals(course - 180, vehicle.getDownMarker().getRotation(), 1e-3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(41, vehicle.getUpMarker().getPosition().latitude, 1e-9);
        assertEquals(-84, vehicle.getDownMarker().getPosition().longitude, 1e-9);
        assertEquals(10, vehicle.getUpMarker().getRotation(), 1e-3);
        // At course 10 the up arrow shows and the down arrow hides, the reverse of the start.
        assertTrue(vehicle.getUpMarker().isVisible());
        assertFalse(vehicle.getDownMarker().isVisible());
    }

    @Test
    public void interpolationRules() {
        LatLngInterpolator spherical = new LatLngInterpolator.Spherical();
        // On the equator the great circle is the equator itself, so half way from 0 to 90 is 45.
        LatLng equator = spherical.interpolate(0.5f, new LatLng(0, 0), new LatLng(0, 90));
        assertEquals(0, equator.latitude, 1e-9);
        assertEquals(45, equator.longitude, 1e-6);
        // Half way between opposite meridians at 45 degrees north is the pole, not the 45th parallel.
        assertEquals(90, spherical.interpolate(0.5f, new LatLng(45, 0), new LatLng(45, 180)).latitude, 1e-4);
        assertEquals(40, spherical.interpolate(0f, new LatLng(40, -85), new LatLng(41, -84)).latitude, 1e-9);

        RotationInterpolator courseLinear = new RotationInterpolator.CourseLinear();
        // Either way across north meets 0 half way: 350 plus half of +20, or 10 plus half of -20.
        assertEquals(0, courseLinear.interpolate(0.5f, 350, 10), 1e-3);
        assertEquals(0, courseLinear.interpolate(0.5f, 10, 350), 1e-3);
        // 10 - 0.75 * 20 = -5, wrapped to 355.
        assertEquals(355, courseLinear.interpolate(0.75f, 10, 350), 1e-3);
        // No wrap needed: 90 + 0.5 * 90 = 135.
        assertEquals(135, courseLinear.interpolate(0.5f, 90, 180), 1e-3);
        assertEquals(180, courseLinear.interpolate(1f, 90, 180), 1e-3);
    }
}
