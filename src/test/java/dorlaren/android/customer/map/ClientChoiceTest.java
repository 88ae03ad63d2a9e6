/*
 * Drives the client choice end to end: the main screen starts ClientLocationActivity for a result,
 * the test fills in or cancels that form, then hands the result back and checks the saved
 * preferences, the map or the app's end. Typed names are matched against the server's data, where
 * Riverside is client 101 at company location 10 and Hillcrest is 102 at 20. editData changes that
 * data before launch where a case needs a different answer.
 */
package dorlaren.android.customer.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.List;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** First start, the saved client checked again, and the change of location. */
public class ClientChoiceTest extends AppTestCase {

    /**
     * Item id that select looks up in the activity's menu; the location test relies on it opening
     * the client choice.
     */
    private static final int MENU_LOCATION = 4;

    @Test
    public void firstStartSavesTheTypedClientAndLoadsItsMap() throws Exception {
        OnTimeActivity activity = launch();
        ClientLocationActivity choice = chooseClient(activity, "Riverside");
        assertEquals(Activity.RESULT_OK, shadowOf(choice).getResultCode());
        assertEquals("Riverside", prefs().getString(activity.getString(R.string.prefs_client_name), null));
        assertEquals(101, prefs().getLong(activity.getString(R.string.prefs_client_location), 0));
        assertEquals(10, prefs().getLong(activity.getString(R.string.prefs_company_location_id), 0));
        // Four polylines are Riverside's routes, so the result reached the map and not only the
        // preferences.
        waitFor("the map", () -> map(activity).getPolylines().size() == 4);
    }

    private ClientLocationActivity openChoice(OnTimeActivity activity) throws InterruptedException {
        // Peeks rather than takes, so the request stays queued; the class check fails fast if the
        // screen started something else.
        ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(ClientLocationActivity.class.getName(), next.intent.getComponent().getClassName());
        return openChoice(next.intent);
    }

    @Test
    public void doneActionReturnsAClientNotInThePublicList() throws Exception {
        ClientLocationActivity choice = openChoice(launch());
        EditText name = (EditText) choice.findViewById(R.id.client_name);
        name.setText("hillcrest");
        // Done on the keyboard must finish the form as OK does; the lower-case entry also shows
        // the match ignores case and returns the server's spelling.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(choice.isFinishing());
        Intent result = shadowOf(choice).getResultIntent();
        assertEquals("Hillcrest", result.getStringExtra(choice.getString(R.string.prefs_client_name)));
        assertEquals(102, result.getLongExtra(choice.getString(R.string.prefs_client_location), 0));
        assertEquals(20, result.getLongExtra(choice.getString(R.string.prefs_company_location_id), 0));
    }

    @Test
    public void publicClientsListOffersOnlyVisibleClients() throws Exception {
        ClientLocationActivity choice = openChoice(launch());
        choice.findViewById(R.id.public_clients).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // One row, Riverside: Hillcrest is left out of the list even though it can still be typed.
        assertEquals(1, list.getListView().getCount());
        shadowOf(list).clickOnItem(0);
        assertEquals("Riverside", shadowOf(choice).getResultIntent().getStringExtra(choice.getString(R.string.prefs_client_name)));
    }

    @Test
    public void emptyOrUnknownNameKeepsTheUserThereWithAMessage() throws Exception {
        ClientLocationActivity choice = openChoice(launch());
        TextView message = (TextView) choice.findViewById(R.id.message);
        choice.findViewById(R.id.ok).performClick();
        assertEquals("Please enter a client name", message.getText().toString());
        ((EditText) choice.findViewById(R.id.client_name)).setText("Nowhere");
        choice.findViewById(R.id.ok).performClick();
        assertEquals("No client is known by that name", message.getText().toString());
        assertFalse(choice.isFinishing());
    }

    @Test
    public void leavingWithoutAClientEndsTheApp() throws Exception {
        OnTimeActivity activity = launch();
        Intent choice = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result with no data, as when the user backs out of the form.
        shadowOf(activity).receiveResult(choice, Activity.RESULT_CANCELED, null);
        Intent fin = assertEndedThroughFin(activity);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, fin.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FinActivity finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(FinActivity.class, fin).setup().get().isFinishing());
    }

    @Test
    public void savedClientThatIsNoLongerKnownOpensTheChoice() throws Exception {
        // Renames client 101 on the server, so the Riverside saved below no longer matches any
        // client.
        editData(root -> ((ObjectNode) root.get("clientLocations").get(0)).put("clientName", "Riverbend"));
        saveClient("Riverside", 101, 10);
        OnTimeActivity activity = launch();
        // Polls, since the choice may be started only after the saved name has been looked up.
        waitFor("the client choice", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        openChoice(activity);
        // No map is made while no client is known.
        assertNull(map(activity));
    }

    @Test
    public void changeLocationClearsTheOldClientAndLoadsTheNewOne() throws Exception {
        // A camera centre saved by an earlier run, stored as strings.
        prefs().edit().putString(RuntimeEnvironment.getApplication().getString(R.string.prefs_google_center_lat), "41.0")
                .putString(RuntimeEnvironment.getApplication().getString(R.string.prefs_google_center_lon), "-86.0").commit();
        OnTimeActivity activity = launchWithMap();
        assertEquals(41.0, map(activity).getCameraPosition().target.latitude, 1e-9);
        select(activity, MENU_LOCATION);
        chooseClient(activity, "Hillcrest");
        GoogleMap map = map(activity);
        // Two stops and one vehicle's two arrows: none of Riverside's markers remain.
        waitFor("the new client's vehicle", () -> map.getMarkers().size() == 2 + 2);
        assertEquals(1, map.getPolylines().size());
        assertEquals(List.of("Hillcrest Gate", "Ridge Road"), List.of(activity.getStopNames()));
        // Stop markers come first, so index 2 is the vehicle's first arrow.
        assertEquals("Bus 504", map.getMarkers().get(2).getTitle());
        // The old saved centre is dropped, so the camera no longer starts from 41.0 and takes the
        // centre checked below.
        assertFalse(prefs().contains(activity.getString(R.string.prefs_google_center_lat)));
        CameraPosition camera = map.getCameraPosition();
        assertEquals(40.2525, camera.target.latitude, 1e-9);
        assertEquals(-85.3475, camera.target.longitude, 1e-9);
    }
}
