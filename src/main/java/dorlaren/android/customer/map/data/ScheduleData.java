/*
 * Fetches transit data over HTTPS GET from a configurable server and turns the JSON replies into
 * route, vehicle, schedule, client and version objects. Each public method builds a query URI with
 * Uri.Builder and passes it to internalExecute, which appends an access key, runs the request and
 * returns the body as a string. The key is obtained lazily by getDateKey from the server time
 * endpoint, encrypted per user, and cached in static fields shared by all calls. On an HTTP 403
 * with an old enough key, the key is refetched and the request retried exactly once.
 */
package dorlaren.android.customer.map.data;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.android.customer.map.remote.AESEncryptor;
import dorlaren.android.customer.map.remote.FatalException;
import dorlaren.android.customer.map.remote.HTTPForbiddenAccessException;
import dorlaren.android.customer.map.remote.ServerConnectionException;
import dorlaren.android.customer.map.shared.ClientLocation;
import dorlaren.android.customer.map.shared.ForecastingUpdateResponse;
import dorlaren.android.customer.map.shared.FormattedStopSchedule;
import dorlaren.android.customer.map.shared.RequiredVersion;
import dorlaren.android.customer.map.shared.SimpleRoute;
import dorlaren.android.customer.map.shared.VehicleOnRoute;

public class ScheduleData {

    /**
     * Milliseconds; the connect timeout is 40 s and the read timeout 60 s, applied to both the
     * first request and the retried one in internalExecute.
     */
    protected static final int SERVER_CONNECT_TIMEOUT = 40000;
    protected static final int SERVER_READ_TIMEOUT = 60000;

    // The server's address: the system property tds.server, else the company's server
    public static final String SERVER = System.getProperty("tds.server", "https://tds1.transit-data.example");
    /**
     * Every endpoint except the required-version one hangs off this path, so changing the
     * tds.server property moves all of them together.
     */
    public static final String SERVER_BASE_URL = SERVER + "/forecasting";
    public static final String FORECASTING_UPDATE_REQUEST_URI = SERVER_BASE_URL +
                                                          "/forecastingUpdateRequest.do";
    public static final String SERVER_TIME_URI = SERVER_BASE_URL + "/gettime.do";
    public static final String REQUIRED_VERSION_URL = SERVER + "/app-track-webapp/appdata/requiredVersion.mws?";
    public static final String SINGLE_STOP_SCHEDULE_URI = SERVER_BASE_URL +
                                                    "/forecastingStopScheduleUpdateRequest/json";
    public static final String VEHICLE_POSITION_URI = SERVER_BASE_URL + "/forecastingVehicleUpdateRequest/json";
    public static final String ACTIVE_ROUTES_LINKS_URI = SERVER_BASE_URL +
                                                   "/clientactiverouteswithlinks/json";
    public static final String VALIDATE_CLIENT_URI = SERVER_BASE_URL + "/validateclient.ws";

    public static final String CLIENT_LOCATIONS_URI = SERVER_BASE_URL +
                                                "/companyclientlocations.ws";

    /**
     * Cached key state shared by all callers: the raw server time string, the moment it was
     * requested, and its encrypted form that is sent as the key parameter; fields are static and
     * unsynchronized, so concurrent callers see and overwrite the same values.
     */
    private static String dateKey = null;
    private static Date dateKeyDate = null;
    private static String mobileKey = null;

    /**
     * Returns the cached server time string, fetching it and deriving mobileKey only when dateKey
     * is null; internalExecute forces a refresh by nulling dateKey first.
     */
    private static String getDateKey(String tdsUser) throws FatalException, ServerConnectionException {
        if (dateKey == null) {
            // The timestamp is taken before the fetch, so key age is measured from the request
            // start, and it is set even if the fetch below then fails.
            dateKeyDate = new Date();
            try {
                // Passing a null user makes internalExecute skip key handling, so this call cannot
                // recurse back into getDateKey; a 403 here surfaces as ServerConnectionException
                // rather than being retried.
                dateKey = internalExecute(SERVER_TIME_URI, null);
                // The encrypted key depends on both the user and the server time, so a key built
                // for one user is reused for another only through this shared cache.
                mobileKey = AESEncryptor.getEncryptedKey(tdsUser, dateKey);
            } catch (IOException e) {
                e.printStackTrace();
                throw new FatalException(e);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                throw new FatalException(e);
            } catch (HTTPForbiddenAccessException e) {
                e.printStackTrace();
                throw new FatalException(e);
            }
        }
        return dateKey;
    }

