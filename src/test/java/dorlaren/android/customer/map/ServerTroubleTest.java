/*
 * Checks how the app and its data layer react when the served data goes wrong. breakServer
 * overwrites the file at data with text that is not JSON, and restoreData brings it back. The map
 * screen tests wait for a failure dialog and click one of its buttons: one retries and the other
 * ends the app through FinActivity. The key tests set keyLifetimeSeconds and read or set
 * ScheduleData's private static dateKey fields by reflection. The loader test reuses one loader
 * across four loads to compare its error flags, and the last test counts analytics hits in the
 * log.
 */
package dorlaren.android.customer.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.loaders.ClientLocationAsyncLoader;
import dorlaren.android.customer.map.remote.HTTPForbiddenAccessException;
import dorlaren.android.customer.map.remote.ServerConnectionException;

/** Server errors, refused and expired keys, and analytics. */
public class ServerTroubleTest extends AppTestCase {

    /**
     * Read once from the app's string resource and used as the user for every direct ScheduleData
     * and loader call here.
     */
    private static final String USER = RuntimeEnvironment.getApplication().getString(R.string.app_tdsUser);

    private static void breakServer() throws Exception {
        // The file no longer parses, so every request after this fails until restoreData is
        // called.
        Files.writeString(data, "not json");
    }

    private static AlertDialog serverDialog(OnTimeActivity activity) throws Exception {
        // waitFor returns no value, so the dialog is looked up a second time once it is known to
        // be present.
        waitFor("the server dialog", () -> dialog(activity, "serverConnectionFailureFragment") != null);
        return dialog(activity, "serverConnectionFailureFragment");
    }

    @Test
    public void failedClientLookupIsTriedAgainOnceTheServerAnswers() throws Exception {
        // The data is broken before launch so that the client lookup made on start is the request
        // that fails.
        breakServer();
        saveClient("Riverside", 101, 10);
        OnTimeActivity activity = launch();
        AlertDialog dialog = serverDialog(activity);
        // The data is restored before the click, so the retry meets good data and the map can
        // reach its 4 route lines.
        restoreData();
        click(dialog, DialogInterface.BUTTON_NEGATIVE); // Try again
        waitFor("the map", () -> map(activity) != null && map(activity).getPolylines().size() == 4);
    }

    @Test
    public void failedRouteLoadIsTriedAgainOnceTheServerAnswers() throws Exception {
        OnTimeActivity activity = launch();
        // The callback breaks the data from inside chooseClient; afterwards the test expects the
        // server dialog with no route lines drawn yet.
        chooseClient(activity, "Riverside", () -> {
            breakServer();
            return null;
        });
        AlertDialog dialog = serverDialog(activity);
        assertTrue(map(activity).getPolylines().isEmpty());
        restoreData();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        waitFor("the map", () -> map(activity).getPolylines().size() == 4);
    }

    @Test
    public void serverDialogCancelEndsTheApp() throws Exception {
        breakServer();
        saveClient("Riverside", 101, 10);
        OnTimeActivity activity = launch();
        // In this dialog the positive button is Cancel, and it finishes the app rather than
        // retrying.
        click(serverDialog(activity), DialogInterface.BUTTON_POSITIVE); // Cancel
        assertEndedThroughFin(activity);
    }

    @Test
    public void refusedKeyShowsAuthenticationFailure() throws Exception {
        // The users list now holds only someone-else, so USER is refused and the "Login refused"
        // dialog appears.
        editData(root -> root.putArray("users").add("someone-else"));
        saveClient("Riverside", 101, 10);
        OnTimeActivity activity = launch();
        waitFor("the login dialog", () -> dialog(activity, "authenticationFailureFragment") != null);
        AlertDialog dialog = dialog(activity, "authenticationFailureFragment");
        assertEquals("Login refused", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEndedThroughFin(activity);
    }

    /**
     * The fields are private statics of ScheduleData, so get(null) and set(null, ...) read and
     * write them without an instance.
     */
    private static Field dateKeyField(String name) throws Exception {
        Field field = ScheduleData.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void expireServerKeys() throws Exception {
        // The first call makes ScheduleData hold a key. The lifetime is then cut to 1 s, and the
        // 1.2 s sleep lets that key expire on the server side.
        ScheduleData.getClientLocations(1L, USER); // holds a key
        editData(root -> root.put("keyLifetimeSeconds", 1));
        Thread.sleep(1200);
    }

    @Test
    public void refusedYoungKeyIsAnAuthorizationError() throws Exception {
        expireServerKeys();
        try {
            // dateKeyDate is still recent, so the refusal is thrown as
            // HTTPForbiddenAccessException and no new key is fetched.
            ScheduleData.getClientLocations(1L, USER);
            fail();
        } catch (HTTPForbiddenAccessException expected) {
        }
    }

    @Test
    public void refusedOldKeyIsRenewedOnceAndTheRequestRepeated() throws Exception {
        expireServerKeys();
        Object oldKey = dateKeyField("dateKey").get(null);
        // Setting the key's date 2001 s in the past makes the refused key old on the client side.
        // The call then renews the key, repeats the request and returns both locations, and
        // dateKey changes.
        dateKeyField("dateKeyDate").set(null, new Date(System.currentTimeMillis() - 2001 * 1000L));
        assertEquals(2, ScheduleData.getClientLocations(1L, USER).length);
        assertNotEquals(oldKey, dateKeyField("dateKey").get(null));
    }

    @Test
    public void otherServerStatusIsAConnectionError() throws Exception {
        // This first call succeeds, so a key is held; the failure that follows comes from
        // unparsable data, not from a refusal.
        ScheduleData.getClientLocations(1L, USER);
        breakServer();
        try {
            ScheduleData.getClientLocations(1L, USER);
            fail();
        } catch (ServerConnectionException expected) {
        }
    }

    @Test
    public void loaderErrorKinds() throws Exception {
        // The same loader is reused for every case, and its flags are read after each load.
        ClientLocationAsyncLoader loader = new ClientLocationAsyncLoader(RuntimeEnvironment.getApplication(), "Riverside", 10L, USER);
        assertEquals("Riverside", ((dorlaren.android.customer.map.shared.ClientLocation) loader.loadInBackground()).getClientName());
        assertNull(loader.getError());

        breakServer();
        // Unparsable data gives a null result with neither the fatal flag nor the authorization
        // flag set.
        assertNull(loader.loadInBackground());
        assertFalse(loader.hasFatalException() || loader.hasAuthorizationException());

        restoreData();
        // Data that parses but lacks the first location's clientID sets only the fatal flag.
        editData(root -> ((ObjectNode) root.get("clientLocations").get(0)).remove("clientID"));
        loader.loadInBackground();
        assertTrue(loader.hasFatalException());
        assertFalse(loader.hasAuthorizationException());

        // An empty users list sets only the authorization flag.
        editData(root -> root.putArray("users"));
        loader.loadInBackground();
        assertTrue(loader.hasAuthorizationException());
        assertFalse(loader.hasFatalException());
    }

    @Test
    public void eachStartSendsAHomeScreenView() throws Exception {
        launchWithMap();
        // The first start and this second start each send a screen view, so exactly 2 are
        // expected.
        controller.pause().stop().start().resume();
        int hits = 0;
        // Hits are counted from log lines under the tag GAv4 that mention a hit not sent, with
        // cd=Home and t=screenview.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            if (item.msg.contains("Would have sent hit") && item.msg.contains("cd=Home") && item.msg.contains("t=screenview")) {
                hits++;
            }
        }
        assertEquals(2, hits);
    }
}
