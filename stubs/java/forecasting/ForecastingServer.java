/*
 * Stand-in for the transit company's forecasting server, which can't be had here. It serves, on
 * a loopback port, every URL that ScheduleData calls, and computes each answer from a JSON data
 * file (read again on every request, so editing it changes the answers) and the request.
 * Every request but gettime.do must carry a key that AESEncryptor makes for a user of the file
 * from a date key that this server gave out within the file's key lifetime; else it answers 403.
 */
package forecasting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import dorlaren.android.customer.map.remote.AESEncryptor;

/**
 * With no executor set on the HttpServer, its default executor handles requests on the thread that
 * start() creates, so each request goes through handle in turn.
 */
public class ForecastingServer {

    /**
     * A 24-hour clock time, such as 07:05; used for formattedSchedule and formattedNextStopTime.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * The fields that validateclient.ws and companyclientlocations.ws send back for a client
     * location; companyID, which the second one matches on, is not sent.
     */
    private static final String[] CLIENT_LOCATION_FIELDS = { "clientID", "clientName", "companyLocationId", "visible" };

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Read again by handle on every request; it is not cached.
     */
    private final Path dataFile;
    private final HttpServer server;
    /** Each date key given out, with the time it was given out. */
    private final Map<String, Long> dateKeys = new ConcurrentHashMap<String, Long>();
    /**
     * The last date key given out, so that two requests in the same millisecond, or after the
     * clock goes back, still get different keys.
     */
    private final AtomicLong lastDateKey = new AtomicLong();

