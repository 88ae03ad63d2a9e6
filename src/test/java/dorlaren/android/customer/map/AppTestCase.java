package dorlaren.android.customer.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import forecasting.ForecastingServer;

/**
 * Runs the app under Robolectric against the forecasting server stand-in, on a copy of its data
 * file that each test starts from. The device has Play services and a navigation app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static final ComponentName NAVIGATION = new ComponentName("com.example.navigation", "com.example.navigation.Navigate");
    static final Path ORIGINAL_DATA = Paths.get("stubs/forecasting-data.json");
    static Path data;
    static ForecastingServer server;

    ActivityController<OnTimeActivity> controller;
    Menu menu;

    @Before
    public void startServerAndDevice() throws Exception {
        if (server == null) {
            data = Files.createTempFile("forecasting-data", ".json");
            server = new ForecastingServer(data, 0);
            System.setProperty("tds.server", server.getAddress());
        }
        restoreData();
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(playServices);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(NAVIGATION);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(NAVIGATION, filter);
        GoogleAnalytics.getInstance(context).setDryRun(true);
    }

    @After
    public void closeActivity() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Puts the server's data file back as stubs/ has it. */
    static void restoreData() throws Exception {
        Files.copy(ORIGINAL_DATA, data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Changes the server's data file. */
    static void editData(Consumer<ObjectNode> edit) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = (ObjectNode) mapper.readTree(data.toFile());
        edit.accept(root);
        mapper.writeValue(data.toFile(), root);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    /** Saves the client as an earlier start would have. */
    static void saveClient(String name, long clientId, long companyLocationId) {
        Context context = RuntimeEnvironment.getApplication();
        prefs().edit().putString(context.getString(R.string.prefs_client_name), name)
                .putLong(context.getString(R.string.prefs_client_location), clientId)
                .putLong(context.getString(R.string.prefs_company_location_id), companyLocationId).commit();
    }

    /** Starts the screen as the launcher does. */
    OnTimeActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(OnTimeActivity.class, intent).setup();
        return controller.get();
    }

    /** Starts the screen with a saved client and waits until its routes and vehicles show. */
    OnTimeActivity launchWithMap() throws InterruptedException {
        return launchWithMap(3);
    }

    OnTimeActivity launchWithMap(int vehicles) throws InterruptedException {
        saveClient("Riverside", 101, 10);
        final OnTimeActivity activity = launch();
        // 6 stop markers, and two arrows a vehicle
        waitFor("vehicles", () -> map(activity) != null && map(activity).getMarkers().size() == 6 + 2 * vehicles);
        return activity;
    }

    /** Answers the client choice that the screen started with the given name, and hands its result back. */
    static ClientLocationActivity chooseClient(OnTimeActivity activity, String name) throws Exception {
        return chooseClient(activity, name, () -> null);
    }

    /** The same, with something done between the choice and the hand-back. */
    static ClientLocationActivity chooseClient(OnTimeActivity activity, String name, Callable<?> beforeResult) throws Exception {
        ShadowActivity.IntentForResult choice = shadowOf(activity).getNextStartedActivityForResult();
        ClientLocationActivity clientActivity = openChoice(choice.intent);
        ((EditText) clientActivity.findViewById(R.id.client_name)).setText(name);
        clientActivity.findViewById(R.id.ok).performClick();
        if (clientActivity.isFinishing()) {
            beforeResult.call();
            shadowOf(activity).receiveResult(choice.intent, shadowOf(clientActivity).getResultCode(),
                    shadowOf(clientActivity).getResultIntent());
        }
        return clientActivity;
    }

    /** Starts the client choice from the screen's request and waits for its form. */
    static ClientLocationActivity openChoice(Intent request) throws InterruptedException {
        ClientLocationActivity choice = Robolectric.buildActivity(ClientLocationActivity.class, request).setup().get();
        waitFor("the client choice", () -> choice.findViewById(R.id.client_name) != null);
        return choice;
    }

    /** The screen asked FinActivity to end the app, and is finishing; gives the request. */
    static Intent assertEndedThroughFin(OnTimeActivity activity) {
        Intent fin = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinActivity.class.getName(), fin.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return fin;
    }

    /** An item of the screen's options menu, made as the action bar makes it. */
    MenuItem menuItem(OnTimeActivity activity, int id) {
        if (menu == null) {
            menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
        }
        return menu.findItem(id);
    }

    void select(OnTimeActivity activity, int id) {
        activity.onOptionsItemSelected(menuItem(activity, id));
    }

    static GoogleMap map(Activity activity) {
        MapFragment mapFragment = (MapFragment) activity.getFragmentManager().findFragmentByTag("MapFragment");
        return mapFragment == null ? null : mapFragment.getMap();
    }

    /** Presses a dialog's button; the dialog hands the press on through the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog(Activity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }
}
