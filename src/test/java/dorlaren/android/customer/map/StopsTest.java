/*
 * Checks the stop times dialog, opened either from a marker tap (tapStop) or from the Stops menu
 * list. stopTimes waits for the dialog and turns each adapter row into five texts through row.
 * Hidden slots read as null, so the tests can check next departure, time left, times and
 * direction. Other tests check the no-service rows, the time-left wording by range (timeLeft
 * builds a StopTimeAdapter directly), a direct ScheduleData forecast call, and the navigation
 * intents started from the directions choice.
 */
package dorlaren.android.customer.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.fragment.StopTimeAdapter;
import dorlaren.android.customer.map.shared.ForecastingUpdateResponse;
import dorlaren.android.customer.map.shared.FormattedStopSchedule;

/** The stop list, stop times and directions. */
public class StopsTest extends AppTestCase {

    /**
     * Every marker whose title matches is clicked, and the listener must report each click as
     * handled.
     */
    private OnTimeActivity tapStop(String name) throws Exception {
        OnTimeActivity activity = launchWithMap();
        for (Marker marker : map(activity).getMarkers()) {
            if (name.equals(marker.getTitle())) {
                assertTrue(map(activity).clickMarker(marker));
            }
        }
        return activity;
    }

    /** The stop times dialog's rows: route, next departure, time left, times, direction; null where hidden. */
    private static List<List<String>> stopTimes(OnTimeActivity activity) throws Exception {
        waitFor("the stop times", () -> dialog(activity, "stopTimesDialogFragment") != null);
        AlertDialog dialog = dialog(activity, "stopTimesDialogFragment");
        assertEquals("Stop Times", ((TextView) dialog.findViewById(R.id.saved_trips_dialog_title)).getText().toString());
        ListView list = (ListView) dialog.findViewById(R.id.trip_list);
        List<List<String>> rows = new ArrayList<List<String>>();
        // Each row is built anew through getView with no view to reuse, so the texts come from the
        // adapter rather than from what the list has drawn.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(row(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /**
     * The route name is always read. Each other slot is read only when its surrounding layout is
     * VISIBLE, so GONE and INVISIBLE both give null. For example, a hidden stopTimeDirectionLL
     * leaves index 4 null.
     */
    private static List<String> row(View row) {
        List<String> texts = new ArrayList<String>();
        texts.add(((TextView) row.findViewById(R.id.stopTimeRouteName)).getText().toString());
        // Each pair is a container id then a text id, and their order fixes indices 1 to 4 of the
        // row.
        int[][] ids = { { R.id.stopTimeNextDepartureLL, R.id.stopTimeNextDeparture },
                { R.id.stopTimeNextDepartureInLL, R.id.stopTimeNextDepartureIn },
                { R.id.stopTimeDepartureTimesLL, R.id.stopTimeDepartureTimes },
                { R.id.stopTimeDirectionLL, R.id.stopTimeDirection } };
        for (int[] id : ids) {
            texts.add(row.findViewById(id[0]).getVisibility() == View.VISIBLE
                    ? ((TextView) row.findViewById(id[1])).getText().toString() : null);
        }
        return texts;
    }

    @Test
    public void stopListPickOpensItsStopTimes() throws Exception {
        OnTimeActivity activity = launchWithMap();
        select(activity, R.id.stop_menu);
        waitFor("the stop list", () -> dialog(activity, "stopListDialog") != null);
        AlertDialog list = dialog(activity, "stopListDialog");
        // The list holds all 6 stops; item 1, the second, is Hospital.
        assertEquals(6, list.getListView().getCount());
        shadowOf(list).clickOnItem(1);
        List<List<String>> rows = stopTimes(activity);
        assertEquals("Hospital", ((TextView) dialog(activity, "stopTimesDialogFragment").findViewById(R.id.stopTimeStopName)).getText().toString());
        assertEquals(1, rows.size());
        assertEquals("Hospital Express", rows.get(0).get(0));
    }

    @Test
    public void sharedStopShowsEachRoutesDepartures() throws Exception {
        List<List<String>> rows = stopTimes(tapStop("Courthouse Square"));
        assertEquals(2, rows.size());
        List<String> loop = rows.get(0);
        assertEquals("Downtown Loop", loop.get(0));
        // The next departure is a clock time such as 14:05, and the time left is minutes with
        // optional seconds, or seconds alone.
        assertTrue(loop.get(1).matches("\\d\\d:\\d\\d"));
        assertTrue(loop.get(2), loop.get(2).matches("\\d+ mins?( and \\d+ secs?)?|\\d+ secs?"));
        // displayScheduleLength 3, as minutes
        assertTrue(loop.get(3), loop.get(3).matches("\\d+ min, \\d+ min, \\d+ min"));
        // Both routes serve this stop, each in its own direction: the loop going up and the
        // express going down.
        assertEquals("up", loop.get(4));
        assertEquals("Hospital Express", rows.get(1).get(0));
        assertEquals("down", rows.get(1).get(4));
    }

    @Test
    public void forecastSlotsForMatchNoMatchAndNoSchedules() throws Exception {
        // The shuttle serves University Hall but not the Stadium: no match.
        List<String> noMatch = stopTimes(tapStop("Stadium")).get(0);
        assertEquals("University Shuttle", noMatch.get(0));
        // Index 3 holds the departure times slot, which carries the no-service message instead.
        assertEquals("No service currently dispatched for this stop", noMatch.get(3));
        assertNull(noMatch.get(1));
        assertNull(noMatch.get(2));
        assertNull(noMatch.get(4)); // ANY shows no direction
        // The activity is closed before the data is edited, so the next tapStop launches a new
        // screen that loads the edited data.
        closeActivity();

        // With no timetable at all the route's answer has no schedules.
        editData(root -> ((ObjectNode) root.get("routes").get(2).get("stops").get(0)).remove("timetable"));
        List<List<String>> rows = stopTimes(tapStop("University Hall"));
        assertEquals(1, rows.size());
        assertEquals("No service currently dispatched for this stop", rows.get(0).get(3));
    }

    @Test
    public void forecastsFollowTheDisplaySettings() throws Exception {
        ForecastingUpdateResponse[] responses = ScheduleData.getForecastingUpdateResponse(List.of(2), true, false, 2,
                RuntimeEnvironment.getApplication().getString(R.string.app_tdsUser), 10L);
        // Index 1 is the second stop schedule of the first response; with these arguments it holds
        // two clock times and no next stop time.
        FormattedStopSchedule hospital = responses[0].getStopSchedules()[1];
        assertEquals(Long.valueOf(2001), hospital.getExternalSystemId());
        assertTrue(hospital.getFormattedSchedule(), hospital.getFormattedSchedule().matches("\\d\\d:\\d\\d, \\d\\d:\\d\\d"));
        assertNull(hospital.getNextStopTime());
        assertNull(hospital.getFormattedNextStopTime());
    }

    private static String timeLeft(long seconds) {
        FormattedStopSchedule schedule = new FormattedStopSchedule();
        // The extra 500 ms keeps the time left from falling below the whole number of seconds
        // asked for while the adapter builds its view.
        schedule.setNextStopTime(new Date(System.currentTimeMillis() + seconds * 1000 + 500));
        StopTimeAdapter adapter = new StopTimeAdapter(org.robolectric.Robolectric.setupActivity(FinActivity.class),
                android.R.layout.simple_list_item_1, new String[] { "r" }, new FormattedStopSchedule[] { schedule });
        // Index 2 of the row is the time-left slot; the adapter is given a single route, "r", and
        // no parent view.
        return row(adapter.getView(0, null, null)).get(2);
    }

    @Test
    public void timeLeftIsFormattedByRange() {
        assertEquals("1 sec", timeLeft(1));
        assertEquals("1 min and 5 secs", timeLeft(65));
        assertEquals("2 mins", timeLeft(120));
        // 3725 s is 1 h 2 min 5 s, but once hours show, the seconds are dropped.
        assertEquals("1 hr and 2 mins", timeLeft(3725));
        assertEquals("24 hrs", timeLeft(86400));
        // 100000 s is about 27.8 hours, which is shown only as "> 27 hours"; 200000 s is about 2.3
        // days, which becomes "> 2 days".
        assertEquals("> 27 hours", timeLeft(100000));
        assertEquals("> 2 days", timeLeft(200000));
        // A time already past shows "--".
        assertEquals("--", timeLeft(-5));
    }

    @Test
    public void directionsStartWalkingOrDrivingNavigation() throws Exception {
        // Hospital is second in the sorted stop list: walking from its marker, driving from the Stops menu.
        OnTimeActivity activity = tapStop("Hospital");
        // Way 0 adds &mode=w for walking, while way 1 starts the navigation with no mode.
        assertEquals("google.navigation:ll=40.185,-85.375&mode=w", navigate(activity, 0));
        select(activity, R.id.stop_menu);
        waitFor("the stop list", () -> dialog(activity, "stopListDialog") != null);
        shadowOf(dialog(activity, "stopListDialog")).clickOnItem(1);
        assertEquals("google.navigation:ll=40.185,-85.375", navigate(activity, 1));
    }

    /** Asks the open stop times for directions, picks the way, and gives the navigation started. */
    private static String navigate(OnTimeActivity activity, int way) throws Exception {
        stopTimes(activity);
        // The positive button of the stop times dialog opens the directions choice.
        click(dialog(activity, "stopTimesDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        waitFor("the directions choice", () -> dialog(activity, "directionsListDialogFragment") != null);
        shadowOf(dialog(activity, "directionsListDialogFragment")).clickOnItem(way);
        // Both dialogs must close before the started activity is read.
        waitFor("the dialogs to close", () -> dialog(activity, "stopTimesDialogFragment") == null
                && dialog(activity, "directionsListDialogFragment") == null);
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void noDirectionsWithoutANavigationApp() throws Exception {
        // With no activity left for NAVIGATION, the directions button of the stop times dialog is
        // not shown.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(NAVIGATION);
        OnTimeActivity activity = tapStop("Courthouse Square");
        stopTimes(activity);
        assertNotEquals(View.VISIBLE, dialog(activity, "stopTimesDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }
}