    /**
     * Reads the whole response body line by line; readLine drops line terminators, so a multi-line
     * body comes back joined with no newlines, which JSON parsing tolerates.
     */
    private static String getConnectionResponseBodyAsString(HttpURLConnection conn) throws IllegalStateException,
                                                                                           IOException {
        InputStream is = null;
        BufferedReader br = null;
        InputStreamReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = conn.getInputStream();
            // InputStreamReader without a charset decodes with the platform default charset.
            reader = new InputStreamReader(is);
            br = new BufferedReader(reader, 4096);
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and input stream; if the
            // reader was never built, the stream is left to the connection.
            if (br != null) {
                br.close();
            }
        }
        return sb.toString();
    }

    /**
     * Core GET helper. With a null user the URI is sent as is; otherwise a key is ensured and
     * appended, and a 403 may trigger one key refresh and retry. Returns the body string on HTTP
     * 200, never null on a normal return, and maps every other outcome to an exception.
     */
    private static String internalExecute(String uri, String tdsUser) throws HTTPForbiddenAccessException,
                                                                             FatalException,
                                                                             ServerConnectionException {
        String jsonData = null;
        try {
            String urlString = uri;
            if (tdsUser != null) {
                // The first keyed request of the process lands here and blocks on an extra round
                // trip to the time endpoint.
                if (mobileKey == null) {
                    getDateKey(tdsUser);
                }

                // The key is joined with "&", which relies on the URI already carrying a query
                // string; every public caller appends at least one parameter before calling.
                urlString = urlString + "&key=" + mobileKey;
            }
            URL url = new URL(urlString);
            // Each call opens a fresh connection; setDoInput(true) and GET are set explicitly so
            // getInputStream can be read after connect.
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(SERVER_READ_TIMEOUT /* milliseconds */);
            conn.setConnectTimeout(SERVER_CONNECT_TIMEOUT /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Start the query
            conn.connect();

            // getResponseCode performs the exchange if needed and throws IOException on network
            // failure, which the outer catch maps to ServerConnectionException.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                jsonData = getConnectionResponseBodyAsString(conn);
            } else {
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // Worked case: the key was requested at time T and this 403 arrives at T plus
                    // 40 minutes, which is 2,400,000 ms and exceeds the 2,000,000 ms limit below,
                    // so the key is refreshed; at T plus 10 minutes (600,000 ms) the 403 is thrown
                    // straight back instead.
                    Date now = new Date();
                    // Unkeyed requests, such as the time fetch itself, have no key to refresh, so
                    // a 403 is just a bad status.
                    if (tdsUser == null) {
                        throw new ServerConnectionException(
                                new RuntimeException("Bad Status code returned from server, code = " +
                                                     responseCode));
                    } else {
                        // A key younger than this is not considered expired
                        if ((now.getTime() - dateKeyDate.getTime()) <=
                            (1000 * 2000)) {
                            throw new HTTPForbiddenAccessException();
                        }

                        // The key has expired , reset it and check again
                        dateKey = null;
                        // Nulling dateKey first is required, because getDateKey returns the cached
                        // value untouched otherwise and mobileKey would stay stale.
                        getDateKey(tdsUser);

                        // Build the request again with the updated key then retry the request
                        urlString = uri + "&key=" + mobileKey;

                        // The retry rebuilds from the original uri rather than urlString so the
                        // old key is replaced, not followed by a second key parameter.
                        URL newUrl = new URL(urlString);
                        HttpURLConnection newConn = (HttpURLConnection)newUrl.openConnection();
                        newConn.setReadTimeout(SERVER_READ_TIMEOUT /* milliseconds */);
                        newConn.setConnectTimeout(SERVER_CONNECT_TIMEOUT /* milliseconds */);
                        newConn.setRequestMethod("GET");
                        newConn.setDoInput(true);
                        // Start the query
                        newConn.connect();

                        // Only one retry happens: a second 403 is reported as forbidden even
                        // though the key is now fresh.
                        responseCode = newConn.getResponseCode();

                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            jsonData = getConnectionResponseBodyAsString(newConn);
                        } else {
                            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                                throw new HTTPForbiddenAccessException();
                            } else {
                                throw new ServerConnectionException(
                                        new RuntimeException("Bad Status code returned from server, code = " +
                                                             responseCode));
                            }
                        }
                    }
                } else {
                    // Non-403 failures carry the status code in the message, unlike the 403
                    // branches, which wrap it in a RuntimeException.
                    throw new ServerConnectionException("Bad Status code returned from server, code = " +
                                                        responseCode);
                }
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so its catch must come first; a
            // bad URL is treated as fatal while other I/O errors count as connection problems.
            e.printStackTrace();
            throw new FatalException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ServerConnectionException(e);
        }
        return jsonData;
    }

    /**
     * Fetches active routes with links for a company location, optionally narrowed to one client,
     * and maps the JSON array onto SimpleRoute objects; returns null when the body is empty.
     */
    public static SimpleRoute[] getSimpleRoutes(String tdsUser, Long companyLocationId,
                                                Long clientId) throws FatalException,
                                                                  ServerConnectionException,
                                                                  HTTPForbiddenAccessException,
                                                                  JSONException {
        // Retrieve the data from the server
        Uri.Builder uriBuilder = Uri.parse(ACTIVE_ROUTES_LINKS_URI).buildUpon();
        uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
        // A clientId of -1 means no client filter, so the clientID parameter is left out entirely;
        // clientId must not be null because it is unboxed here.
        if (clientId.longValue() != -1L) {
            uriBuilder.appendQueryParameter("clientID", clientId.toString());
        }
        uriBuilder.appendQueryParameter("routePathType", "stopToStop");

        String stringJSON = internalExecute(uriBuilder.toString(), tdsUser);
        SimpleRoute[] simpleRoutes = null;
        if (stringJSON != null && !stringJSON.equals("")) {
            // A new ObjectMapper per call keeps no shared parser state between methods; the body
            // must be a JSON array to bind to SimpleRoute[].
            ObjectMapper mapper = new ObjectMapper();
            try {
                simpleRoutes =
                        mapper.readValue(stringJSON.toString(), SimpleRoute[].class);
            } catch (JsonMappingException jme) {
                // JsonMappingException and JsonParseException both extend IOException in this
                // Jackson version, so they are caught before it; all three end up as
                // ServerConnectionException.
                throw new ServerConnectionException(jme);
            } catch (JsonParseException jpe) {
                throw new ServerConnectionException(jpe);
            } catch (IOException ioe) {
                throw new ServerConnectionException(ioe); // connection error
            }
        }

        return simpleRoutes;
    }

    /**
     * Checks a client name against a company location and returns the matching ClientLocation, or
     * null when the server sends an empty body.
     */
    public static ClientLocation validateClient(String clientName, Long companyLocationId,
                                                String tdsUser) throws FatalException,
                                                                   ServerConnectionException,
                                                                   HTTPForbiddenAccessException,
                                                                   JSONException {
        ClientLocation clientLocation = null;
        Uri.Builder uriBuilder = Uri.parse(VALIDATE_CLIENT_URI).buildUpon();
        uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
        // The client name is sent under the clientID parameter name.
        uriBuilder.appendQueryParameter("clientID", clientName);
        final String clientLocationJson = internalExecute(uriBuilder.toString(), tdsUser);
        if (clientLocationJson != null && !clientLocationJson.equals("")) {
            JSONObject clientJs = null;
            try {
                // Only an unparsable body is wrapped as ServerConnectionException; a missing or
                // mistyped field in the getters below throws JSONException straight to the caller.
                clientJs = new JSONObject(clientLocationJson);
            } catch (JSONException je) {
                throw new ServerConnectionException(je);
            }
            clientLocation = new ClientLocation();
            clientLocation.setClientID(clientJs.getLong("clientID"));
            clientLocation.setClientName(clientJs.getString("clientName"));
            clientLocation.setCompanyLocationId(clientJs.getLong("companyLocationId"));
            // Visibility is true only for the exact string "Y"; "y", "N" or anything else gives
            // false.
            clientLocation.setVisible(clientJs.getString("visible").equals("Y"));
        }
        return clientLocation;
    }

    /**
     * Fetches vehicle positions for the selected routes at a company location and binds them to
     * VehicleOnRoute objects.
     */
    public static VehicleOnRoute[] getVehicleRoutes(int[] selectedRoutes, String tdsUser,
                                                    Long companyLocationId) throws HTTPForbiddenAccessException,
                                                                                   FatalException,
                                                                                   ServerConnectionException,
                                                                                   JSONException {
        // Starts as an empty array so an empty body yields zero vehicles rather than null, unlike
        // the other array-returning methods.
        VehicleOnRoute[] vehicles = new VehicleOnRoute[0];
        Uri.Builder uriBuilder = Uri.parse(VEHICLE_POSITION_URI).buildUpon();
        uriBuilder.appendQueryParameter("companyLocationId", companyLocationId.toString());
        // The routeId parameter repeats once per route, for example routes 3 and 7 give
        // routeId=3&routeId=7; an empty array sends no routeId at all.
        for (int i = 0; i < selectedRoutes.length; i++) {
            uriBuilder.appendQueryParameter("routeId", Integer.toString(selectedRoutes[i]));
        }

        final String stringJSON = internalExecute(uriBuilder.toString(), tdsUser);
        if (stringJSON != null && !stringJSON.equals("")) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                vehicles = mapper.readValue(stringJSON.toString(), VehicleOnRoute[].class);
            } catch (JsonMappingException jme) {
                throw new ServerConnectionException(jme);
            } catch (JsonParseException jpe) {
                throw new ServerConnectionException(jpe);
            } catch (IOException ioe) {
                throw new ServerConnectionException(ioe); // connection error
            }
        }

        return vehicles;
    }

    /**
     * Lists all client locations for a company, building each ClientLocation by hand from the JSON
     * array.
     */
    public static ClientLocation[] getClientLocations(Long companyId,
                                                      String tdsUser) throws HTTPForbiddenAccessException,
                                                                             FatalException,
                                                                             ServerConnectionException, JSONException {
        ClientLocation[] clientLocations = null;
        Uri.Builder uriBuilder = Uri.parse(CLIENT_LOCATIONS_URI).buildUpon();
        uriBuilder.appendQueryParameter("companyID", companyId.toString());
        final String clientLocationJson = internalExecute(uriBuilder.toString(), tdsUser);
        JSONArray clientJSArray = null;
        // Unlike the other methods this does not skip an empty body; an empty string fails to
        // parse as a JSONArray and ends up as ServerConnectionException.
        if (clientLocationJson != null) {
            try {
                clientJSArray = new JSONArray(clientLocationJson);
                // The result array is sized from the JSON array, so an empty JSON array gives a
                // zero-length result rather than null.
                clientLocations = new ClientLocation[clientJSArray.length()];
                for (int i = 0; i < clientJSArray.length(); i++) {
                    JSONObject clientJs = clientJSArray.getJSONObject(i);
                    clientLocations[i] = new ClientLocation();
                    clientLocations[i].setClientID(clientJs.getLong("clientID"));
                    clientLocations[i].setClientName(clientJs.getString("clientName"));
                    clientLocations[i].setCompanyLocationId(clientJs.getLong("companyLocationId"));
                    final String visible = clientJs.getString("visible");
                    clientLocations[i].setVisible(visible.equals("Y"));
                }
            } catch (JSONException e) {
                throw new ServerConnectionException(e);
            }
        }
        return clientLocations;
    }

    /**
     * Requests forecasting updates for a list of routes with display options and binds the reply
     * to ForecastingUpdateResponse objects, or returns null on an empty body.
     */
    public static ForecastingUpdateResponse[] getForecastingUpdateResponse(List<Integer> routeId,
                                                                           Boolean noPredictionsInDisplaySchedule,
                                                                           Boolean displayScheduleAsMinutes,
                                                                           Integer displayScheduleLength,
                                                                           String tdsUser,
                                                                           Long companyLocationId) throws HTTPForbiddenAccessException,
                                                                                                          FatalException,
                                                                                                          ServerConnectionException,
                                                                                                          JSONException {

        ForecastingUpdateResponse[] forecastingUpdateResponse = null;
        Uri.Builder uriBuilder = Uri.parse(FORECASTING_UPDATE_REQUEST_URI).buildUpon();
        // toString is called on each boxed option, so none of these arguments may be null.
        uriBuilder.appendQueryParameter("noPredictionsInDisplaySchedule",
                                        noPredictionsInDisplaySchedule.toString());
        uriBuilder.appendQueryParameter("displayScheduleAsMinutes",
                                        displayScheduleAsMinutes.toString());
        uriBuilder.appendQueryParameter("displayScheduleLength",
                                        displayScheduleLength.toString());
        uriBuilder.appendQueryParameter("companyLocationId", companyLocationId.toString());
        // One routeId parameter is added per list entry, in list order; duplicates are sent as
        // given.
        for (Integer integer : routeId) {
            uriBuilder.appendQueryParameter("routeId", integer.toString());
        }
        final String stringJSON = internalExecute(uriBuilder.toString(), tdsUser);
        if (stringJSON != null && !stringJSON.equals("")) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                forecastingUpdateResponse =
                        mapper.readValue(stringJSON.toString(), ForecastingUpdateResponse[].class);
            } catch (JsonMappingException jme) {
                throw new ServerConnectionException(jme);
            } catch (JsonParseException jpe) {
                throw new ServerConnectionException(jpe);
            } catch (IOException ioe) {
                throw new ServerConnectionException(ioe); // connection error
            }
        }

        return forecastingUpdateResponse;
    }

    /**
     * Fetches the formatted schedule for one stop on one route and binds it to
     * FormattedStopSchedule objects, or returns null on an empty body.
     */
    public static FormattedStopSchedule[] getFormattedStopInfoForSingleStop(Integer routeId,
                                                                            Long stopId,
                                                                            String tdsUser,
                                                                            Long companyLocationId) throws HTTPForbiddenAccessException,
                                                                                                           FatalException,
                                                                                                           ServerConnectionException,
                                                                                                           JSONException {
        FormattedStopSchedule[] stopScheduleInfo = null;
        Uri.Builder uriBuilder = Uri.parse(SINGLE_STOP_SCHEDULE_URI).buildUpon();
        // The company location is sent under both "companyLocationID" and "companyLocationId" with
        // the same value.
        uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
        uriBuilder.appendQueryParameter("companyLocationId", companyLocationId.toString());
        uriBuilder.appendQueryParameter("routeId", routeId.toString());
        uriBuilder.appendQueryParameter("stopId", stopId.toString());
        final String stringJSON = internalExecute(uriBuilder.toString(), tdsUser);

        if (stringJSON != null && !stringJSON.equals("")) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                stopScheduleInfo =
                        mapper.readValue(stringJSON.toString(), FormattedStopSchedule[].class);
            } catch (JsonMappingException jme) {
                throw new ServerConnectionException(jme);
            } catch (JsonParseException jpe) {
                throw new ServerConnectionException(jpe);
            } catch (IOException ioe) {
                throw new ServerConnectionException(ioe); // connection error
            }
        }

        return stopScheduleInfo;
    }

    /**
     * Asks the server which app version a bundle needs and returns it as RequiredVersion, or null
     * on an empty body.
     */
    public static RequiredVersion
    getRequiredVersion(String bundleIdentifier,
                       String tdsUser) throws FatalException, ServerConnectionException,
                                               HTTPForbiddenAccessException, JSONException {
        RequiredVersion requiredVersion = null;
        // This endpoint lives outside the forecasting path; the base string already ends in "?"
        // and the builder adds bundleIdentifier to the query.
        Uri.Builder uriBuilder = Uri.parse(REQUIRED_VERSION_URL).buildUpon();
        uriBuilder.appendQueryParameter("bundleIdentifier", bundleIdentifier);
        final String requiredVersionJson = internalExecute(uriBuilder.toString(), tdsUser);
        if (requiredVersionJson != null && !requiredVersionJson.equals("")) {
            JSONObject requiredVersionJs = null;
            try {
                requiredVersionJs = new JSONObject(requiredVersionJson);
            } catch (JSONException je) {
                throw new ServerConnectionException(je);
            }
            requiredVersion = new RequiredVersion();
            // All five fields must be present as strings; a missing one throws JSONException to
            // the caller, since only the parse step above is wrapped.
            requiredVersion.setBundleIdentifier(requiredVersionJs.getString("bundleIdentifier"));
            requiredVersion.setRequiredVersion(requiredVersionJs.getString("requiredVersion"));
            requiredVersion.setPlatform(requiredVersionJs.getString("platform"));
            requiredVersion.setRequiredMessage(requiredVersionJs.getString("requiredMessage"));
            requiredVersion.setCurrentVersion(requiredVersionJs.getString("currentVersion"));
        }
        return requiredVersion;
    }
}
