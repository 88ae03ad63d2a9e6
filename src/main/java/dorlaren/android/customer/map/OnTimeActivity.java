/*
 * Runs the main transit map screen. After confirming Google Play Services, it works out which
 * client location to show, draws each route as colored polylines with shared stop markers on a
 * Google Map, and keeps vehicle arrow markers moving from repeated position loads. Data arrives
 * through five numbered loaders whose callbacks all land in onLoadFinished, which either updates
 * the map directly or posts a numbered message to handler so that dialogs and the layout rebuild
 * run later on the main thread. The expected order is: client location known, map fragment added,
 * route loader finished, routes drawn by buildRouteAndStopOverlays, which recreates the vehicle
 * loader, and then a self-rescheduling Timer forcing that loader about every 15 seconds. Route
 * choices, camera, map type and the chosen client persist in SharedPreferences, while route names,
 * selections and stop names survive recreation through the instance state.
 */
package dorlaren.android.customer.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import dorlaren.android.customer.map.animation.LatLngInterpolator;
import dorlaren.android.customer.map.animation.MarkerAnimation;
import dorlaren.android.customer.map.animation.RotationInterpolator;
import dorlaren.android.customer.map.art.ColorPicker;
import dorlaren.android.customer.map.fragment.AuthenticationFailureFragment;
import dorlaren.android.customer.map.fragment.RouteListDialogFragment;
import dorlaren.android.customer.map.fragment.ServerConnectionFailureDialogFragment;
import dorlaren.android.customer.map.fragment.StopListDialogFragment;
import dorlaren.android.customer.map.fragment.StopTimesDialogFragment;
import dorlaren.android.customer.map.fragment.VehicleInfoDialogFragment;
import dorlaren.android.customer.map.fragment.WalkingOrDrivingDirectionsListDialogFragment;
import dorlaren.android.customer.map.loaders.ClientLocationAsyncLoader;
import dorlaren.android.customer.map.loaders.ExceptionHandlingAsyncLoader;
import dorlaren.android.customer.map.loaders.ForecastingUpdateRequestInfoAsyncLoader;
import dorlaren.android.customer.map.loaders.SimpleRoutesDataAsyncLoader;
import dorlaren.android.customer.map.loaders.VehiclePositionAsyncLoader;
import dorlaren.android.customer.map.loaders.VersionCheckAsyncLoader;
import dorlaren.android.customer.map.shared.ClientLocation;
import dorlaren.android.customer.map.shared.ForecastingUpdateResponse;
import dorlaren.android.customer.map.shared.FormattedStopSchedule;
import dorlaren.android.customer.map.shared.GeoLocatedNameAndExternalSystemId;
import dorlaren.android.customer.map.shared.GeoLocatedStop;
import dorlaren.android.customer.map.shared.MapDisplayVehicle;
import dorlaren.android.customer.map.shared.RequiredVersion;
import dorlaren.android.customer.map.shared.SimpleRoute;
import dorlaren.android.customer.map.shared.SimpleRouteStop;
import dorlaren.android.customer.map.shared.VehicleOnRoute;

/**
 * Deprecation warnings are suppressed because the class calls older Play Services entry points
 * such as GooglePlayServicesUtil and MapFragment.getMap. The class is the single callback target
 * for every loader it starts and every dialog it opens, so all results come back to one instance
 * and its fields.
 */
