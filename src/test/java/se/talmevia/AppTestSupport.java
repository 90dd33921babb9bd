/*
 * Base for Robolectric tests that drive the whole app. Before each test it resets BaseActivity's
 * static login flag and starts a BookingServer on a fixed loopback port. It also registers the
 * calendar provider under the system calendar authority. It stops the server after each test.
 * Helpers start BaseActivity and poll the paused main looper until a condition holds or 20 seconds
 * pass. Others find a day's schedule page and its rows and tap a row. For server checks, they send
 * authenticated JSON requests and look up activity ids by date, product and centre instead of
 * hard-coding them.
 */
package se.talmevia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.talmevia.domain.GroupActivity;
import se.talmevia.stubs.BookingServer;
import se.talmevia.stubs.CalendarProviderStub;
import se.talmevia.ui.BaseActivity;
import se.talmevia.ui.fragment.BookFragment;
import se.talmevia.ui.fragment.GroupActivityListFragment;
import se.talmevia.wellness.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in booking server and calendar, each test in a
 * fresh process state, and waits for the app's background work the way a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    /**
     * The port must match the one passed to BookingServer below. Tests that replace the server
     * with reply() bind this same port.
     */
    protected static final String URL = "http://127.0.0.1:18231";
    protected BookingServer server;
    protected ActivityController<BaseActivity> controller;

    @Before
    public void startStandIns() throws Exception {
        // A new process starts logged out; the flag is static, so it is reset here.
        Field loggedIn = BaseActivity.class.getDeclaredField("loggedIn");
        // Reflection is needed because the field is not accessible from here. The null target
        // works because the field is static.
        loggedIn.setAccessible(true);
        loggedIn.set(null, false);
        server = new BookingServer(18231);
        server.start();
        // Registered under the authority that the sync code and the column queries use.
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
    }

    @After
    public void stopStandIns() {
        // Frees the fixed port so the next test's server can bind it.
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void storeUser(String email, String password) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("username", email).putString("password", password).commit();
    }

    protected BaseActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible, so its
        // first screen is already built.
        controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        return controller.get();
    }

    protected BaseActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is real time, not looper time: 20 seconds from the first check.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails the test on timeout, naming what it waited for.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs main-looper tasks due within the next 50 ms of looper time so posted and
            // delayed UI work proceeds. The real sleep gives background threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** A server on this machine that gives every request the same reply; port 0 picks a free one. */
    protected static HttpServer reply(int port, int status, String body) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which a 204 reply needs. A
            // non-empty body sends its exact byte count, e.g. "ok" sends 2.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Lets the app's background work of the moment finish and its results show. */
    protected static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        // The condition depends only on the clock, so this always spins for about one second while
        // running looper tasks. It never reaches the 20-second timeout.
        waitUntil("a moment", () -> System.currentTimeMillis() > end);
    }

    /** The newest alert that is neither a progress dialog nor the one given. */
    protected static AlertDialog awaitAlert(AlertDialog previous) throws InterruptedException {
        waitUntil("an alert", () -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Progress dialogs and the given dialog are skipped. A caller passes the last alert it
            // handled to wait for the next one, or null to accept any.
            return latest != null && latest != previous && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void clickPositive(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    protected static String day(int daysFromToday) {
        // Uses the default time zone, so day(0) is today's local date and day(1) tomorrow's. The
        // format is the same one page() compares against.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    protected static <T extends Fragment> T fragmentIn(BaseActivity activity, int holder, Class<T> type) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(holder);
        // Returns null when the holder is empty or holds another fragment type, instead of
        // throwing ClassCastException.
        return type.isInstance(fragment) ? type.cast(fragment) : null;
    }

    /** The schedule page of the given day, once the pager has created it. */
    protected static GroupActivityListFragment page(BaseActivity activity, int daysFromToday) {
        BookFragment book = fragmentIn(activity, R.id.main_fragment_holder, BookFragment.class);
        // Covers both a BookFragment that is not showing and a child manager with no fragment
        // list.
        if (book == null || book.getChildFragmentManager().getFragments() == null) {
            return null;
        }
        for (Fragment fragment : book.getChildFragmentManager().getFragments()) {
            // ViewPager also keeps neighbouring pages, so each is matched by its date. Only pages
            // whose view exists are returned.
            if (fragment instanceof GroupActivityListFragment && fragment.getView() != null
                    && new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(((GroupActivityListFragment) fragment).getDate()).equals(day(daysFromToday))) {
                return (GroupActivityListFragment) fragment;
            }
        }
        return null;
    }

    /** The activities a list shows, in their order; empty while the list is missing. */
    protected static List<GroupActivity> rows(Fragment list) {
        List<GroupActivity> rows = new ArrayList<>();
        if (list != null && list.getView() != null) {
            // Relies on each list page having a ListView with id gaList.
            ListView view = (ListView) list.getView().findViewById(R.id.gaList);
            for (int i = 0; i < view.getAdapter().getCount(); i++) {
                // Adapter items that are not GroupActivity objects are left out of the result.
                if (view.getAdapter().getItem(i) instanceof GroupActivity) {
                    rows.add((GroupActivity) view.getAdapter().getItem(i));
                }
            }
        }
        return rows;
    }

    /** Taps the row of the activity with this id, as a user does. */
    protected static void tap(Fragment list, int activityId) {
        ListView view = (ListView) list.getView().findViewById(R.id.gaList);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof GroupActivity && ((GroupActivity) item).getId() == activityId) {
                // getView builds a fresh row for item i rather than using the on-screen one. The
                // click reaches whatever listener the adapter sets on that layout.
                View row = view.getAdapter().getView(i, null, view);
                row.findViewById(R.id.groupActivityLayout).performClick();
                return;
            }
        }
        // Fails the test when the list has no row with that activity id.
        throw new AssertionError("no row for activity " + activityId);
    }

    protected static GroupActivity row(Fragment list, int activityId) {
        for (GroupActivity row : rows(list)) {
            if (row.getId() == activityId) {
                return row;
            }
        }
        return null;
    }

    /** Sends a request to the stand-in server directly, as another device would. */
    protected static JSONObject http(String method, String path, String user, String password) throws Exception {
        // The apikey parameter goes after "?" or "&" depending on whether the path already has a
        // query. For example, "/a.json?x=1" becomes "/a.json?x=1&apikey=...".
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path
                + (path.contains("?") ? "&" : "?") + "apikey=wellness-demo-key").openConnection();
        connection.setRequestMethod(method);
        if (user != null) {
            // Basic auth: the Base64 of "user:password" encoded as UTF-8 bytes.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        // From status 400 up, getInputStream throws, so the error stream is read instead. Either
        // way the body must be one JSON object.
        InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The server's activities of one day, in the order it lists them. */
    protected static List<JSONObject> serverActivities(String date) throws Exception {
        // The same date as start and end limits the query to one day. The list sits under
        // activities.activity.
        JSONArray list = http("GET", "/api/ver2/activities.json?startdate=" + date + "&enddate=" + date, null, null)
                .getJSONObject("activities").getJSONArray("activity");
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            result.add(list.getJSONObject(i));
        }
        return result;
    }

    /** The id of the first activity that day with this product name at this centre. */
    protected static int activityId(String date, String product, int centre) throws Exception {
        for (JSONObject activity : serverActivities(date)) {
            // The first match in the server's order wins, so a repeated product at one centre
            // gives its earliest-listed activity.
            if (activity.getJSONObject("product").getString("name").equals(product)
                    && activity.getJSONObject("businessunit").getInt("id") == centre) {
                return activity.getInt("id");
            }
        }
        throw new AssertionError("no " + product + " at centre " + centre + " on " + date);
    }
}