    public ForecastingServer(Path dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        // Binds only the loopback address. A backlog of 0 lets the system pick its default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give ScheduleData as the system property tds.server. */
    public String getAddress() {
        // Gives the port that was actually bound, so this also works when the server was made with
        // port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String body;
        try {
            // The file is parsed before the path is looked at, so a missing or malformed file
            // gives 500 on every request, gettime.do included.
            JsonNode data = mapper.readTree(dataFile.toFile());
            if (path.endsWith("/gettime.do")) {
                body = newDateKey();
            } else if (!isValidKey(data, first(query, "key"))) {
                status = 403;
                body = "";
            } else {
                body = answer(data, path, query);
                // Null comes only from an unknown path. An empty answer, such as an unknown client
                // from validateclient.ws, is still sent with 200.
                if (body == null) {
                    status = 404;
                    body = "";
                }
            }
        } catch (Exception e) {
            // The exception's text becomes the body. For example, a forecastingUpdateRequest.do
            // without displayScheduleLength fails in Integer.parseInt(null) and gives 500.
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length -1 tells HttpServer that there is no body; a length of 0 would make it send a
        // chunked body instead.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A date key not given out before: the time in milliseconds, made unique. */
    private String newDateKey() {
        long now = System.currentTimeMillis();
        // For example, two calls in the same millisecond 1000 give 1000 and then 1001.
        long key = lastDateKey.updateAndGet(last -> Math.max(last + 1, now));
        // Keeps the real time the key was given out, not the key, so the lifetime counts from that
        // time. Entries are never removed.
        dateKeys.put(Long.toString(key), now);
        return Long.toString(key);
    }

    /**
     * Accepts the key only if it equals AESEncryptor's key for some user of the file and some date
     * key that is still within its lifetime. The work grows with the number of date keys times the
     * number of users.
     */
    private boolean isValidKey(JsonNode data, String key) throws Exception {
        if (key == null) {
            return false;
        }
        // For example, keyLifetimeSeconds 300 gives 300000 ms. A missing field gives 0, so a date
        // key then counts only within the millisecond it was given out.
        long lifetime = data.path("keyLifetimeSeconds").asLong() * 1000;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> dateKey : dateKeys.entrySet()) {
            if (now - dateKey.getValue() <= lifetime) {
                for (JsonNode user : data.path("users")) {
                    if (AESEncryptor.getEncryptedKey(user.asText(), dateKey.getKey()).equals(key)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private String answer(JsonNode data, String path, Map<String, List<String>> query) throws IOException {
        if (path.endsWith("/clientactiverouteswithlinks/json")) {
            // clientID is optional here; companyLocationID has to be spelled with this case,
            // because the query map is case-sensitive.
            return routes(data, first(query, "companyLocationID"), first(query, "clientID"));
        } else if (path.endsWith("/forecastingVehicleUpdateRequest/json")) {
            return vehicles(data, first(query, "companyLocationId"), values(query, "routeId"));
        } else if (path.endsWith("/forecastingUpdateRequest.do")) {
            ArrayNode responses = mapper.createArrayNode();
            // A missing displayScheduleLength throws, which gives 500. A missing boolean flag
            // parses as false.
            int length = Integer.parseInt(first(query, "displayScheduleLength"));
            boolean asMinutes = Boolean.parseBoolean(first(query, "displayScheduleAsMinutes"));
            boolean noPredictions = Boolean.parseBoolean(first(query, "noPredictionsInDisplaySchedule"));
            // Unknown route ids are skipped. Answers follow the order of the request, so a
            // repeated id gives a repeated answer.
            for (String routeId : values(query, "routeId")) {
                JsonNode route = find(data.path("routes"), "routeId", routeId);
                if (route != null) {
                    ObjectNode response = responses.addObject();
                    response.put("routeId", route.path("routeId").asInt());
                    ArrayNode schedules = response.putArray("stopSchedules");
                    for (JsonNode stop : route.path("stops")) {
                        addSchedule(schedules, stop, length, asMinutes, noPredictions);
                    }
                }
            }
            return responses.toString();
        } else if (path.endsWith("/forecastingStopScheduleUpdateRequest/json")) {
            ArrayNode schedules = mapper.createArrayNode();
            JsonNode route = find(data.path("routes"), "routeId", first(query, "routeId"));
            // A missing route or stop gives an empty array, not 404. This schedule always asks for
            // 3 departures, as clock times, with the next-departure fields.
            JsonNode stop = route == null ? null : find(route.path("stops"), "externalSystemId", first(query, "stopId"));
            if (stop != null) {
                addSchedule(schedules, stop, 3, false, false);
            }
            return schedules.toString();
        } else if (path.endsWith("/validateclient.ws")) {
            for (JsonNode location : data.path("clientLocations")) {
                // The clientID parameter is matched against clientName, ignoring case. When the
                // parameter is missing, nothing matches and the body is empty.
                if (location.path("clientName").asText().equalsIgnoreCase(first(query, "clientID"))) {
                    return copy(mapper.createObjectNode(), location, CLIENT_LOCATION_FIELDS).toString();
                }
            }
            return "";
        } else if (path.endsWith("/companyclientlocations.ws")) {
            ArrayNode locations = mapper.createArrayNode();
            for (JsonNode location : data.path("clientLocations")) {
                // Compared as text, so a numeric companyID in the file matches its digits in the
                // query.
                if (location.path("companyID").asText().equals(first(query, "companyID"))) {
                    copy(locations.addObject(), location, CLIENT_LOCATION_FIELDS);
                }
            }
            return locations.toString();
        } else if (path.endsWith("/requiredVersion.mws")) {
            JsonNode version = find(data.path("requiredVersions"), "bundleIdentifier", first(query, "bundleIdentifier"));
            // When no bundle matches, the answer is an empty body with 200.
            return version == null ? "" : version.toString();
        }
        return null;
    }

    /** The routes of the company location, and of the client when one is given. */
    private String routes(JsonNode data, String companyLocationId, String clientId) {
        ArrayNode routes = mapper.createArrayNode();
        for (JsonNode route : data.path("routes")) {
            // Both ids are compared as text. A route is kept when its company location matches
            // and, if a client is given, its clientID matches too.
            if (!route.path("companyLocationId").asText().equals(companyLocationId)
                    || (clientId != null && !route.path("clientID").asText().equals(clientId))) {
                continue;
            }
            ObjectNode simpleRoute = routes.addObject();
            simpleRoute.put("routeId", route.path("routeId").asInt());
            simpleRoute.put("name", route.path("name").asText());
            // getTextValue gives null for a routeNumber that is missing or not text, so the answer
            // holds null there.
            simpleRoute.put("routeNumber", route.path("routeNumber").getTextValue());
            simpleRoute.put("links", route.path("links"));
            if (route.has("color")) {
                // The fields of the color object are merged into the top level of the route
                // object; color has to be a JSON object for this cast.
                simpleRoute.putAll((ObjectNode) route.path("color"));
            }
            double minLat = Double.POSITIVE_INFINITY, maxLat = Double.NEGATIVE_INFINITY;
            double minLon = Double.POSITIVE_INFINITY, maxLon = Double.NEGATIVE_INFINITY;
            for (JsonNode link : route.path("links")) {
                // Each link is a flat array of latitude, longitude pairs. For [1.0, 2.0, 3.0,
                // 4.0], latitude spans 1 to 3 and longitude 2 to 4. An odd last element is
                // skipped.
                for (int k = 0; k + 1 < link.size(); k += 2) {
                    minLat = Math.min(minLat, link.get(k).asDouble());
                    maxLat = Math.max(maxLat, link.get(k).asDouble());
                    minLon = Math.min(minLon, link.get(k + 1).asDouble());
                    maxLon = Math.max(maxLon, link.get(k + 1).asDouble());
                }
            }
            simpleRoute.put("minLat", minLat);
            simpleRoute.put("maxLat", maxLat);
            simpleRoute.put("minLon", minLon);
            simpleRoute.put("maxLon", maxLon);
            ArrayNode stops = simpleRoute.putArray("stops");
            for (JsonNode stop : route.path("stops")) {
                copy(stops.addObject(), stop, "externalSystemId", "name", "direction", "lat", "lon");
            }
        }
        return routes.toString();
    }

    /** The vehicles on the given routes of the company location, each with its route's name. */
    private String vehicles(JsonNode data, String companyLocationId, List<String> routeIds) {
        ArrayNode vehicles = mapper.createArrayNode();
        for (JsonNode vehicle : data.path("vehicles")) {
            JsonNode route = find(data.path("routes"), "routeId", vehicle.path("routeId").asText());
            // The route-id check runs first, so only vehicles on requested routes need their route
            // to be in routes; for those, a route missing from the file makes the request throw
            // and give 500.
            if (routeIds.contains(vehicle.path("routeId").asText())
                    && route.path("companyLocationId").asText().equals(companyLocationId)) {
                ObjectNode vehicleOnRoute = vehicles.addObject();
                // Every field of the vehicle is copied, then routeName is set, which replaces any
                // routeName the vehicle already had.
                vehicleOnRoute.putAll((ObjectNode) vehicle);
                vehicleOnRoute.put("routeName", route.path("name").asText());
            }
        }
        return vehicles.toString();
    }

    /**
     * Adds the stop's schedule when it has departures: the next ones after now from its daily
     * timetable (first departure, then one every everyMinutes until midnight), as many as
     * length, as minutes from now or as clock times; the next departure's time too unless
     * noPredictions.
     */
    private void addSchedule(ArrayNode schedules, JsonNode stop, int length, boolean asMinutes, boolean noPredictions) {
        JsonNode timetable = stop.path("timetable");
        if (!timetable.has("first")) {
            return;
        }
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        List<ZonedDateTime> departures = new ArrayList<ZonedDateTime>();
        // Only today and tomorrow are searched. For example, with first 06:00, everyMinutes 30,
        // length 3 and now 23:10, this gives 23:30 today, then 06:00 and 06:30 tomorrow.
        for (int day = 0; day <= 1 && departures.size() < length; day++) {
            LocalDate date = now.toLocalDate().plusDays(day);
            // The minute of the day, for example 06:15 gives 375. It is set again at the start of
            // each day.
            int minute = LocalTime.parse(timetable.path("first").asText()).toSecondOfDay() / 60;
            for (; minute < 24 * 60 && departures.size() < length; minute += timetable.path("everyMinutes").asInt()) {
                // Counted from the start of the local day, so on a day with a clock change the
                // times move with it.
                ZonedDateTime departure = date.atStartOfDay(now.getZone()).plusMinutes(minute);
                if (departure.isAfter(now)) {
                    departures.add(departure);
                }
            }
        }
        List<String> formatted = new ArrayList<String>();
        for (ZonedDateTime departure : departures) {
            // Integer division rounds down. With now at 23:10:30, the 23:30 departure is 1170
            // seconds away and shows as 19 min.
            formatted.add(asMinutes ? (departure.toEpochSecond() - now.toEpochSecond()) / 60 + " min"
                                    : departure.format(CLOCK));
        }
        ObjectNode schedule = schedules.addObject();
        schedule.put("externalSystemId", stop.path("externalSystemId").asLong());
        schedule.put("direction", stop.path("direction").asText());
        schedule.put("formattedSchedule", String.join(", ", formatted));
        if (!noPredictions) {
            // departures is empty only when length is below 1. Then get(0) throws and the request
            // gives 500, unless noPredictions is set.
            schedule.put("nextStopTime", departures.get(0).toInstant().toEpochMilli());
            schedule.put("formattedNextStopTime", departures.get(0).format(CLOCK));
        }
    }

    /** Copies the named fields of from into to, and gives to. */
    private static ObjectNode copy(ObjectNode to, JsonNode from, String... fields) {
        for (String field : fields) {
            to.put(field, from.get(field));
        }
        return to;
    }

    /**
     * Compares values as text, so a numeric routeId 12 matches "12". The first match wins; null
     * comes back when nothing matches or when the array is missing.
     */
    private static JsonNode find(JsonNode array, String field, String value) {
        for (JsonNode element : array) {
            if (element.path(field).asText().equals(value)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Decodes the raw query after splitting it, so an encoded & inside a value does not split the
     * value. For example, a=1&a=2&b gives a as [1, 2] and b as [""]; empty pairs from && are
     * skipped, and a + decodes to a space.
     */
    private static Map<String, List<String>> parseQuery(String rawQuery) throws IOException {
        Map<String, List<String>> query = new HashMap<String, List<String>>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (!pair.isEmpty()) {
                    String[] nameAndValue = pair.split("=", 2);
                    String value = nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "";
                    query.computeIfAbsent(URLDecoder.decode(nameAndValue[0], "UTF-8"), name -> new ArrayList<String>()).add(value);
                }
            }
        }
        return query;
    }

    private static List<String> values(Map<String, List<String>> query, String name) {
        // A missing name gives an empty list that cannot be changed; callers only read it.
        return query.getOrDefault(name, Collections.<String>emptyList());
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = values(query, name);
        // Gives null when the parameter is absent, which callers treat as no match or, for
        // numbers, as a failure.
        return values.isEmpty() ? null : values.get(0);
    }
}
