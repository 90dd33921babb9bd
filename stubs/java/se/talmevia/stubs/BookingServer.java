/*
 * Stand-in for the booking API server and the installations lookup, for runs and tests on this
 * machine: one small HTTP server on 127.0.0.1 that holds stubs/booking-data.json in memory and
 * answers the requests the app sends (centres, products, instructors, a dated schedule made
 * from the weekly timetable, bookings and waiting lists, persons, messages, an iCalendar of the
 * user's bookings). Every reply is computed from the data and the state of this run.
 */
package se.talmevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The booking API server and installations lookup stand-in; see the comment at the top. */
public class BookingServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final DateTimeFormatter ICS_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern WITH_ID = Pattern.compile("(activities|activitybookings|persons)/(\\d+)\\.json");

    private final int port;
    private final JSONObject data;
    private final Map<Integer, JSONObject> centres = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> products = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> resources = new LinkedHashMap<>();
    private final Map<String, JSONObject> usersByEmail = new HashMap<>();
    private final Map<String, Activity> activitiesByKey = new HashMap<>(); // "date/timetable id"
    private final Map<Integer, Activity> activities = new LinkedHashMap<>();
    private final Map<Integer, Booking> bookings = new HashMap<>();
    private final Map<Integer, String> tokens = new HashMap<>(); // user id -> authtoken
    private final SecureRandom random = new SecureRandom();
    private int nextActivityId = 1001;
    private int nextBookingId = 5001;
    private HttpServer server;

    /** One dated class made from a timetable entry; its bookings and waiting list live here. */
    private static final class Activity {
        int id;
        LocalDate date;
        JSONObject entry;
        long start, end; // seconds since the epoch
        final List<Booking> booked = new ArrayList<>();
        final List<Booking> queue = new ArrayList<>();
    }

    private record Booking(int id, int userId, Activity activity, String type) {}

    /** A refusal: answered with the given status and {"errors":[{"code":..,"message":..}]}. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status, code;

        Refusal(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private record Reply(int status, String type, String body) {
        static Reply json(Object body) {
            return new Reply(200, JSON, body.toString());
        }
    }

    public BookingServer(int port) {
        this.port = port;
        try {
            data = new JSONObject(Files.readString(Path.of("stubs/booking-data.json")));
            index(data.getJSONArray("businessunits"), centres);
            index(data.getJSONArray("products"), products);
            index(data.getJSONArray("resources"), resources);
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                usersByEmail.put(users.getJSONObject(i).getString("email"), users.getJSONObject(i));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("stubs/booking-data.json: " + e.getMessage(), e);
        }
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void index(JSONArray list, Map<Integer, JSONObject> into) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            into.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
        }
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (Refusal r) {
            reply = new Reply(r.status, JSON, errors(r.code, r.getMessage()).toString());
        } catch (JSONException | RuntimeException e) {
            reply = new Reply(500, JSON, errors(500, String.valueOf(e)).toString());
        }
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type());
        if (reply.status() == 401) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"booking\"");
        }
        ex.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject errors(int code, String message) {
        try {
            return new JSONObject().put("errors", new JSONArray().put(
                    new JSONObject().put("code", code).put("message", message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply route(HttpExchange ex) throws JSONException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean api = path.startsWith("/api/ver2/");
        String rest = api ? path.substring("/api/ver2/".length()) : path;
        boolean needsKey = api && !rest.equals("activitybookings.ics");
        if (needsKey && !data.getString("apikey").equals(q.get("apikey"))) {
            throw new Refusal(403, 403, "Missing or wrong apikey");
        }
        JSONObject user = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        refreshSchedule();

        if (method.equals("GET") && path.equals("/api/installationInfo")) return installationInfo(q);
        if (!api) throw notFound();
        Matcher m = WITH_ID.matcher(rest);
        Integer id = m.matches() ? Integer.valueOf(m.group(2)) : null;
        String target = m.matches() ? m.group(1) + "/{id}" : rest;
        switch (method + " " + target) {
            case "GET resourcetypes.json": return resourceTypes();
            case "GET businessunits.json": return businessUnits();
            case "GET products.json": return products();
            case "GET groupActivityInstructors.json": return instructors();
            case "GET activities.json": return activityList(q, user);
            case "GET activities/{id}": return oneActivity(id, q, user);
            case "GET activitybookings.json": return myBookings(q, required(user));
            case "POST activitybookings.json": return book(q, required(user));
            case "DELETE activitybookings/{id}": return cancel(id, q, required(user));
            case "GET persons.json": return persons(q, required(user));
            case "PUT persons/{id}": return updatePerson(id, q, required(user));
            case "GET messages.json": return messages(q);
            case "GET activitybookings.ics": return ics(q);
            default: throw notFound();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Refusal notFound() {
        return new Refusal(404, 404, "Not found");
    }

    /** No header: no user. A header that does not name a user with that password: 401. */
    private JSONObject authenticate(String header) throws JSONException {
        if (header == null) return null;
        String credentials = "";
        if (header.startsWith("Basic ")) {
            try {
                credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                // stays empty, so it matches nobody
            }
        }
        int colon = credentials.indexOf(':');
        JSONObject user = colon < 0 ? null : usersByEmail.get(credentials.substring(0, colon));
        if (user == null || !user.getString("password").equals(credentials.substring(colon + 1))) {
            throw new Refusal(401, 401, "Wrong username or password");
        }
        return user;
    }

    private static JSONObject required(JSONObject user) {
        if (user == null) throw new Refusal(401, 401, "Log in required");
        return user;
    }

    // ---- schedule ----

    /** Makes sure today and the numberofdaysahead days after have their dated activities. */
    private void refreshSchedule() throws JSONException {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        JSONArray timetable = data.getJSONArray("timetable");
        for (int d = 0; d <= data.getJSONObject("settings").getInt("numberofdaysahead"); d++) {
            LocalDate date = today.plusDays(d);
            for (int i = 0; i < timetable.length(); i++) {
                JSONObject entry = timetable.getJSONObject(i);
                String day = entry.getString("day");
                String key = date + "/" + entry.getInt("id");
                if ((day.equals("daily") || DayOfWeek.valueOf(day) == date.getDayOfWeek())
                        && !activitiesByKey.containsKey(key)) {
                    Activity a = new Activity();
                    a.id = nextActivityId++;
                    a.date = date;
                    a.entry = entry;
                    a.start = date.atTime(LocalTime.parse(entry.getString("start"))).atZone(zone).toEpochSecond();
                    a.end = a.start + 60L * entry.getInt("minutes");
                    activitiesByKey.put(key, a);
                    activities.put(a.id, a);
                }
            }
        }
    }

    private static int bookable(Activity a) throws JSONException {
        return Math.max(0, a.entry.getInt("totalslots") - a.booked.size() - a.entry.getInt("dropinslots"));
    }

    private static Booking find(List<Booking> list, JSONObject user) throws JSONException {
        if (user == null) return null;
        for (Booking b : list) {
            if (b.userId() == user.getInt("id")) return b;
        }
        return null;
    }

    private static JSONObject idName(JSONObject o) throws JSONException {
        return new JSONObject().put("id", o.getInt("id")).put("name", o.getString("name"));
    }

    private JSONObject activityJson(Activity a, JSONObject user, boolean includeBooking) throws JSONException {
        JSONObject e = a.entry;
        int total = e.getInt("totalslots");
        JSONObject o = new JSONObject()
                .put("id", a.id)
                .put("businessunit", idName(centres.get(e.getInt("businessunit"))))
                .put("start", new JSONObject().put("timepoint", new JSONObject()
                        .put("date", a.date.toString())
                        .put("time", LocalTime.parse(e.getString("start")).toString())
                        .put("timestamp", a.start)))
                .put("end", new JSONObject().put("timepoint", new JSONObject().put("timestamp", a.end)))
                .put("product", idName(products.get(e.getInt("product"))))
                .put("resources", new JSONArray()
                        .put(idName(resources.get(e.getInt("instructor"))).put("employee", true))
                        .put(idName(resources.get(e.getInt("room")))))
                .put("bookableslots", bookable(a))
                .put("freeslots", total - a.booked.size())
                .put("totalslots", total)
                .put("slotsreservedfordropin", e.getInt("dropinslots"))
                .put("cancelled", false);
        if (e.has("externalmessage")) o.put("externalmessage", e.getString("externalmessage"));
        Booking queued = find(a.queue, user);
        if (e.getBoolean("waitinglist")) {
            o.put("waitinglistsize", a.queue.size());
            if (queued != null) o.put("waitinglistposition", String.valueOf(a.queue.indexOf(queued) + 1));
        }
        Booking mine = find(a.booked, user) != null ? find(a.booked, user) : queued;
        if (includeBooking && mine != null) {
            o.put("bookingid", mine.id()).put("bookingtype", mine.type());
        }
        return o;
    }

    /** The activity with "id" = the booking id, then the activity fields, "activityid", "type". */
    private JSONObject bookingJson(Booking b, JSONObject user) throws JSONException {
        JSONObject activity = activityJson(b.activity(), user, false);
        JSONObject o = new JSONObject().put("id", b.id());
        for (Iterator<String> keys = activity.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("id")) o.put(key, activity.get(key));
        }
        return o.put("activityid", b.activity().id).put("type", b.type());
    }

    // ---- endpoints ----

    private Reply installationInfo(Map<String, String> q) throws JSONException {
        if (!data.getString("licenceid").equals(q.get("licenceid"))) throw notFound();
        String self = "http://127.0.0.1:" + server.getAddress().getPort();
        return Reply.json(new JSONObject().put("settings", new JSONArray()
                .put(new JSONObject().put("name", "grailsServer").put("value", self))
                .put(new JSONObject().put("name", "webServer").put("value", self + "/web"))));
    }

    private Reply resourceTypes() throws JSONException {
        Set<String> types = new LinkedHashSet<>();
        for (JSONObject r : resources.values()) types.add(r.getString("type"));
        JSONArray list = new JSONArray();
        for (String type : types) list.put(new JSONObject().put("name", type));
        return Reply.json(new JSONObject().put("resourcetypes", list));
    }

    private Reply businessUnits() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject c : centres.values()) list.put(idName(c));
        return Reply.json(new JSONObject().put("businessunits", list).put("settings", data.getJSONObject("settings")));
    }

    private static JSONArray unitIds(JSONObject o) throws JSONException {
        JSONArray ids = o.getJSONArray("businessunits"), list = new JSONArray();
        for (int i = 0; i < ids.length(); i++) list.put(new JSONObject().put("id", ids.getInt(i)));
        return list;
    }

    private Reply products() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject p : products.values()) list.put(idName(p).put("businessunits", unitIds(p)));
        return Reply.json(new JSONObject().put("products", list));
    }

    private Reply instructors() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject r : resources.values()) {
            if (r.getString("type").equals("instructor")) {
                list.put(idName(r).put("employee", true).put("businessunits", unitIds(r)));
            }
        }
        return Reply.json(new JSONObject().put("resources", list));
    }

    private static LocalDate date(Map<String, String> q, String name, LocalDate absent) {
        try {
            return q.containsKey(name) ? LocalDate.parse(q.get(name)) : absent;
        } catch (RuntimeException e) {
            throw new Refusal(400, 400, "Bad " + name);
        }
    }

    private Reply activityList(Map<String, String> q, JSONObject user) throws JSONException {
        LocalDate from = date(q, "startdate", LocalDate.MIN), to = date(q, "enddate", LocalDate.MAX);
        Set<Integer> units = null;
        if (q.containsKey("businessunitids")) {
            units = new LinkedHashSet<>();
            for (String s : q.get("businessunitids").split(",")) {
                try {
                    units.add(Integer.valueOf(s.trim()));
                } catch (NumberFormatException e) {
                    throw new Refusal(400, 400, "Bad businessunitids");
                }
            }
        }
        List<Activity> found = new ArrayList<>();
        for (Activity a : activities.values()) {
            if (!a.date.isBefore(from) && !a.date.isAfter(to)
                    && (units == null || units.contains(a.entry.getInt("businessunit")))) {
                found.add(a);
            }
        }
        found.sort(Comparator.comparingLong((Activity a) -> a.start).thenComparingInt(a -> a.id));
        boolean includeBooking = "true".equals(q.get("includebooking"));
        JSONArray list = new JSONArray();
        for (Activity a : found) list.put(activityJson(a, user, includeBooking));
        return Reply.json(new JSONObject().put("activities", new JSONObject().put("activity", list)));
    }

    private Reply oneActivity(int id, Map<String, String> q, JSONObject user) throws JSONException {
        Activity a = activities.get(id);
        if (a == null) throw notFound();
        return Reply.json(new JSONObject().put("activity", activityJson(a, user, "true".equals(q.get("includebooking")))));
    }

    private Reply myBookings(Map<String, String> q, JSONObject user) throws JSONException {
        String type = q.getOrDefault("type", "ordinary");
        LocalDate to = date(q, "enddate", LocalDate.MAX);
        List<Booking> found = new ArrayList<>();
        for (Booking b : bookings.values()) {
            if (b.userId() == user.getInt("id") && b.type().equals(type) && !b.activity().date.isAfter(to)) {
                found.add(b);
            }
        }
        if (found.isEmpty()) return Reply.json(new JSONObject().put("activitybookings", ""));
        found.sort(Comparator.comparingLong((Booking b) -> b.activity().start).thenComparingInt(Booking::id));
        JSONArray list = new JSONArray();
        for (Booking b : found) list.put(bookingJson(b, user));
        return Reply.json(new JSONObject().put("activitybookings", new JSONObject().put("activitybooking", list)));
    }

    private Reply book(Map<String, String> q, JSONObject user) throws JSONException {
        Activity a;
        try {
            a = activities.get(Integer.valueOf(q.get("activityid")));
        } catch (NumberFormatException e) {
            a = null;
        }
        if (a == null) throw notFound();
        String type = q.getOrDefault("type", "ordinary");
        boolean started = a.start <= Instant.now().getEpochSecond();
        Booking mine = find(a.booked, user), queued = find(a.queue, user);
        if (!user.getBoolean("acceptedbookingterms")) {
            throw new Refusal(400, 1028, "The booking terms must be accepted first");
        }
        Booking b;
        if (type.equals("ordinary")) {
            if (started) throw new Refusal(400, 1008, "The class has started or is cancelled");
            if (mine != null) throw new Refusal(400, 1020, "Already booked");
            if (bookable(a) <= 0) throw new Refusal(400, 1006, "No bookable slot left");
            if (queued != null) { // a booked place replaces the place in the queue
                a.queue.remove(queued);
                bookings.remove(queued.id());
            }
            b = new Booking(nextBookingId++, user.getInt("id"), a, type);
            a.booked.add(b);
        } else if (type.equals("waitinglist")) {
            if (!a.entry.getBoolean("waitinglist") || started) {
                throw new Refusal(400, 1008, "The class has no waiting list, has started or is cancelled");
            }
            if (mine != null) throw new Refusal(400, 1020, "Already booked");
            if (queued != null) throw new Refusal(400, 1019, "Already on the waiting list");
            if (bookable(a) > 0) throw new Refusal(400, 1026, "There are bookable slots left");
            b = new Booking(nextBookingId++, user.getInt("id"), a, type);
            a.queue.add(b);
        } else {
            throw new Refusal(400, 400, "Unknown type " + type);
        }
        bookings.put(b.id(), b);
        return Reply.json(new JSONObject().put("activitybooking", bookingJson(b, user)));
    }

    private Reply cancel(int bookingId, Map<String, String> q, JSONObject user) throws JSONException {
        Booking b = bookings.get(bookingId);
        String type = q.get("type");
        if (b == null || b.userId() != user.getInt("id") || (type != null && !type.equals(b.type()))) {
            throw new Refusal(400, 1014, "Only your own bookings can be cancelled");
        }
        (b.type().equals("ordinary") ? b.activity().booked : b.activity().queue).remove(b);
        bookings.remove(bookingId);
        return Reply.json(new JSONObject());
    }

    private JSONObject personJson(JSONObject user, boolean withToken) throws JSONException {
        JSONObject p = new JSONObject()
                .put("id", user.getInt("id"))
                .put("firstName", user.getString("firstName"))
                .put("acceptedbookingterms", user.getBoolean("acceptedbookingterms"));
        if (withToken) {
            String token = tokens.get(user.getInt("id"));
            if (token == null) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                token = HexFormat.of().formatHex(bytes);
                tokens.put(user.getInt("id"), token);
            }
            p.put("authtoken", token);
        }
        return p;
    }

    private Reply persons(Map<String, String> q, JSONObject user) throws JSONException {
        boolean withToken = "true".equals(q.get("requestauthtoken"));
        return Reply.json(new JSONObject().put("persons", new JSONArray().put(personJson(user, withToken))));
    }

    private Reply updatePerson(int id, Map<String, String> q, JSONObject user) throws JSONException {
        if (id != user.getInt("id")) throw new Refusal(400, 1014, "Only your own details can be changed");
        if (q.containsKey("acceptedbookingterms")) {
            user.put("acceptedbookingterms", Boolean.parseBoolean(q.get("acceptedbookingterms")));
        }
        return Reply.json(new JSONObject().put("persons", new JSONArray().put(personJson(user, false))));
    }

    private Reply messages(Map<String, String> q) throws JSONException {
        JSONObject centre;
        try {
            centre = centres.get(Integer.valueOf(q.getOrDefault("businessunitid", "")));
        } catch (NumberFormatException e) {
            centre = null;
        }
        String field = Map.of("appInfo", "appinfo", "internetBookingTerms", "bookingterms").get(q.get("type"));
        JSONArray list = new JSONArray();
        if (centre != null && field != null) list.put(new JSONObject().put("body", centre.getString(field)));
        return Reply.json(new JSONObject().put("messages", list));
    }

    private Reply ics(Map<String, String> q) throws JSONException {
        Integer userId = null;
        for (Map.Entry<Integer, String> t : tokens.entrySet()) {
            if (t.getValue().equals(q.get("authtoken"))) userId = t.getKey();
        }
        if (userId == null) throw new Refusal(401, 401, "Unknown authtoken");
        List<Booking> found = new ArrayList<>();
        for (Booking b : bookings.values()) {
            if (b.userId() == userId && b.type().equals("ordinary")) found.add(b);
        }
        found.sort(Comparator.comparingLong((Booking b) -> b.activity().start).thenComparingInt(Booking::id));
        StringBuilder s = new StringBuilder();
        String stamp = ICS_TIME.format(Instant.now());
        line(s, "BEGIN:VCALENDAR");
        line(s, "VERSION:2.0");
        line(s, "PRODID:-//se.talmevia//BookingServer stub//EN");
        for (Booking b : found) {
            Activity a = b.activity();
            line(s, "BEGIN:VEVENT");
            line(s, "UID:booking-" + b.id() + "@stubs");
            line(s, "DTSTAMP:" + stamp);
            line(s, "DTSTART:" + ICS_TIME.format(Instant.ofEpochSecond(a.start)));
            line(s, "DTEND:" + ICS_TIME.format(Instant.ofEpochSecond(a.end)));
            line(s, "SUMMARY:" + text(products.get(a.entry.getInt("product")).getString("name")));
            line(s, "LOCATION:" + text(centres.get(a.entry.getInt("businessunit")).getString("name")));
            line(s, "END:VEVENT");
        }
        line(s, "END:VCALENDAR");
        return new Reply(200, "text/calendar; charset=utf-8", s.toString());
    }

    private static void line(StringBuilder s, String line) {
        s.append(line).append("\r\n");
    }

    /** iCalendar TEXT escaping. */
    private static String text(String s) {
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }
}