@SuppressWarnings("deprecation")
public class OnTimeActivity extends Activity implements LoaderManager.LoaderCallbacks<Object>
    ,RouteListDialogFragment.RouteListListener
    ,StopListDialogFragment.StopListListener
    ,AuthenticationFailureFragment.AuthenticationFailureOKSelectedListener
    ,ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener
    ,StopTimesDialogFragment.StopTimesDialogListener
    ,WalkingOrDrivingDirectionsListDialogFragment.WalkingOrDrivingDirectionsListener
    ,GoogleMap.OnMarkerClickListener
    ,VehicleInfoDialogFragment.VehicleInfoDialogListener {

	/**
	 * Request code for the client picker started with startActivityForResult. onActivityResult
	 * switches on it, so it must differ from REQUEST_CODE_RECOVER_PLAY_SERVICES.
	 */
	static final int CLIENT_LOCATION_ACTIVITY = 22;

	/**
	 * Ids for the items added in code in onCreateOptionsMenu. onOptionsItemSelected compares item
	 * ids against these and against the ids inflated from the menu resource.
	 */
	private static final int MENU_TRAFFIC = 3;
	private static final int MENU_SAMPLES = 2;
    private static final int MENU_LOCATION = 4;
    private static final int MENU_SATELLITE = 5;
    private static final int MENU_MY_LOCATION = 6;

	/**
	 * Set in onCreate only when Play Services is available, so it stays null otherwise; onPause
	 * checks it for that reason.
	 */
	private SharedPreferences mPrefs;
    /**
     * True when some activity can handle a google.navigation intent; it is passed on to the
     * stop-times dialog.
     */
    private boolean googleNavigationInstalled = false;
    /**
     * Cached map instance, filled by getMap and getMapAsync once the fragment tagged "MapFragment"
     * exists.
     */
    private GoogleMap map;
	/**
	 * Passed to the stop-times, route and vehicle loaders when they are created. Starts at 0 and
	 * is replaced from preferences, resources, the client loader result or the picker result.
	 */
	private Long companyLocationId = 0L;
	/**
	 * Stays -1 until a client is known. The route loader receives whatever value is current when
	 * it is created.
	 */
	private Long clientId = -1L;
    /**
     * Route ids, not offsets, of the checked routes. The vehicle loader copies this when created,
     * so every change is followed by destroying and re-creating that loader; initLoader alone
     * would keep the old loader and its old routes.
     */
    private int[] selectedRoutes = new int[0];
    /**
     * Arrow images decoded in onCreate. They are recolored per route by alterBitmap, and used as
     * they are for a vehicle whose route id matches no loaded route.
     */
    public static Bitmap DIRECTION_UP;
    public static Bitmap DIRECTION_DOWN;
    /**
     * Icon for every stop marker, decoded in onCreate.
     */
    protected Bitmap STOP_BITMAP;
	/**
	 * One flag per route, in the same order as mySimpleRoutes. Null means no selection exists yet,
	 * which makes buildRouteAndStopOverlays read each route's choice from preferences.
	 */
	private boolean[] routeSelections;
    /**
     * Display names for the route dialog, in the same order as routeSelections; kept across
     * recreation by onSaveInstanceState.
     */
    private String[] routeNames;
	/**
	 * Names of the visible stops in the same sorted order as myGeoLocatedStops, so one offset from
	 * a dialog indexes both.
	 */
	private String[] stopNames;
	/**
	 * Time in milliseconds of the last vehicle poll. A value of 0 makes checkTimer schedule the
	 * next poll almost at once.
	 */
	private long lastTimerRun = 0;

	/**
	 * LoaderManager keys loaders by id, so these ids must all differ; onCreateLoader maps each one
	 * to its loader class.
	 */
	static final int CLIENT_LOCATION_LOADER = 75;
	public static final int REQUIRED_VERSION_LOADER = 47;
	public static final int FORECASTING_UPDATE_REQUEST_LOADER = 77;
	public static final int SIMPLE_ROUTES_DATA_LOADER = 99;
	public static final int VEHICLE_POSITION_DATA_LOADER = 98;

    /**
     * Last result of the version loader, read by showUpdateDialog for its message.
     */
    private RequiredVersion requiredVersion;
    /**
     * Camera and map settings read from preferences in onCreate and handed to MapFragment when it
     * is first created.
     */
    private double googleCenterLat;
    private double googleCenterLon;
    private float googleZoom;
    private float googleTilt;
    /**
     * A value of -1 makes buildMainScreenLayout create a MapFragment without options.
     */
    private int googleMapType;
    private boolean googleMyLocation;

    /**
     * The center is also kept as text so buildRouteAndStopOverlays can compare it with the default
     * strings and fit the camera to the routes only while no center has been saved.
     */
    private String googleCenterLatString;
    private String googleCenterLonString;
	/**
	 * Read from resources and passed to every loader.
	 */
	private String tdsUser;
	/**
	 * Package name, used by the version loader and in the store link of the update dialog.
	 */
	private String bundleIdentifier;

	/**
	 * Stops currently shown, kept sorted. A stop offset used by dialogs, marker clicks and
	 * showStopTimes is an index into this list.
	 */
	private List<GeoLocatedStop> myGeoLocatedStops = new ArrayList<GeoLocatedStop>();
	/**
	 * Vehicles seen so far, each with an up and a down marker; setVehicles merges each new
	 * position snapshot into this list.
	 */
	private List<MapDisplayVehicle> myVehicles = new ArrayList<MapDisplayVehicle>();

	/**
	 * Every stop of every loaded route, keyed by GeoLocatedStop.getKey of name and coordinates, so
	 * a stop served by several routes gets one marker. Markers here start hidden; addStopsForRoute
	 * shows them.
	 */
	private Map<String, GeoLocatedStop> stops = new HashMap<String, GeoLocatedStop>();

	/**
	 * Each route stop entry, keyed by route id, external system id and direction joined with "|".
	 */
	private Map<String, GeoLocatedNameAndExternalSystemId> glnesMap = new HashMap<String, GeoLocatedNameAndExternalSystemId>();

	/**
	 * Null means vehicle polling is stopped. onPause and onStop cancel and null it; onCreate,
	 * onResume and refreshVehicles create a new one, since a cancelled Timer cannot schedule
	 * again.
	 */
	private Timer myTimer;
	/**
	 * Refresh action captured in onCreateOptionsMenu; setRefreshing does nothing while it is null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Request code for the Play Services error dialog; its result is handled in onActivityResult.
	 */
	public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 95;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without Play Services only the error dialog is shown: no layout, preferences, timer or
		// loaders are set up in this pass. The dialog's result returns under
		// REQUEST_CODE_RECOVER_PLAY_SERVICES.
		int returnCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (returnCode != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(returnCode, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
		} else {
			float[] hsv = new float[3];
			Color.colorToHSV(Color.parseColor("#397D02"), hsv);

			// These static arrow bitmaps are decoded again on each create and are later tinted per
			// route in buildRouteAndStopOverlays.
			DIRECTION_UP = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.direction_up);
			DIRECTION_DOWN = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.direction_down);
			STOP_BITMAP = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.busstop);

			mPrefs = getSharedPreferences(getString(R.string.prefs_name),
					MODE_PRIVATE);
			setContentView(R.layout.activity_ontime);

			tdsUser = getString(R.string.app_tdsUser);

			// Records the installed version and starts the version check; onLoadFinished compares
			// the two. If the package lookup fails, installedVersionCode stays 0 and no check is
			// started here.
			try {
				String appName = this.getApplication().getPackageName();
				PackageInfo pInfo = this.getApplication().getPackageManager().getPackageInfo(appName, 0);
				installedVersionCode = pInfo.versionCode;
				bundleIdentifier = appName;
				getLoaderManager().initLoader(REQUIRED_VERSION_LOADER, null, this);

			} catch(PackageManager.NameNotFoundException e) {
			}
			// what is installed in this device to navigate to? check for google navigation
			PackageManager packageManager = getPackageManager();
			// associate the same "intent" geo thing to the package manager, see what the default client is
			Intent navigationIntent = new Intent("android.intent.action.VIEW", Uri.parse("google.navigation:ll=" + "40.193117828" + "," + "-85.387476220"));
			// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are
			// the ones an implicit startActivity with this intent could open. The fixed
			// coordinates only make the intent complete; no navigation starts here.
			List<ResolveInfo> ri = packageManager.queryIntentActivities(navigationIntent, PackageManager.MATCH_DEFAULT_ONLY);
			// navigation is available if at least one package responds
			googleNavigationInstalled = ri.size() > 0;
			
			// After recreation the selections and names come back but the routes do not, so the
			// routes are loaded again. A restored routeSelections is not re-read from preferences
			// in buildRouteAndStopOverlays.
			if (savedInstanceState != null) {
				selectedRoutes = savedInstanceState.getIntArray("selectedRoutes");
				routeSelections=savedInstanceState.getBooleanArray("routeSelections");
				routeNames = savedInstanceState.getStringArray("routeNames");
				stopNames = savedInstanceState.getStringArray("stopNames");
			}

			// The defaults of zoom 10 and tilt 0 match the values onActivityResult restores after
			// a client change.
			googleMapType = mPrefs.getInt(getString(R.string.prefs_google_map_type), GoogleMap.MAP_TYPE_NORMAL);
			googleCenterLatString = mPrefs.getString(getString(R.string.prefs_google_center_lat), getString(R.string.default_lat_string));
			googleCenterLat = Double.valueOf(googleCenterLatString);
			googleCenterLonString = mPrefs.getString(getString(R.string.prefs_google_center_lon), getString(R.string.default_lon_string));
			googleCenterLon = Double.valueOf(googleCenterLonString);

			googleZoom = mPrefs.getFloat(getString(R.string.prefs_google_zoom_level), 10);
			googleTilt = mPrefs.getFloat(getString(R.string.prefs_google_tilt), 0);
			googleMyLocation = mPrefs.getBoolean(getString(R.string.prefs_google_my_location), false);

			// There are three setups. With client selection the client is found by its saved name
			// or chosen in ClientLocationActivity; with a fixed client both ids come from
			// resources; without clients only the company location is used.
			if (this.getResources().getBoolean(R.bool.app_using_client)) {
				if (this.getResources().getBoolean(R.bool.app_using_client_selection)) {
					companyId = Long.valueOf(getString(R.string.app_company_id));
					String clientName = mPrefs.getString(getString(R.string.prefs_client_name), null);
					// On a first run with no saved client, the picker decides, and
					// onActivityResult then builds the map and starts the data loaders.
					if (clientName == null) {
						Intent i = new Intent(OnTimeActivity.this,
								ClientLocationActivity.class);
						i.putExtra("companyId", companyId);
						i.putExtra("tdsUser", tdsUser);
						startActivityForResult(i, CLIENT_LOCATION_ACTIVITY);
					} else {
						LayoutInflater mInflater = LayoutInflater.from(this);
						mInflater.inflate(R.layout.loading,
								(ViewGroup) findViewById(R.id.loadingHolder), true);

						// This local shadows the field, which stays unchanged until the client
						// loader result sets it.
						Long companyLocationId = mPrefs.getLong(
								getString(R.string.prefs_company_location_id),
								0);

						Bundle args = new Bundle();
						args.putString("clientName", clientName);
						args.putString("tdsUser", tdsUser);
						args.putLong("companyLocationId", companyLocationId);
						// A successful client lookup posts message 4, whose handler calls
						// rebuildScreenLayout.
						getLoaderManager().initLoader(CLIENT_LOCATION_LOADER, args,
								this);
					}
				} else {
					companyLocationId = mPrefs.getLong(getString(R.string.prefs_company_location_id),
							Long.valueOf(getString(R.string.app_company_location_id)));
					clientId = Long.valueOf(getString(R.string.app_client_id));
				}
			} else {
				companyLocationId = mPrefs.getLong(getString(R.string.prefs_company_location_id),
						Long.valueOf(getString(R.string.app_company_location_id)));
			}

			if (mySimpleRoutes != null && mySimpleRoutes.length > 0) {
				buildRouteAndStopOverlays(mySimpleRoutes);
			} else {
				// The map is built now unless client selection is on; in that case it waits for
				// the picker result or the client loader, each of which builds it.
				if (!this.getResources().getBoolean(R.bool.app_using_client) || (this.getResources().getBoolean(R.bool.app_using_client) && !this.getResources().getBoolean(R.bool.app_using_client_selection))) {
					rebuildScreenLayout();
				}
			}

			// Starts the first vehicle poll about 100 ms later, since lastTimerRun is still 0.
			if (myTimer == null) {
				myTimer = new Timer();
				checkTimer();
			}
	
			// Placeholder in the fragment area, cleared at the end of buildRouteAndStopOverlays.
			LayoutInflater mInflater = LayoutInflater.from(this);
			mInflater.inflate(R.layout.loading,
					(ViewGroup) findViewById(R.id.loadingHolderFragment), true);
		}
	}

	/**
	 * Color burn of one 0..255 channel: 255 minus (255 - base) * 256 / blend, clamped at 0, with a
	 * blend of 0 giving 0. Example: base 200 and blend 128 give 55 * 256 = 14080, and 14080 / 128
	 * = 110, so 255 - 110 = 145.
	 */
	private int channelBlendColorBurn(final int base, final int blend) {
		return (blend == 0) ? blend : Math.max(0, (255 - (((255 - base) << 8) / blend)));
	}

	/**
	 * Linear mix of two channel values, where opacity weights base. Example: base 145, blend 200
	 * and opacity 0.5 give 72.5 + 100 = 172.5, truncated to 172.
	 */
	private int channelBlendAlpha(final int base, final int blend, final float opacity) {
		return (int) ((opacity * base) + ((1f - opacity) * blend));
	}

	/**
	 * Burns base with blend, then mixes that result with the untouched base by opacity. An opacity
	 * of 1 gives the pure burn and 0 leaves the pixel as it was. Example: base 200, blend 128 and
	 * opacity 0.5 burn to 145 and mix to 172.
	 */
	private int channelBlendAlphaF(final int base, final int blend, final float opacity) {
		return channelBlendAlpha(channelBlendColorBurn(base, blend), base, opacity);
	}

	/**
	 * Installed versionCode, set in onCreate and onResume; stays 0 if the package lookup fails.
	 */
	private int installedVersionCode;

	/**
	 * Returns a new ARGB_8888 bitmap the size of the source. Each pixel's red, green and blue are
	 * burned toward the color and blended back, while the source alpha is kept. The color's own
	 * alpha is the opacity, so an opaque color gives the full burn. Two int arrays of width *
	 * height pixels are used.
	 */
	private Bitmap alterBitmap(final Bitmap originalBitmap, final int color) {
		final int height = originalBitmap.getHeight();
		final int width = originalBitmap.getWidth();
		
		final int targetRed = Color.red(color);
		final int targetGreen = Color.green(color);
		final int targetBlue = Color.blue(color);
		
		float alpha = (float) (Color.alpha(color) / 255.0);
		
		int[] rgbInval = new int[width * height];
		int[] rgbOutval = new int[width * height];
		// Pixels come back row by row with a stride of width, so pixel (x, y) sits at y * width +
		// x.
		originalBitmap.getPixels(rgbInval, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final int pixelIndex = (y * width) + x;
				final int redIn = Color.red(rgbInval[pixelIndex]);
				final int greenIn = Color.green(rgbInval[pixelIndex]);
				final int blueIn = Color.blue(rgbInval[pixelIndex]);
				
				final int redOut = channelBlendAlphaF(redIn, targetRed, alpha);
				final int greenOut = channelBlendAlphaF(greenIn, targetGreen, alpha);
				final int blueOut = channelBlendAlphaF(blueIn, targetBlue, alpha);
				
				rgbOutval[pixelIndex] = Color.argb(Color.alpha(rgbInval[pixelIndex]), redOut, greenOut, blueOut);
			}
		}

		return Bitmap.createBitmap(rgbOutval, width, height, Bitmap.Config.ARGB_8888);
	}

	// Begin Google Map code

	private void getMapAsync(final OnMapReadyCallback callback) {
		// Uses getMap to fill the map field right away and also asks the fragment for the async
		// callback, so callers can use the field now and act in the callback once the map is
		// ready. Unlike getMap, this re-applies the UI settings and marker listener on each call.
		// It does nothing if no fragment tagged "MapFragment" exists.
		final MapFragment mapFragment = (MapFragment) getFragmentManager()
				.findFragmentByTag("MapFragment");
		if (mapFragment != null) {
			map = mapFragment.getMap();
			mapFragment.getMapAsync(callback);
			map.setMyLocationEnabled(googleMyLocation);
			UiSettings mapSettings = map.getUiSettings();
			mapSettings.setZoomControlsEnabled(true);
			mapSettings.setCompassEnabled(true);
			mapSettings.setMyLocationButtonEnabled(googleMyLocation);
			map.setOnMarkerClickListener(this);
		}
	}

	/**
	 * Caches the map on first use and applies the my-location setting, zoom and compass controls,
	 * and this activity as the marker listener. Returns null while no fragment tagged
	 * "MapFragment" exists.
	 */
	private GoogleMap getMap() {
		if (map == null) {
			final MapFragment mapFragment = (MapFragment) getFragmentManager()
					.findFragmentByTag("MapFragment");
			if (mapFragment != null) {
				map = mapFragment.getMap();
				map.setMyLocationEnabled(googleMyLocation);
				UiSettings mapSettings = map.getUiSettings();
				mapSettings.setZoomControlsEnabled(true);
				mapSettings.setCompassEnabled(true);
				mapSettings.setMyLocationButtonEnabled(googleMyLocation);
				map.setOnMarkerClickListener(this);
			}
		}
		return map;
	}

	/**
	 * Adds the map fragment only if none with the tag exists, so repeated calls and fragments
	 * restored by the FragmentManager are reused. A new fragment starts at the saved camera and
	 * map type.
	 */
	private void buildMainScreenLayout() {
		MapFragment mapFragment = (MapFragment) getFragmentManager()
				.findFragmentByTag("MapFragment");
		if (mapFragment == null) {
			if (googleMapType != -1) {
				//map mode
				final CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(googleCenterLat, googleCenterLon)).zoom(googleZoom).tilt(googleTilt).build();
				final GoogleMapOptions googleMapOptions = new GoogleMapOptions();
				googleMapOptions.camera(cameraPosition).mapType(googleMapType);
				mapFragment = MapFragment.newInstance(googleMapOptions);
			} else {
				mapFragment = new MapFragment();
			}

			final FragmentManager fragmentManager = this.getFragmentManager();
			final FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.fragmentHolder, mapFragment,
					"MapFragment");
			// commit only schedules the transaction, so the fragment is attached on a later pass
			// of the main thread rather than before this method returns.
			fragmentTransaction.commit();
		}
	}

	/**
	 * Does nothing until route names exist. Any open route dialog is removed in the same
	 * transaction that shows the new one, so only one is on screen.
	 */
	private void showRoutes() {
		if (getRouteNames() != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("routeListDialog");
			if (prev != null) {
				ft.remove(prev);
			}

			Bundle args = new Bundle();
			args.putStringArray("routeNames", getRouteNames());
			args.putBooleanArray("routeSelections", getRouteSelections());
			RouteListDialogFragment routeListDialogFragment = new RouteListDialogFragment();
			routeListDialogFragment.setArguments(args);
			routeListDialogFragment.show(ft, "routeListDialog");
		}
	}

	/**
	 * Needs both stop names and an attached map fragment; otherwise nothing is shown.
	 */
	private void showStops() {
		if (getStopNames() != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			final MapFragment mapFragment = (MapFragment) getFragmentManager()
					.findFragmentByTag("MapFragment");
			if (mapFragment != null) {
				Fragment prev = getFragmentManager().findFragmentByTag(
						"stopListDialog");
				if (prev != null) {
					ft.remove(prev);
				}

				Bundle args = new Bundle();
				args.putStringArray("stopNames", getStopNames());
				StopListDialogFragment stopListDialogFragment = new StopListDialogFragment();
				stopListDialogFragment.setArguments(args);
				stopListDialogFragment.show(ft, "stopListDialog");
			}
		}
	}

	// end Google Map code

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case CLIENT_LOCATION_ACTIVITY:
			// The picked client's ids and name are saved to preferences, and the fields are
			// updated for the loaders created below.
			if (resultCode == RESULT_OK) {
                SharedPreferences mPrefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
                SharedPreferences.Editor edit = mPrefs.edit();
                // A saved id of 0 means this is the first choice. Otherwise the client has
                // changed: routes, stops and vehicles are cleared from the map, and the saved
                // camera is dropped and reset to defaults. Both data loaders are also destroyed,
                // so the initLoader calls below create new ones with the new ids instead of
                // reusing the old ones.
                Long oldClientId = mPrefs.getLong(getString(R.string.prefs_client_location), 0);
				clientId = data.getLongExtra(getString(R.string.prefs_client_location), 0);
                companyLocationId = data.getLongExtra(getString(R.string.prefs_company_location_id), 0);
                String clientName = data.getStringExtra(getString(R.string.prefs_client_name));
                edit.putLong(getString(R.string.prefs_client_location), clientId);
                edit.putLong(getString(R.string.prefs_company_location_id), companyLocationId);
                edit.putString(getString(R.string.prefs_client_name), clientName);

				// Adds the map fragment if it is not there yet.
				buildMainScreenLayout();

                if (oldClientId == 0) {
                    edit.apply();
                } else {
                    removeRouteAndStopOverlays();
                    removeVehicles();
                    edit.remove(getString(R.string.prefs_google_center_lat));
                    edit.remove(getString(R.string.prefs_google_center_lon));
                    // Resetting the center strings to the defaults lets buildRouteAndStopOverlays
                    // fit the camera to the new client's routes.
                    googleCenterLat = Double.valueOf(googleCenterLatString = getString(R.string.default_lat_string));
                    googleCenterLon = Double.valueOf(googleCenterLonString = getString(R.string.default_lon_string));
                    edit.remove(getString(R.string.prefs_google_zoom_level));
                    edit.remove(getString(R.string.prefs_google_tilt));
                    edit.apply();
                    googleZoom = 10;
                    googleTilt = 0;
                    getLoaderManager().destroyLoader(SIMPLE_ROUTES_DATA_LOADER);
                    getLoaderManager().destroyLoader(VEHICLE_POSITION_DATA_LOADER);
                }

				getLoaderManager().initLoader(SIMPLE_ROUTES_DATA_LOADER, null, this);
				getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null, this);
			} else {
				// If the user doesn't select a client, they can't get anything done in this app.
				if (this.mPrefs
						.getLong(getString(R.string.prefs_client_location), 0) == 0) {
					// Cancelling while a client is already saved keeps that client. With none
					// saved, the app moves to FinActivity with CLEAR_TOP and this activity
					// finishes.
					startActivity(new Intent(OnTimeActivity.this,
							FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
				}
			}
			break;
		case REQUEST_CODE_RECOVER_PLAY_SERVICES:
			// Only a cancelled Play Services dialog ends the activity. The return skips the
			// superclass call for this request code.
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "Google Play Services must be installed.",
						Toast.LENGTH_SHORT).show();
				finish();
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The change-location item appears only when client selection is on.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu pMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ontime_menu, pMenu);

		if (this.getResources().getBoolean(R.bool.app_using_client) && this.getResources().getBoolean(R.bool.app_using_client_selection)) {
			pMenu.add(0, MENU_LOCATION, 0, R.string.change_location).setIcon(
					android.R.drawable.ic_menu_preferences);
		}

		// Traffic is not saved, so its item starts unchecked each time the menu is built;
		// satellite and my-location reflect the saved settings.
		pMenu.add(0, MENU_TRAFFIC, 0, "Traffic").setCheckable(true);
		MenuItem mi;
		mi = pMenu.add(0, MENU_SATELLITE, 0, "Satellite").setCheckable(true);
		if (googleMapType == GoogleMap.MAP_TYPE_SATELLITE) {
			mi.setChecked(true);
		}
		mi = pMenu.add(0, MENU_MY_LOCATION, 0, "My Location").setCheckable(true);
		mi.setChecked(googleMyLocation);

		// Kept so setRefreshing can swap this item's action view.
		refreshMenuItem = pMenu.findItem(R.id.mail_refresh);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Returns true only for the items handled here; the others return false so default
		// handling can run.
		boolean handled = false;
		final int itemId = item.getItemId();
		if (itemId == MENU_TRAFFIC) {
			// Traffic only toggles the map layer and is not saved.
			if (item.isChecked()) {
				item.setChecked(false);
				getMap().setTrafficEnabled(false);
			} else {
				item.setChecked(true);
				getMap().setTrafficEnabled(true);
			}
			handled = true;
		} else if (itemId == MENU_SATELLITE) {
			// Switches between the normal and satellite map types, applies the type to the map and
			// saves it.
			SharedPreferences.Editor edit = mPrefs.edit();
			if (item.isChecked()) {
				googleMapType = GoogleMap.MAP_TYPE_NORMAL;
				item.setChecked(false);
			} else {
				googleMapType = GoogleMap.MAP_TYPE_SATELLITE;
				item.setChecked(true);
			}
			getMap().setMapType(googleMapType);
			edit.putInt(getString(R.string.prefs_google_map_type), googleMapType);

			edit.apply();
			handled = true;
		} else if (itemId == MENU_MY_LOCATION) {
			final SharedPreferences.Editor edit = mPrefs.edit();
			// Toggles my-location on the map and its button together, and saves the choice.
			googleMyLocation = !item.isChecked();
			item.setChecked(googleMyLocation);
			getMap().setMyLocationEnabled(googleMyLocation);
			final UiSettings mapSettings = getMap().getUiSettings();
			mapSettings.setMyLocationButtonEnabled(googleMyLocation);
			edit.putBoolean(getString(R.string.prefs_google_my_location), googleMyLocation);
			edit.apply();
			handled = true;
		} else if (itemId == MENU_LOCATION) {
			// Uses the same request code as the first run, so onActivityResult sees a saved client
			// and treats the result as a change.
			Intent i = new Intent(OnTimeActivity.this, ClientLocationActivity.class);
			i.putExtra("companyId", companyId);
			i.putExtra("tdsUser", tdsUser);
			startActivityForResult(i, CLIENT_LOCATION_ACTIVITY);
			handled = true;
		} else if (itemId == R.id.stop_menu) {
			showStops();
			handled = true;
		} else if (itemId == R.id.mail_refresh) {
			// Restarts the poll timer so vehicles reload almost at once.
			refreshVehicles();
			handled = true;
		} else if (itemId == R.id.route_menu) {
			showRoutes();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onRouteSelectionOKButtonPressed(final boolean[] oldRouteSelections, final boolean[] updatedRouteSelections) {
		// The old selections are ignored; setRouteSelections compares against its own field.
		setRouteSelections(updatedRouteSelections);
	}

	@Override
	public void onRouteSelectionCanceled() {
		// Do nothing...
	}

	private void commonStopSelectedHandling(final int stopOffset, final GeoLocatedStop geoLocatedStop) {
        // Uses the stop's first active route and the first entry stored for that route at this
        // stop. Stops in the visible list keep at least one active route, since
        // removeStopsForRoute drops a stop once its last one is removed.
        List<GeoLocatedNameAndExternalSystemId> glnsList = geoLocatedStop.getGlnsMap().get(
                geoLocatedStop.getActiveRoutes().get(0));
        showStopTimes(stopOffset, glnsList.get(0));
	}

	@Override
	public void onStopListStopSelected(final int stopOffset) {
		// stopOffset indexes the sorted visible-stop list, which is the same order the stop dialog
		// received through stopNames.
		commonStopSelectedHandling(stopOffset, getMyGeoLocatedStops().get(stopOffset));
	}

	@Override
	public void onStopListCanceled() {
		// Do nothing...
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sends an analytics screen view each time the activity starts.
		trackerScreenHit("Home");
	}

	private void trackerScreenHit(final String screenName) {
		// The cast requires the application class to be MyApp.
		MyApp application = (MyApp) getApplication();
		Tracker t = application.getTracker();
		t.setScreenName(screenName);
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private void showStopTimes(final int selectedStopOffset, final GeoLocatedNameAndExternalSystemId geoLocatedNameAndExternalSystemId) {
		// Shows the loading view and restarts the stop-times loader; restartLoader discards any
		// earlier request so the new arguments are used. onLoadFinished clears the loading view
		// and posts message 3 to open the dialog.
		GeoLocatedStop geoLocatedStop = getMyGeoLocatedStops().get(selectedStopOffset);

		LayoutInflater mInflater = LayoutInflater.from(this);
		mInflater.inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);

		Bundle args = new Bundle();
		// putIntegerArrayList takes an ArrayList, so this cast requires the active-route list to
		// be one. All active routes of the stop are requested, with the stop id taken from the
		// chosen entry.
		args.putIntegerArrayList("routeId", (ArrayList<Integer>) geoLocatedStop.getActiveRoutes());
		args.putLong("stopId", geoLocatedNameAndExternalSystemId.getExternalSystemId());
		args.putInt("stopOffset", selectedStopOffset);

		getLoaderManager().restartLoader(FORECASTING_UPDATE_REQUEST_LOADER, args, this);
	}

	private SimpleRoute[] mySimpleRoutes = null;

	@Override
	public Loader<Object> onCreateLoader(final int loaderID, final Bundle args) {
		// Only the client and stop-times loaders take their inputs from args. The version, route
		// and vehicle loaders read fields at creation time, so such a loader must be recreated to
		// see new field values. An unknown id returns null.
		ExceptionHandlingAsyncLoader cLoader = null;
		switch (loaderID) {
            case CLIENT_LOCATION_LOADER: {
                // Defaults used when no arguments are given.
                String clientName = "";
                Long companyLocationId = 0L;
                String tdsUser = "";
                if (args != null) {
                    clientName = args.getString("clientName");
                    companyLocationId = args.getLong("companyLocationId");
                    tdsUser = args.getString("tdsUser");
                }
                cLoader = new ClientLocationAsyncLoader(this, clientName,
                        companyLocationId, tdsUser);
                break;
            }
            case FORECASTING_UPDATE_REQUEST_LOADER: {
                List<Integer> routeId = null;
                Long stopId = null;
                int stopOffset = 0;
                if (args != null) {
                    routeId = args.getIntegerArrayList("routeId");
                    stopId = args.getLong("stopId");
                    stopOffset = args.getInt("stopOffset");
                }
                // The user and company location come from fields, not args, along with display
                // options read from resources.
                cLoader = new ForecastingUpdateRequestInfoAsyncLoader(this,
                        routeId, stopId, stopOffset, this.tdsUser, this.companyLocationId,
                        getResources().getBoolean(R.bool.displayScheduleAsMinutes),
                        getResources().getBoolean(R.bool.noPredictionsInDisplaySchedule),
                        getResources().getInteger(R.integer.displayScheduleLength));
                break;
            }
            case REQUIRED_VERSION_LOADER:
                cLoader = new VersionCheckAsyncLoader(this, bundleIdentifier, this.tdsUser);
                break;
            case SIMPLE_ROUTES_DATA_LOADER:
                cLoader = new SimpleRoutesDataAsyncLoader(this, this.tdsUser, this.companyLocationId, clientId);
                break;
            case VEHICLE_POSITION_DATA_LOADER:
                cLoader = new VehiclePositionAsyncLoader(this, selectedRoutes, this.tdsUser, this.companyLocationId);
                break;
		}
		return cLoader;
	}

	/**
	 * Dispatches on the loader's class. Dialogs and the screen rebuild are requested by posting
	 * messages to handler, so their fragment transactions run in a later main-thread message
	 * rather than inside this callback.
	 */
	@Override
	public void onLoadFinished(final Loader<Object> loader, final Object results) {
		// Every finished load clears the loading view first, whichever loader it came from.
		final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loadingHolder);
		if (viewGroup != null) {
			viewGroup.removeAllViews();
		}

		if (loader instanceof ForecastingUpdateRequestInfoAsyncLoader) {
			ForecastingUpdateRequestInfoAsyncLoader forecastingUpdateRequestInfoAsyncLoader =
					(ForecastingUpdateRequestInfoAsyncLoader) loader;
			if (forecastingUpdateRequestInfoAsyncLoader.getError() != null) {
				// Nothing is shown when the forecast request failed.
			} else {
                ForecastingUpdateResponse[] forecastingUpdateResponses = null;
				if (results != null) {
					forecastingUpdateResponses = (ForecastingUpdateResponse[]) results;
				}
				// The arrays are built in two passes: the first sizes them and the second fills
				// them. Each response gives one slot per schedule whose external id equals the
				// requested stop, or one placeholder slot when none match or it has no schedules.
				// Example: a response with one matching schedule, one whose schedules all differ,
				// and one with none give 1 + 1 + 1 = 3 slots.
				int stopHitCount = 0;
                for (ForecastingUpdateResponse forecastingUpdateResponse : forecastingUpdateResponses) {
                    if (forecastingUpdateResponse.getStopSchedules() != null
                            && forecastingUpdateResponse.getStopSchedules().length > 0) {
                        boolean found = false;
                        for (int j = 0; j < forecastingUpdateResponse.getStopSchedules().length; j++) {
                            if (forecastingUpdateResponse.getStopSchedules()[j].getExternalSystemId()
                                    .equals(forecastingUpdateRequestInfoAsyncLoader.getStopId())) {
                                found = true;
                                stopHitCount++;
                            }
                        }
                        if (!found) {
                            stopHitCount++;
                        }
                    } else {
                        stopHitCount++;
                    }
                }
				FormattedStopSchedule[] mySchedules = new FormattedStopSchedule[stopHitCount];
				String[] routeNames = new String[stopHitCount];
				int i = 0;
                // This pass must take the same branches as the counting pass so that i ends
                // exactly at stopHitCount.
                for (ForecastingUpdateResponse forecastingUpdateResponse : forecastingUpdateResponses) {
                    if (forecastingUpdateResponse.getStopSchedules() != null
                            && forecastingUpdateResponse.getStopSchedules().length > 0) {
                        boolean found = false;
                        FormattedStopSchedule formattedStopSchedule;
                        for (int j = 0; j < forecastingUpdateResponse.getStopSchedules().length; j++) {
                            if (forecastingUpdateResponse.getStopSchedules()[j].getExternalSystemId()
                                    .equals(forecastingUpdateRequestInfoAsyncLoader.getStopId())) {
                                found = true;
                                // routeNames and mySchedules stay parallel: entry i of each
                                // describes the same slot.
                                routeNames[i] = getRouteNameForRouteId(forecastingUpdateResponse.getRouteId());
                                mySchedules[i++] = forecastingUpdateResponse.getStopSchedules()[j];
                            }
                        }
                        if (!found) {
                            formattedStopSchedule = new FormattedStopSchedule();
                            formattedStopSchedule.setFormattedSchedule("No service currently dispatched for this stop");
                            routeNames[i] = getRouteNameForRouteId(forecastingUpdateResponse.getRouteId());
                            mySchedules[i++] = formattedStopSchedule;
                        }
                    } else {
                        FormattedStopSchedule formattedStopSchedule = new FormattedStopSchedule();
                        formattedStopSchedule.setFormattedSchedule("No service currently dispatched for this stop");
                        routeNames[i] = getRouteNameForRouteId(forecastingUpdateResponse.getRouteId());
                        mySchedules[i++] = formattedStopSchedule;
                    }
                }

                // The stop name is looked up by the offset the request was made with.
                final MapFragment mapFragment = (MapFragment) getFragmentManager()
						.findFragmentByTag("MapFragment");
				if (mapFragment != null) {
					Bundle args = new Bundle();
					args.putStringArray("routeNames", routeNames);
					args.putParcelableArray("stopSchedules", mySchedules);
					args.putString("stopName",
							getMyGeoLocatedStops()
									.get(forecastingUpdateRequestInfoAsyncLoader.getStopOffset()).getName());
					args.putBoolean("googleNavigationInstalled", googleNavigationInstalled);
					args.putInt("stopOffset", forecastingUpdateRequestInfoAsyncLoader.getStopOffset());
					Message message = new Message();
					// Message 3 opens StopTimesDialogFragment with these arguments.
					message.what = 3;
					message.setData(args);
					handler.sendMessage(message);
				}
			}
		} else if (loader instanceof ClientLocationAsyncLoader) {
			ClientLocationAsyncLoader clientLocationAsyncLoader = (ClientLocationAsyncLoader) loader;
			if (clientLocationAsyncLoader.getError() != null) {
				// A fatal error ends the app with a RuntimeException. An authorization error posts
				// message 1, which opens the authentication failure dialog. Any other error posts
				// message 2 carrying the client name and loader id, so "Try again" can rerun this
				// lookup.
				if (clientLocationAsyncLoader.hasFatalException()) {
					throw new RuntimeException(clientLocationAsyncLoader.getError());
				} else if (clientLocationAsyncLoader.hasAuthorizationException()) {
					handler.sendEmptyMessage(1);
				} else {
					Bundle args = new Bundle();
					args.putString("clientName", clientLocationAsyncLoader.getClientName());
					args.putInt("loader", CLIENT_LOCATION_LOADER);
					Message message = new Message();
					message.what = 2;
					message.setData(args);
					handler.sendMessage(message);
				}
			} else if (results != null) {
                // The ids are set before message 4 so that the route and vehicle loaders created
                // by rebuildScreenLayout read them.
                ClientLocation clientLocation = (ClientLocation) results;
				clientId = clientLocation.getClientID();
				companyLocationId = clientLocation.getCompanyLocationId();
				Message message = new Message();
				message.what = 4;
				handler.sendMessage(message);
			} else {
				// No client was found: send the user
				// over to select from a list.
				Intent i = new Intent(OnTimeActivity.this, ClientLocationActivity.class);
				i.putExtra("companyId", companyId);
				i.putExtra("tdsUser", tdsUser);
				startActivityForResult(i, CLIENT_LOCATION_ACTIVITY);
			}
		} else if (loader instanceof VersionCheckAsyncLoader) {
            if (results != null) {
                requiredVersion = (RequiredVersion) results;
                // A missing or non-numeric required version leaves requiredVersionCode at 0, which
                // never exceeds an installed versionCode, so no dialog appears.
                int requiredVersionCode = 0;
                try {
                    requiredVersionCode = Integer.parseInt(requiredVersion.getRequiredVersion());
                } catch (NumberFormatException | NullPointerException nfe) {
                    // do nothing...
                }
                if (requiredVersionCode > installedVersionCode)
                    showUpdateDialog();
            }
		} else {
            // The cast holds for the route and vehicle loaders, the remaining kinds created in
            // onCreateLoader.
            ExceptionHandlingAsyncLoader exceptionHandlingAsyncLoader = (ExceptionHandlingAsyncLoader) loader;
			if (exceptionHandlingAsyncLoader.getError() != null) {
				if (loader instanceof SimpleRoutesDataAsyncLoader) {
					if (exceptionHandlingAsyncLoader.hasFatalException()) {
						throw new RuntimeException(exceptionHandlingAsyncLoader.getError());
					} else if (exceptionHandlingAsyncLoader.hasAuthorizationException()) {
						handler.sendEmptyMessage(1);
					} else {
						// This message carries no data, so the retry handler reads a loader id of
						// 0 and restarts the route loader.
						handler.sendEmptyMessage(2);
					}
				} else if (loader instanceof VehiclePositionAsyncLoader) {
					// A failed vehicle load only stops the spinner; the timer tries again on its
					// next run.
					setRefreshing(false);
				}
			} else {
				if (loader instanceof SimpleRoutesDataAsyncLoader) {
					// On a reload, the previous polylines and visible stop markers are removed,
					// and the selection state and stop maps are reset. buildRouteAndStopOverlays
					// then starts over and re-reads each route's choice from preferences.
					if (mySimpleRoutes != null) {
						if (routeOverlays != null) {
                            for (Polyline[] routeOverlay : routeOverlays) {
                                for (Polyline aRouteOverlay : routeOverlay) {
                                    aRouteOverlay.remove();
                                }
                            }
						}
						routeOverlays = null;
						if (myGeoLocatedStops != null) {
                            for (GeoLocatedStop gls : myGeoLocatedStops) {
                                if (gls.getMarker() != null) {
                                    gls.getMarker().remove();
                                }
                            }
						}
						myGeoLocatedStops = new ArrayList<GeoLocatedStop>();
						mySimpleRoutes = null;
						routeSelections = null;
						stops = new HashMap<String, GeoLocatedStop>();
						glnesMap = new HashMap<String, GeoLocatedNameAndExternalSystemId>();
					}

					// The field is set first because buildRouteAndStopOverlays and the helpers it
					// calls index mySimpleRoutes directly.
					mySimpleRoutes = (SimpleRoute[]) results;
					buildRouteAndStopOverlays(mySimpleRoutes);
				} else if (loader instanceof VehiclePositionAsyncLoader) {
					setVehicles((VehicleOnRoute[]) results);
					setRefreshing(false);
				}
			}
		}
	}

    /**
     * initLoader returns an existing loader with the same id rather than creating a new one, so a
     * repeat call does not reload data.
     */
    private void rebuildScreenLayout() {
        buildMainScreenLayout();

        getLoaderManager().initLoader(SIMPLE_ROUTES_DATA_LOADER, null, this);
        getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null, this);
    }

	@Override
	public void onLoaderReset(final Loader<Object> loader) {
		// When the vehicle loader is reset, an empty snapshot hides each known vehicle's direction
		// marker but keeps its entry.
		if (loader instanceof VehiclePositionAsyncLoader) {
			setVehicles(new VehicleOnRoute[0]);
		}
	}

	@Override
	public void onServerConnectionFailureTryAgainSelected(final Bundle args) {
		// Shows the loading view again before the retry.
		LayoutInflater mInflater = LayoutInflater.from(this);
		mInflater.inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);

		// Each failed load is retried as itself: the stop times with the dialog's args, the client
		// lookup with them plus the user and the saved location, and a failed route load (a
		// dialog without a "loader" value) by restarting the route loader.
		if (args.getInt("loader") == FORECASTING_UPDATE_REQUEST_LOADER) {
			getLoaderManager().restartLoader(FORECASTING_UPDATE_REQUEST_LOADER, args, this);
		} else if (args.getInt("loader") == CLIENT_LOCATION_LOADER) {
			args.putString("tdsUser", tdsUser);
			// The company location comes from preferences, and is 0 when none is saved.
			args.putLong("companyLocationId", mPrefs.getLong(getString(R.string.prefs_company_location_id), 0));
			getLoaderManager().restartLoader(CLIENT_LOCATION_LOADER, args, this);
		} else {
			getLoaderManager().restartLoader(SIMPLE_ROUTES_DATA_LOADER, null, this);
		}
	}

	@Override
	public void onAuthenticationFailureOKSelected() {
		// Starts FinActivity with CLEAR_TOP and finishes this screen, the same exit used for a
		// cancelled client choice and a cancelled failed load.
		startActivity(new Intent(OnTimeActivity.this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	@Override
	public void onStopTimesNavigationSelected(final int stopOffset) {
		// The chosen directions type comes back in onDirectionsListenerTypeSelected with the same
		// stop offset.
		Bundle args = new Bundle();
		args.putInt("stopOffset", stopOffset);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		WalkingOrDrivingDirectionsListDialogFragment walkingOrDrivingDirectionsListDialogFragment = new WalkingOrDrivingDirectionsListDialogFragment();
		walkingOrDrivingDirectionsListDialogFragment.setArguments(args);
		walkingOrDrivingDirectionsListDialogFragment.show(ft,"directionsListDialogFragment");
	}

	@Override
	public void onStopTimesCanceled() {
		// Do nothing.
	}
	
	public void onVehicleClicked(final MapDisplayVehicle mapDisplayVehicle) {
		// Opens the vehicle info dialog with the asset, route and next-stop details held on the
		// vehicle.
		Bundle args = new Bundle();
		args.putString("assetName", mapDisplayVehicle.getAssetName());
		args.putString("routeName", mapDisplayVehicle.getRouteName());
		args.putString("nextStopName", mapDisplayVehicle.getNextStopName());
		args.putString("nextStopTime", mapDisplayVehicle.getNextStopTime());

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		VehicleInfoDialogFragment vehicleInfoDialogFragment = new VehicleInfoDialogFragment();
		vehicleInfoDialogFragment.setArguments(args);
		vehicleInfoDialogFragment.show(ft, "vehicleInfoDialogFragment");
	}

	public void onStopClicked(final int stopOffset, final GeoLocatedStop geoLocatedStop) {
		// Map marker clicks pass the stop's offset in the visible list.
		commonStopSelectedHandling(stopOffset, geoLocatedStop);
	}

	@Override
	public void onServerConnectionFailureCancelSelected(final int loader) {
		// Cancelling a failed stop-times load keeps the app open. Cancelling with any other loader
		// id goes to FinActivity and finishes.
		if (loader != FORECASTING_UPDATE_REQUEST_LOADER) {
			Intent i = new Intent(OnTimeActivity.this, FinActivity.class);
			startActivity(i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
		}
	}

	// Begin Navigation Code

	@Override
	public void onDirectionsListenerTypeSelected(final int stopOffset, final int selectionOffset) {
		// Builds a google.navigation URI to the stop. Selection 0 adds walking mode, and any other
		// selection leaves the default mode. Example: selection 0 gives
		// "google.navigation:ll=<lat>,<lon>&mode=w".
		GeoLocatedStop geoLocatedStop = getMyGeoLocatedStops().get(stopOffset);
		String uri = "google.navigation:ll=" + geoLocatedStop.getLat() + "," + geoLocatedStop.getLon();
		if (selectionOffset == 0) {
			uri += "&mode=w";
		}
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
		startActivity(intent);
	}

	@Override
	public void onDirectionsListenerSelectionCanceled() {
		// Do nothing.
	}

	// End Navigation Code

	public String[] getRouteNames() {
		return routeNames;
	}

	public String[] getStopNames() {
		return stopNames;
	}
	
	public List<GeoLocatedStop> getMyGeoLocatedStops() {
		return myGeoLocatedStops;
	}

	/**
	 * Linear search that stops at the first route with this id and returns null when none match.
	 * Requires routes to be loaded, since it reads mySimpleRoutes.
	 */
	public String getRouteNameForRouteId(final Integer routeId) {
		String routeName = null;
		for (int i = 0; i < mySimpleRoutes.length && routeName == null; i++) {
			if (mySimpleRoutes[i].getRouteId().equals(routeId)) {
				routeName = mySimpleRoutes[i].getName();
			}
		}
		return routeName;
	}

	/**
	 * Applies a new set of route checks by comparing each flag with routeSelections, which must be
	 * non-null and at least as long, with routeOverlays already built. It then rebuilds
	 * selectedRoutes and stopNames, fits the camera to the checked routes and recreates the
	 * vehicle loader for the new route ids.
	 */
	public void setRouteSelections(final boolean[] newRouteSelections) {
		// An empty snapshot hides the current vehicles' direction markers until the recreated
		// vehicle loader delivers positions for the new routes.
		setVehicles(new VehicleOnRoute[0]);
		// Bounds start at the infinities so the first checked route sets them. If no route is
		// checked they stay infinite and the camera is not moved.
		double minLat = Double.POSITIVE_INFINITY;
		double minLon = Double.POSITIVE_INFINITY;
		double maxLat = Double.NEGATIVE_INFINITY;
		double maxLon = Double.NEGATIVE_INFINITY;
		// selections are stored in the preferences
		SharedPreferences.Editor edit = mPrefs.edit();
		// The current camera and map type are saved in the same editor as the route choices.
		edit.putInt(getString(R.string.prefs_google_map_type), getMap().getMapType());
		edit.putString(getString(R.string.prefs_google_center_lat),
			Double.toString(getMap().getCameraPosition().target.latitude));
		edit.putString(getString(R.string.prefs_google_center_lon),
			Double.toString(getMap().getCameraPosition().target.longitude));
		edit.putFloat(getString(R.string.prefs_google_zoom_level), getMap().getCameraPosition().zoom);
		edit.putFloat(getString(R.string.prefs_google_tilt), getMap().getCameraPosition().tilt);
		List<Integer> selectedRoutesList = new ArrayList<Integer>();
		for (int i = 0; i < newRouteSelections.length; i++) {
			if (newRouteSelections[i] != routeSelections[i]) {
				// add the route back...
				if (newRouteSelections[i]) {
					// A newly checked route shows its polylines and stops and is saved as
					// Route_<id> true.
					for (int j = 0; j < routeOverlays[i].length; j++) {
						routeOverlays[i][j].setVisible(true);
					}
					addStopsForRoute(i);
					selectedRoutesList.add(mySimpleRoutes[i].getRouteId());
					// and remember it.
					edit.putBoolean("Route_" + mySimpleRoutes[i].getRouteId().toString(), true);
					if (mySimpleRoutes[i].getMinLat() < minLat) {
						minLat = mySimpleRoutes[i].getMinLat();
					}
					if (mySimpleRoutes[i].getMinLon() < minLon) {
						minLon = mySimpleRoutes[i].getMinLon();
					}
					if (mySimpleRoutes[i].getMaxLat() > maxLat) {
						maxLat = mySimpleRoutes[i].getMaxLat();
					}
					if (mySimpleRoutes[i].getMaxLon() > maxLon) {
						maxLon = mySimpleRoutes[i].getMaxLon();
					}
				} // otherwise the route was unchecked and is being removed
				else {
					// A newly unchecked route hides its polylines and any stop left with no active
					// route, and is saved as Route_<id> false.
					for (int j = 0; j < routeOverlays[i].length; j++) {
						routeOverlays[i][j].setVisible(false);
					}
					removeStopsForRoute(i);
					// bye bye route
					edit.putBoolean("Route_" + mySimpleRoutes[i].getRouteId().toString(), false);
					selectedRoutesList.remove(mySimpleRoutes[i].getRouteId());
				}
			} else if (newRouteSelections[i]) {
				// A route that was checked before and is still checked only adds its bounds and
				// id.
				if (mySimpleRoutes[i].getMinLat() < minLat) {
					minLat = mySimpleRoutes[i].getMinLat();
				}
				if (mySimpleRoutes[i].getMinLon() < minLon) {
					minLon = mySimpleRoutes[i].getMinLon();
				}
				if (mySimpleRoutes[i].getMaxLat() > maxLat) {
					maxLat = mySimpleRoutes[i].getMaxLat();
				}
				if (mySimpleRoutes[i].getMaxLon() > maxLon) {
					maxLon = mySimpleRoutes[i].getMaxLon();
				}
				selectedRoutesList.add(mySimpleRoutes[i].getRouteId());
			}
		}
        // Copies the ids into the int array the vehicle loader reads.
        selectedRoutes = new int[selectedRoutesList.size()];
        int offset = 0;
        for (Integer aSelectedRoutesList : selectedRoutesList) {
            selectedRoutes[offset++] = aSelectedRoutesList;
        }
        // stopNames is rebuilt from the visible list after stops were added or removed, so dialog
        // offsets match it.
        List<String> stopNameList = new ArrayList<String>();
        for (GeoLocatedStop myGeoLocatedStop : myGeoLocatedStops) {
            stopNameList.add(myGeoLocatedStop.getName());
        }
		stopNames = stopNameList.toArray(new String[stopNameList.size()]);
		if (selectedRoutesList.size() > 0) {
			// Bounds are the union of the checked routes' boxes, with 200 px padding. Example:
			// boxes of lat 10..12, lon 20..22 and lat 11..15, lon 19..21 give lat 10..15, lon
			// 19..22.
			final LatLngBounds bounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
			getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
		}
		edit.apply();
		// Stored after the comparison, so the next call compares against these flags.
		routeSelections = newRouteSelections;

		// Destroy followed by init makes LoaderManager build a new vehicle loader that copies the
		// new selectedRoutes.
		getLoaderManager().destroyLoader(VEHICLE_POSITION_DATA_LOADER);
		getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null, this);
	}

	public boolean[] getRouteSelections() {
		return routeSelections;
	}

	/**
	 * Replaces the timer and clears lastTimerRun, so checkTimer schedules a poll about 100 ms
	 * later.
	 */
	public void refreshVehicles() {
		if (myTimer != null) {
			// Timer.cancel drops pending tasks and purge removes them from its queue. A cancelled
			// Timer cannot schedule again, hence the new one.
			myTimer.cancel();
		}
		if (myTimer != null) {
			myTimer.purge();
		}
		myTimer = new Timer();
		lastTimerRun = 0;

		checkTimer();
	}

	/**
	 * Schedules one poll. It runs 100 ms ahead when more than 15000 ms have passed since the last
	 * run; otherwise it waits for the remaining time, but not less than 500 ms. Example: a last
	 * run 4000 ms ago gives 11000 ms, and one 14800 ms ago gives 200, raised to 500. timerMethod
	 * calls this again, so after a poll the next one falls about 15 s later.
	 */
	private void checkTimer() {
		final long nowMillis = System.currentTimeMillis();
		if (((nowMillis - lastTimerRun) > 15000)) {
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The task runs on the Timer thread. The work is moved to the main thread
					// because it touches loaders and views.
					OnTimeActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							timerMethod();
						}
					});
				}
			}, 100);
		} else {
			long delayMillis = 15000 - (nowMillis - lastTimerRun);
			if (delayMillis < 500) {
				delayMillis = 500;
			}
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					OnTimeActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							timerMethod();
						}
					});
				}
			}, delayMillis);
		}
	}

	private void timerMethod() {
		// A null timer means polling was stopped after this task was queued, so the run does
		// nothing and the chain ends.
		if (myTimer != null) {
			lastTimerRun = new Date().getTime();
			setRefreshing(true);
			// forceLoad makes the existing vehicle loader fetch again. Before that loader exists,
			// only the next run is scheduled.
			Loader<Object> loader = getLoaderManager().getLoader(VEHICLE_POSITION_DATA_LOADER);
			if (loader != null) {
				loader.forceLoad();
			}
			checkTimer();
		}
	}

	/**
	 * Shows the progress layout as the refresh item's action view while a vehicle load runs; null
	 * restores the normal item.
	 */
	private void setRefreshing(final boolean refreshing) {
		if (refreshMenuItem != null) {
			if (refreshing) {
				LayoutInflater inflater = LayoutInflater.from(this);
				refreshMenuItem.setActionView(inflater.inflate(R.layout.actionbar_refresh_progress, null));
			} else {
				refreshMenuItem.setActionView(null);
			}
		}
	}

	// routes
	private Polyline[][] routeOverlays;
	
	/**
	 * Removes every route polyline and every stop marker from the map and empties the stop map.
	 */
	private void removeRouteAndStopOverlays() {
        if (routeOverlays != null) {
            for (Polyline[] routeOverlay : routeOverlays) {
                for (Polyline aRouteOverlay : routeOverlay) {
                    aRouteOverlay.remove();
                }
            }
            routeOverlays = null;
        }
        if (stops != null) {
            for (GeoLocatedStop geoLocatedStop : stops.values()) {
                geoLocatedStop.getMarker().remove();
            }
            stops = new HashMap<String, GeoLocatedStop>();
        }
	}

    /**
     * Removes both markers of each vehicle from the map and empties the list; onResume uses this
     * when positions are stale.
     */
    private void removeVehicles() {
        if (myVehicles != null) {
            for (MapDisplayVehicle mdv : myVehicles) {
                mdv.getDownMarker().remove();
                mdv.getUpMarker().remove();
            }
            myVehicles = new ArrayList<MapDisplayVehicle>();
        }
    }

	/**
	 * Draws all routes and their stops, then applies the current checks. Each route gets a color,
	 * tinted arrows, one polyline per link and entries for its stops, with routes sharing stop
	 * markers through stops. Checked routes show their lines and stops and add to the bounds, and
	 * the camera is fitted only while no center is saved. Finally stopNames and selectedRoutes are
	 * rebuilt and the vehicle loader is recreated.
	 */
	private void buildRouteAndStopOverlays(final SimpleRoute[] simpleRoutes) {
		double minLat = Double.POSITIVE_INFINITY;
		double minLon = Double.POSITIVE_INFINITY;
		double maxLat = Double.NEGATIVE_INFINITY;
		double maxLon = Double.NEGATIVE_INFINITY;
		boolean initSelections = false;
		List<Integer> selectedRoutesList = new ArrayList<Integer>();
		List<String> stopNameList = new ArrayList<String>();
		// On a first build, each route's choice comes from its saved Route_<id> flag, which
		// defaults to true. Its name is "number - name", or just the name when there is no number.
		// The loop runs over routeSelections, so restored selections must match the route count.
		if (routeSelections == null) {
			routeSelections = new boolean[simpleRoutes.length];
			routeNames = new String[simpleRoutes.length];
			initSelections = true;
		}
		// routeOverlays is indexed by route offset, then by link, in the order of simpleRoutes.
		routeOverlays = new Polyline[simpleRoutes.length][];
		for (int i = 0; i < routeSelections.length; i++) {
			SimpleRoute simpleRoute = simpleRoutes[i];
			if (initSelections) {
				// If we do not have a route selection... obtain one.
				routeSelections[i] = mPrefs.getBoolean("Route_" + simpleRoute.getRouteId().toString(), true);
				if (simpleRoute.getRouteNumber() != null) {
					routeNames[i] = simpleRoute.getRouteNumber() + " - " + simpleRoute.getName();
				} else {
					routeNames[i] = simpleRoute.getName();
				}
			}
			int numberOfLinks = simpleRoute.getLinks().length;
			int color;
			// An explicit route color includes alpha; otherwise ColorPicker picks one from the
			// route's offset and the route count. The alpha also sets the tint strength in
			// alterBitmap.
			if (simpleRoute.getRed() != null) {
				color = Color.argb(simpleRoute.getAlpha(), simpleRoute.getRed(),
								simpleRoute.getGreen(), simpleRoute.getBlue());
			} else {
				color = ColorPicker.getColor(i, routeSelections.length);
			}
			// Tinted arrows are stored on the route for setMarkersOnMapDisplayVehicle.
			simpleRoute.setDirectionDown(alterBitmap(DIRECTION_DOWN, color));
			simpleRoute.setDirectionUp(alterBitmap(DIRECTION_UP, color));

			routeOverlays[i] = new Polyline[numberOfLinks];
			for (int j = 0; j < numberOfLinks; j++) {
				PolylineOptions rectOptions = new PolylineOptions();
				rectOptions.color(color);
				rectOptions.width(15);
				// Each link is a flat array of alternating latitude and longitude, so k steps by
				// 2: [lat0, lon0, lat1, lon1] gives two points.
				for (int k = 0; k < simpleRoute.getLinks()[j].length; k += 2) {
					rectOptions.add(new LatLng(simpleRoute.getLinks()[j][k],
							simpleRoute.getLinks()[j][k + 1]));
				}
				routeOverlays[i][j] = getMap().addPolyline(rectOptions);
			}
			for (SimpleRouteStop simpleRouteStop : simpleRoute.getStops()) {
				GeoLocatedNameAndExternalSystemId gln = new GeoLocatedNameAndExternalSystemId();
				gln.setExternalSystemId(simpleRouteStop.getExternalSystemId());
				gln.setName(simpleRouteStop.getName());
				// "direction" here can be ANY, in which case, we don't set the direction, else it is "down" or "up",
				// and we do set the value so we know which to modify.
				if (simpleRouteStop.getDirection() != null && !simpleRouteStop.getDirection().equals("ANY")) {
					gln.setDirection(simpleRouteStop.getDirection());
				}
				double inLat = simpleRouteStop.getLat();
				double inLon = simpleRouteStop.getLon();

				glnesMap.put(simpleRoute.getRouteId() + "|" + gln.getExternalSystemId() + "|" + gln.getDirection(), gln);
				// Stops with the same name and coordinates share one GeoLocatedStop and one
				// marker, which is created hidden.
				final String searchKey = GeoLocatedStop.getKey(gln.getName(), inLat, inLon);
				GeoLocatedStop geoLocatedStop = stops.get(searchKey);
				if (geoLocatedStop == null) {
					geoLocatedStop = new GeoLocatedStop();
					geoLocatedStop.setLat(inLat);
					geoLocatedStop.setLon(inLon);
					geoLocatedStop.setName(gln.getName());
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.title(gln.getName());
					markerOptions.icon(BitmapDescriptorFactory.fromBitmap(STOP_BITMAP));
					markerOptions.position(new LatLng(inLat, inLon));
					markerOptions.visible(false);
					markerOptions.flat(false);
					geoLocatedStop.setMarker(getMap().addMarker(markerOptions));
					geoLocatedStop.setmLocation(new LatLng(inLat, inLon));

					geoLocatedStop.setScreenCoords(new Point());

					// Uses the same lock as addStopsForRoute.
					synchronized (this.stops) {
						this.stops.put(searchKey, geoLocatedStop);
					}
				}
				gln.setGeoLocatedStop(geoLocatedStop);
				// A route is recorded once per stop, and only the first entry seen for that route
				// here goes into its list. A later entry of the same route at the same place, such
				// as the other direction, is not added to the stop, though it stays in glnesMap.
				if (!geoLocatedStop.getRoutes().contains(simpleRoute.getRouteId())) {
					geoLocatedStop.getRoutes().add(simpleRoute.getRouteId());
					List<GeoLocatedNameAndExternalSystemId> glnsList = new ArrayList<GeoLocatedNameAndExternalSystemId>();
					geoLocatedStop.getGlnsMap().put(simpleRoute.getRouteId(), glnsList);
					glnsList.add(gln);
				}
			}
			// Applies the route's check. A shown route adds its stops and bounds, and a hidden one
			// drops stops left without active routes.
			if (routeSelections[i]) {
				for (int j = 0; j < routeOverlays[i].length; j++) {
					routeOverlays[i][j].setVisible(true);
				}
				addStopsForRoute(i);
				// Reads the field rather than the parameter; callers pass that same array.
				selectedRoutesList.add(mySimpleRoutes[i].getRouteId());
				if (mySimpleRoutes[i].getMinLat() < minLat) {
					minLat = mySimpleRoutes[i].getMinLat();
				}
				if (mySimpleRoutes[i].getMinLon() < minLon) {
					minLon = mySimpleRoutes[i].getMinLon();
				}
				if (mySimpleRoutes[i].getMaxLat() > maxLat) {
					maxLat = mySimpleRoutes[i].getMaxLat();
				}
				if (mySimpleRoutes[i].getMaxLon() > maxLon) {
					maxLon = mySimpleRoutes[i].getMaxLon();
				}
			} else {
				for (int j = 0; j < routeOverlays[i].length; j++) {
					routeOverlays[i][j].setVisible(false);
				}
				removeStopsForRoute(i);
				selectedRoutesList.remove(mySimpleRoutes[i].getRouteId());
			}
		}
        selectedRoutes = new int[selectedRoutesList.size()];
        int offset = 0;
        for (Integer aSelectedRoutesList : selectedRoutesList) {
            selectedRoutes[offset++] = aSelectedRoutesList;
        }

		// Fits the camera only while the center still equals the default strings, meaning none has
		// been saved or it was reset for a new client, and only when a checked route gave bounds.
		// The move runs in the map-ready callback, so it waits for the map.
		if (googleCenterLatString.equals(getString(R.string.default_lat_string))
						&& googleCenterLonString.equals(getString(R.string.default_lon_string))
						&& minLat < Double.POSITIVE_INFINITY) {
			final LatLngBounds bounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
			final OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
				@Override
				public void onMapReady(final GoogleMap googleMap) {
					googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
				}
			};
			getMapAsync(onMapReadyCallback);
		}

        for (GeoLocatedStop myGeoLocatedStop : myGeoLocatedStops) {
            stopNameList.add(myGeoLocatedStop.getName());
        }
		stopNames = stopNameList.toArray(new String[stopNameList.size()]);

		// Removes the placeholder added at the end of onCreate.
		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loadingHolderFragment);
		if (viewGroup != null) {
			viewGroup.removeAllViews();
		}
		// Recreates the vehicle loader so it copies the new selectedRoutes.
		Loader<Object> loader = getLoaderManager().getLoader(VEHICLE_POSITION_DATA_LOADER);
		if (loader != null) {
			getLoaderManager().destroyLoader(VEHICLE_POSITION_DATA_LOADER);
		}
		getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null, this);
	}

	// View the vehicles
	public void setVehicles(final VehicleOnRoute[] inVehicles) {
		// Merges a position snapshot into myVehicles by vehicle id. Known vehicles get new
		// details, and an animated move when position or course changed. Unknown ones get markers
		// and are appended. Known vehicles in the snapshot have their direction marker shown;
		// those absent have it hidden but stay in the list.
		synchronized (this) {
			List<MapDisplayVehicle> addedVehicles = new ArrayList<MapDisplayVehicle>();
			// One flag per existing vehicle, in the same order, marking those present in this
			// snapshot.
			List<Boolean> updatedVehicles = new ArrayList<Boolean>(myVehicles
					.size());
			for (int i = 0; i < myVehicles.size(); i++) {
				updatedVehicles.add(false);
			}
			final ViewGroup loadingViewGroup = (ViewGroup) findViewById(R.id.loadingHolder);
			if (loadingViewGroup != null) {
				loadingViewGroup.removeAllViews();
			}

			for (VehicleOnRoute inVehicle : inVehicles) {
				boolean foundVehicle = false;

				int j = 0;
				// Linear search for each incoming vehicle; j tracks the index into
				// updatedVehicles.
				for (Iterator<MapDisplayVehicle> mdv_i = myVehicles.iterator(); mdv_i
						.hasNext() && !foundVehicle;) {
					MapDisplayVehicle mdv = mdv_i.next();
					if (mdv.getVehicleId().equals(inVehicle.getVehicleId())) {
						foundVehicle = true;
						updatedVehicles.set(j, true);
						mdv.setRouteName(inVehicle.getRouteName());

						mdv.setNextStopName(inVehicle.getNextStopName());
						mdv.setNextStopTime(inVehicle.getNextStopTime());
						String snippet = null;
						if (mdv.getNextStopName() != null && !mdv.getNextStopName().equals("")) {
							snippet = "Next Stop:"
									+ mdv.getNextStopName() + " - "
									+ mdv.getNextStopTime();
						}
						mdv.getUpMarker().setSnippet(snippet);
						mdv.getDownMarker().setSnippet(snippet);

						// The animation runs only when latitude, longitude or course changed;
						// MarkerAnimation moves and rotates the markers.
						if ((inVehicle.getLat().doubleValue() != mdv.getLat())
										|| (inVehicle.getLon().doubleValue() != mdv.getLon())
										|| (inVehicle.getCourse().intValue() != mdv.getCourse())) {
                            MarkerAnimation.animateMarkerToHC(mdv,
                                    new LatLng(inVehicle.getLat(), inVehicle.getLon()),
                                    new LatLngInterpolator.Spherical(), inVehicle.getCourse().intValue(),
                                    new RotationInterpolator.CourseLinear());
						}
						// Stored values are updated after the animation starts, so the next
						// comparison uses the new position.
						mdv.setCourse(inVehicle.getCourse().intValue());

						mdv.setDisplaySignText(inVehicle.getDisplaySignText());

						mdv.setLat(inVehicle.getLat());
						mdv.setLon(inVehicle.getLon());
						if (!inVehicle.getRouteId().equals(mdv.getRouteId())) {
							mdv.setRouteId(inVehicle.getRouteId());
						}

						mdv.setSpeed(inVehicle.getSpeed());
						// Marks the local time this vehicle was last seen. onResume removes all
						// vehicles when the newest such time is over 5 minutes old.
						mdv.setLocTime(System.currentTimeMillis());
					}
					j++;
				}
				if (!foundVehicle) {
					// This vehicle has joined the session: it is unknown to
					// this device...so add it.
					MapDisplayVehicle mdv = new MapDisplayVehicle();
					mdv.setVehicleId(inVehicle.getVehicleId());
					mdv.setAssetName(inVehicle.getName());
					mdv.setCourse(inVehicle.getCourse().intValue());
					mdv.setDisplaySignText(inVehicle.getDisplaySignText());
					mdv.setLat(inVehicle.getLat());
					mdv.setLon(inVehicle.getLon());
					mdv.setLocTime(System.currentTimeMillis());
					mdv.setRouteId(inVehicle.getRouteId());
					mdv.setRouteName(inVehicle.getRouteName());
					mdv.setNextStopName(inVehicle.getNextStopName());
					mdv.setNextStopTime(inVehicle.getNextStopTime());
					// The route id is set before the markers are made because it selects the
					// tinted arrows.
					setMarkersOnMapDisplayVehicle(mdv);
					mdv.setSpeed(inVehicle.getSpeed());
					addedVehicles.add(mdv);
				}
			}
			// Visibility is set only for vehicles present before this call; new ones got theirs
			// when their markers were made. A course above 180 controls the down marker, and any
			// other course the up marker. Example: a course-200 vehicle missing from the snapshot
			// has its down marker hidden.
			int i = 0;
			for (Boolean updatedVehicle : updatedVehicles) {
				final MapDisplayVehicle mdv = myVehicles.get(i++);
				Marker marker = mdv.getUpMarker();
				
				if (mdv.getCourse() > 180) {
					marker = mdv.getDownMarker();
				}
				if (updatedVehicle != marker.isVisible()) {
					marker.setVisible(updatedVehicle);
				}
			}
			// New vehicles are appended after the pass, so they are not indexed against
			// updatedVehicles.
			myVehicles.addAll(addedVehicles);
		}
	}

	/**
	 * Creates two flat, centered markers at the vehicle's position. The down marker's rotation is
	 * the course minus 180 and the up marker's is the course, using the route's tinted arrows when
	 * its route is loaded and the plain ones otherwise. Example: course 270 gives a visible down
	 * marker turned 90 degrees and a hidden up marker turned 270.
	 */
	private void setMarkersOnMapDisplayVehicle(final MapDisplayVehicle mdv) {
		Bitmap upImage = DIRECTION_UP;
		Bitmap downImage = DIRECTION_DOWN;
		SimpleRoute myRoute = null;
		if (mySimpleRoutes != null) {
			for (int i = 0; i < mySimpleRoutes.length && myRoute == null; i++) {
				// Route ids are compared as strings.
				if (mySimpleRoutes[i].getRouteId().toString().equals(mdv.getRouteId().toString())) {
					myRoute = mySimpleRoutes[i];
				}
			}
		}
		if (myRoute != null) {
			upImage = myRoute.getDirectionUp();
			downImage = myRoute.getDirectionDown();
		}
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(downImage));
		markerOptions.rotation(mdv.getCourse() - 180);
		markerOptions.anchor(0.5F, 0.5F);
		markerOptions.position(new LatLng(mdv.getLat(), mdv.getLon()));
		// At creation, the down marker shows only above 180 and the up marker only below 180.
		markerOptions.visible(mdv.getCourse() > 180);
		markerOptions.flat(true);
		markerOptions.title(mdv.getAssetName());
		if (mdv.getNextStopName() != null && !mdv.getNextStopName().equals("")) {
			markerOptions.snippet("Next Stop:"
				+ mdv.getNextStopName() + " - "
				+ mdv.getNextStopTime());
		}
		mdv.setDownMarker(getMap().addMarker(markerOptions));

		markerOptions = new MarkerOptions();
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(upImage));
		markerOptions.rotation(mdv.getCourse());
		markerOptions.anchor(0.5F, 0.5F);
		markerOptions.position(new LatLng(mdv.getLat(), mdv.getLon()));
		markerOptions.visible(mdv.getCourse() < 180);
		markerOptions.flat(true);
		markerOptions.title(mdv.getAssetName());
		if (mdv.getNextStopName() != null && !mdv.getNextStopName().equals("")) {
			markerOptions.snippet("Next Stop:"
					+ mdv.getNextStopName() + " - "
					+ mdv.getNextStopTime());
		}
		mdv.setUpMarker(getMap().addMarker(markerOptions));
	}
	
	/******
	 * Marks every known stop served by the route as active, shows the
	 * stops not yet listed and keeps the listed stops sorted.
	 * 
	 * @param routeOffset
	 */
	public void addStopsForRoute(final int routeOffset) {
		// Locks stops, as buildRouteAndStopOverlays does, while scanning it.
		synchronized (stops) {
			Integer routeId = mySimpleRoutes[routeOffset].getRouteId();
			boolean addedStop = false;

			for (Iterator<GeoLocatedStop> stops_i = stops.values().iterator();
								stops_i.hasNext();) {
				GeoLocatedStop geoLocatedStop = stops_i.next();
				if (geoLocatedStop.getRoutes().contains(routeId)) {
					geoLocatedStop.getActiveRoutes().add(routeId);
					// Do not readd a stop if it is already there.
					if (!this.myGeoLocatedStops.contains(geoLocatedStop)) {
						this.myGeoLocatedStops.add(geoLocatedStop);
						geoLocatedStop.getMarker().setVisible(true);
						addedStop = true;
					}
				}
			}
			if (addedStop) {
				// Sorting only when something was added keeps stop offsets stable otherwise.
				// GeoLocatedStop must be Comparable for this sort.
				Collections.sort(this.myGeoLocatedStops);
			}
		}
	}

	/**
	 * Drops routeId from each visible stop's active routes. A stop is hidden and removed from the
	 * list only when no active route is left, so shared stops stay visible.
	 */
	private void removeStopsForRoute(final int routeOffset) {
		Integer routeId = mySimpleRoutes[routeOffset].getRouteId();
		for (Iterator<GeoLocatedStop> stops_i = myGeoLocatedStops.iterator(); stops_i.hasNext();) {
			GeoLocatedStop geoLocatedStop = stops_i.next();
			if (geoLocatedStop.getActiveRoutes().contains(routeId)) {
				// routeId is an Integer, so this removes the matching element rather than the
				// element at that index.
				geoLocatedStop.getActiveRoutes().remove(routeId);
				if (geoLocatedStop.getActiveRoutes().size() == 0) {
					geoLocatedStop.getMarker().setVisible(false);
					// Iterator.remove allows removal during the loop without a
					// ConcurrentModificationException.
					stops_i.remove();
				}
			}
		}
	}

	/**
	 * Read from resources in the client-selection setup and passed to ClientLocationActivity.
	 */
	private Long companyId;

	/**
	 * The dialog's result comes back under REQUEST_CODE_RECOVER_PLAY_SERVICES.
	 */
	void showErrorDialog(final int code) {
		GooglePlayServicesUtil.getErrorDialog(code, this,
				REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
	}

	/**
	 * Returns false when Play Services is unavailable. A recoverable error shows the error dialog;
	 * any other error ends the activity with a toast.
	 */
	private boolean checkPlayServices() {
		boolean supported = true;
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				showErrorDialog(status);
			} else {
				Toast.makeText(this, "This device is not supported.",
						Toast.LENGTH_LONG).show();
				finish();
			}
			supported = false;
		}
		return supported;
	}

	@Override
	public void onResume() {
		// All resume work is skipped when Play Services is unavailable.
		if (checkPlayServices()) {
			try {
				// Rechecks the required version, as onCreate does.
				String appName = this.getApplication().getPackageName();
				PackageInfo pInfo = this.getApplication().getPackageManager().getPackageInfo(appName, 0);
				installedVersionCode = pInfo.versionCode;
				bundleIdentifier = appName;
				getLoaderManager().initLoader(REQUIRED_VERSION_LOADER, null, this);
			} catch (PackageManager.NameNotFoundException e) {
				// Do nothing...
			}
			// Long.MIN_VALUE marks that no vehicle has a time, in which case nothing is removed.
			// Example: a newest time 301000 ms ago exceeds 300000 and clears all vehicles.
			long mostCurrentVehicleTime = Long.MIN_VALUE;
			if (myVehicles != null) {
				for (MapDisplayVehicle mdv : myVehicles) {
					if (mdv.getLocTime() != null) {
						if (mdv.getLocTime() > mostCurrentVehicleTime) {
							mostCurrentVehicleTime = mdv.getLocTime();
						}
					}
				}
				if (mostCurrentVehicleTime > Long.MIN_VALUE) {
					if ((System.currentTimeMillis()
										- mostCurrentVehicleTime) > 300000) {
						this.removeVehicles();
					}
				}

			}
			// Restarts the polling stopped by onPause.
			if (myTimer == null) {
				myTimer = new Timer();
				checkTimer();
			}
		}
		super.onResume();
	}


	@Override
	public void onStop() {
		// Stops polling; onResume starts it again.
		if (myTimer != null) {
			myTimer.cancel();
		}
		if (myTimer != null) {
			myTimer.purge();
		}
		myTimer = null;
		super.onStop();
	}


	@Override
	public void onPause() {
		// mPrefs is null when onCreate stopped at the Play Services check. The camera and map type
		// are saved only when a client id is saved and a map exists.
		if (this.mPrefs != null) {
			if (this.mPrefs.getLong(getString(R.string.prefs_client_location), 0) != 0) {
				if (this.getMap() != null) {
					SharedPreferences.Editor edit = this.mPrefs.edit();
					edit.putInt(getString(R.string.prefs_google_map_type), getMap().getMapType());
					edit.putString(getString(R.string.prefs_google_center_lat),
						Double.toString(getMap().getCameraPosition().target.latitude));
					edit.putString(getString(R.string.prefs_google_center_lon),
						Double.toString(getMap().getCameraPosition().target.longitude));
					edit.putFloat(getString(R.string.prefs_google_zoom_level), getMap().getCameraPosition().zoom);
					edit.putFloat(getString(R.string.prefs_google_tilt), getMap().getCameraPosition().tilt);
					edit.apply();
				}
			}
		}
		// Stopping the timer here means no polls run while paused; onResume makes a new one.
		if (myTimer != null) {
			myTimer.cancel();
		}
		if (myTimer != null) {
			myTimer.purge();
		}
		myTimer = null;
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(final @NonNull Bundle outState) {
		// Route flags, route names and stop names are saved, but not the routes, which are
		// reloaded after recreation.
		super.onSaveInstanceState(outState);
		outState.putBoolean("saved", true);
		outState.putIntArray("selectedRoutes", selectedRoutes);
		outState.putBooleanArray("routeSelections", routeSelections);
		outState.putStringArray("routeNames", routeNames);
		outState.putStringArray("stopNames", stopNames);
	}

	/**
	 * Searches the visible stops first, counting offset as the stop's index in myGeoLocatedStops,
	 * then searches vehicles by either of their markers. Returns true only when a stop or vehicle
	 * matched, which consumes the click; otherwise the map's default marker handling runs.
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {
		GeoLocatedStop myGls = null;
		MapDisplayVehicle myMdv = null;
		int offset = 0;
		for(Iterator<GeoLocatedStop> it = this.myGeoLocatedStops.iterator();
				it.hasNext() && myGls == null;) {
			GeoLocatedStop gls = it.next();
			if (gls.getMarker().equals(marker)) {
				myGls = gls;
			} else {
				offset++;
			}
		}
		if (myGls != null) {
			this.onStopClicked(offset, myGls);
		} else {
			offset = 0;
            for (Iterator<MapDisplayVehicle> it = this.myVehicles.iterator();
                 it.hasNext() && myMdv == null; ) {
                MapDisplayVehicle mdv = it.next();
                if (mdv.getUpMarker().equals(marker) || mdv.getDownMarker().equals(marker)) {
                    myMdv = mdv;
                } else {
                    offset++;
                }
            }
            if (myMdv != null) {
                this.onVehicleClicked(myMdv);
            }
        }
		return (myGls != null || myMdv != null);
	}



	@Override
	public void onVehicleInfoCanceled() {
		// Do nothing
	}

	/**
	 * The dialog cannot be dismissed. Both buttons finish the activity, and Update first opens the
	 * store page for this package.
	 */
	public void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(this.requiredVersion.getRequiredMessage());
        builder.setPositiveButton("Update",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id="
                                        + bundleIdentifier));
                        OnTimeActivity.this.startActivity(intent);
                        OnTimeActivity.this.finish();
                    }
                });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OnTimeActivity.this.finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

	// Begin Local Messaging Code *************
	private Handler handler = new Handler() {

		// Handles messages posted from onLoadFinished: 1 opens the authentication failure dialog,
		// 2 opens the server connection failure dialog with the message data as arguments, 3 opens
		// the stop-times dialog, and 4 rebuilds the screen. Messages 1 and 2 are skipped if a
		// dialog with the same tag already exists; the stop-times dialog has no such check. The
		// Handler is created with the activity on the main thread, so these steps run there.
		@Override
		public void handleMessage(final Message msgLocal) {
			if (msgLocal.what == 1) {
				AuthenticationFailureFragment authenticationFailureFragment = (AuthenticationFailureFragment)
								getFragmentManager().findFragmentByTag("authenticationFailureFragment");
				if (authenticationFailureFragment == null) {
					FragmentTransaction fragmentTransaction =
									OnTimeActivity.this.getFragmentManager().beginTransaction();
					AuthenticationFailureFragment newFragment = new AuthenticationFailureFragment();
					newFragment.show(fragmentTransaction, "authenticationFailureFragment");
				}
			} else if (msgLocal.what == 2) {
				ServerConnectionFailureDialogFragment serverConnectionFailureFragment = (ServerConnectionFailureDialogFragment)
								getFragmentManager().findFragmentByTag("serverConnectionFailureFragment");
				if (serverConnectionFailureFragment == null) {
					FragmentTransaction fragmentTransaction =
									OnTimeActivity.this.getFragmentManager().beginTransaction();
					ServerConnectionFailureDialogFragment newFragment = new ServerConnectionFailureDialogFragment();
					newFragment.setArguments(msgLocal.getData());
					newFragment.show(fragmentTransaction, "serverConnectionFailureFragment");
				}
			} else if (msgLocal.what == 3) {
                FragmentTransaction ft = OnTimeActivity.this.getFragmentManager().beginTransaction();
                StopTimesDialogFragment stopTimesDialogFragment = new StopTimesDialogFragment();
                stopTimesDialogFragment.setArguments(msgLocal.getData());
                stopTimesDialogFragment.show(ft, "stopTimesDialogFragment");
            } else if (msgLocal.what == 4) {
                OnTimeActivity.this.rebuildScreenLayout();
            }
        }
    };
}
// End Local Messaging Code *************
