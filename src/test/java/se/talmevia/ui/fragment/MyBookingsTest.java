/*
 * Sets up bookings on the server, then checks that the My bookings screen lists them, including a
 * waiting-list entry, in the expected order. The second test opens the screen through a calendar
 * event's custom link. It then checks that a fragment chosen afterwards survives leaving and
 * returning, that a new link switches back, and that re-attaching the screen keeps a single child
 * list. bookedList finds the inner list fragment of the screen, or null while either is absent.
 */
package se.talmevia.ui.fragment;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import se.talmevia.AppTestSupport;
import se.talmevia.domain.GroupActivity;
import se.talmevia.ui.BaseActivity;
import se.talmevia.wellness.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MyBookingsTest extends AppTestSupport {

    private static final String ANNA = "anna@example.com";

    private static Fragment bookedList(BaseActivity activity) {
        MyBookingsFragment mine = fragmentIn(activity, R.id.main_fragment_holder, MyBookingsFragment.class);
        return mine == null ? null : mine.getChildFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    @Test
    public void myBookingsListsBookingsAndWaitingListEntriesSoonestFirst() throws Exception {
        int later = activityId(day(2), "Pilates", 2);
        int soonest = activityId(day(1), "Spinning", 1);
        int full = activityId(day(1), "Yoga", 1);
        http("POST", "/api/ver2/activitybookings.json?apichannel=1&type=ordinary&activityid=" + later, ANNA, "anna-pass");
        http("POST", "/api/ver2/activitybookings.json?apichannel=1&type=ordinary&activityid=" + soonest, ANNA, "anna-pass");
        // The second user must accept the terms before booking; that booking fills the one-place
        // class, so the first user can only take a waiting-list entry.
        http("PUT", "/api/ver2/persons/12.json?acceptedbookingterms=true", "bo@example.com", "bo-pass");
        http("POST", "/api/ver2/activitybookings.json?apichannel=1&type=ordinary&activityid=" + full, "bo@example.com", "bo-pass");
        http("POST", "/api/ver2/activitybookings.json?apichannel=1&type=waitinglist&activityid=" + full, ANNA, "anna-pass");
        // The user is stored only after the server is prepared, so the first load already sees all
        // three entries.
        storeUser(ANNA, "anna-pass");
        BaseActivity activity = start();
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation);
        // The wait treats the enabled menu item as the sign that the login has finished.
        waitUntil("the login", () -> navigation.getMenu().findItem(R.id.drawer_my_bookings).isEnabled());

        navigation.getMenu().performIdentifierAction(R.id.drawer_my_bookings, 0);
        waitUntil("my bookings", () -> rows(bookedList(activity)).size() == 3);
        List<Integer> ids = new ArrayList<>();
        for (GroupActivity row : rows(bookedList(activity))) {
            ids.add(row.getId());
        }
        // Both day-1 entries come before the day-2 one, and the test fixes the spinning class
        // ahead of the yoga class on day 1.
        assertEquals(List.of(soonest, full, later), ids);
        assertTrue(row(bookedList(activity), soonest).isBooked());
        assertTrue(row(bookedList(activity), full).isQueued());
        assertEquals(activity.getString(R.string.mnuMyBookings), activity.getTitle());
    }

    private static Intent link() {
        // An intent with this action and customAppUri extra must open My bookings, as the test
        // checks.
        return new Intent("android.provider.calendar.action.HANDLE_CUSTOM_EVENT").putExtra("customAppUri", "groupactivity://booked");
    }

    private void leaveAndReturn() throws InterruptedException {
        // Runs the whole leave-and-return lifecycle, then lets pending work finish.
        controller.pause().stop().restart().start().resume();
        settle();
    }

    @Test
    public void theCalendarsLinkOpensMyBookings() throws Exception {
        storeUser(ANNA, "anna-pass");
        BaseActivity activity = start(link());
        waitUntil("my bookings", () -> bookedList(activity) != null);
        assertEquals(activity.getString(R.string.mnuMyBookings), activity.getTitle());

        // the schedule chosen later stays after a return; a new link opens my bookings again
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.drawer_book, 0);
        settle();
        BookFragment schedule = fragmentIn(activity, R.id.main_fragment_holder, BookFragment.class);
        leaveAndReturn();
        assertFalse(activity.isFinishing());
        // assertSame requires the very same schedule fragment after the return, not a new one.
        assertSame(schedule, fragmentIn(activity, R.id.main_fragment_holder, BookFragment.class));
        // The new link arrives while the activity is stopped, as a new intent, before it restarts.
        controller.pause().stop().newIntent(link());
        controller.restart().start().resume();
        settle();
        MyBookingsFragment mine = fragmentIn(activity, R.id.main_fragment_holder, MyBookingsFragment.class);
        assertNotNull(mine);

        // started again, the screen holds one list
        activity.getSupportFragmentManager().beginTransaction().detach(mine).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(mine).commitNow();
        // Null entries are left out of the count so that only real fragments are counted, and
        // there must be exactly one.
        assertEquals(1, mine.getChildFragmentManager().getFragments().stream().filter(f -> f != null).count());
        leaveAndReturn();
        // Returning again after the re-attach must not finish the activity.
        assertFalse(activity.isFinishing());
    }
}
