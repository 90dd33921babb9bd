/*
 * Books, cancels and queues for one class on tomorrow's page through the dialogs that a tap on its
 * row opens, checking each reply message and the row's state afterwards. Each test first stores a
 * user and finds the class's row, and tapAndConfirm then answers yes and returns the message of
 * the reply dialog. Direct HTTP calls made as a second user change the server behind the app, so
 * the app meets a full class and, for that user, booking terms not yet accepted.
 */
package se.talmevia.ui.fragment;

import android.app.AlertDialog;

import org.junit.Test;

import se.talmevia.AppTestSupport;
import se.talmevia.ui.BaseActivity;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookingTest extends AppTestSupport {

    private static final String ANNA = "anna@example.com";
    private static final String BO = "bo@example.com";

    private BaseActivity activity;
    /**
     * Id of the class row, shared with tapAndConfirm; it is set only by
     * startAndFindTheOnePlaceClass, so that helper must run first in each test.
     */
    private int id;

    /** Starts logged in and waits for tomorrow's row of the class with one place at the City. */
    private void startAndFindTheOnePlaceClass(String email, String password) throws Exception {
        storeUser(email, password);
        activity = start();
        id = activityId(day(1), "Yoga", 1);
        // The row is waited for on page 1 before changeDay(1) moves the pager there.
        waitUntil("tomorrow's row", () -> row(page(activity, 1), id) != null);
        activity.changeDay(1);
    }

    /** Taps the row, answers yes to the question and returns the answer. */
    private CharSequence tapAndConfirm(int question) throws Exception {
        tap(page(activity, 1), id);
        AlertDialog confirm = awaitAlert(null);
        // Only the start of the message is matched, because the question may carry more text after
        // the resource string.
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith(activity.getString(question)));
        clickPositive(confirm);
        // The returned message belongs to the alert that follows the confirm dialog, so the
        // question itself is never returned.
        return shadowOf(awaitAlert(confirm)).getMessage();
    }

    @Test
    public void bookAndCancelFromTheRow() throws Exception {
        startAndFindTheOnePlaceClass(ANNA, "anna-pass");
        // A fresh row is bookable before any tap.
        assertTrue(row(page(activity, 1), id).isBookable());

        assertEquals(activity.getText(R.string.bookingOKWithExtra), tapAndConfirm(R.string.sureToBook));
        waitUntil("the booked row", () -> row(page(activity, 1), id).isBooked());

        assertEquals(activity.getText(R.string.cancellationOK), tapAndConfirm(R.string.sureToCancel));
        // After the cancellation the row must be both not booked and bookable again.
        waitUntil("the bookable row", () -> !row(page(activity, 1), id).isBooked() && row(page(activity, 1), id).isBookable());
    }

    @Test
    public void aFullClassRefusesTheBookingAndTakesAWaitingListEntry() throws Exception {
        startAndFindTheOnePlaceClass(ANNA, "anna-pass");
        // Bo takes the only place from another device while Anna's list still shows it free
        http("PUT", "/api/ver2/persons/12.json?acceptedbookingterms=true", BO, "bo-pass");
        http("POST", "/api/ver2/activitybookings.json?apichannel=1&type=ordinary&activityid=" + id, BO, "bo-pass");

        // The app still shows a free place, so it asks the ordinary booking question and gets the
        // no-free-slots reply.
        assertEquals(activity.getText(R.string.cannotBookNoFreeSlots), tapAndConfirm(R.string.sureToBook));
        // After the refusal the row shows the class as full and using a waiting list.
        waitUntil("the full row", () -> !row(page(activity, 1), id).isBookable() && row(page(activity, 1), id).usesWaitingList());

        assertEquals(activity.getText(R.string.queueBookingOK), tapAndConfirm(R.string.sureToBookQueue));
        waitUntil("the queued row", () -> row(page(activity, 1), id).isQueued());
        // While the user is queued, the field that shows free places holds the queue position, "1"
        // here.
        assertEquals("1", row(page(activity, 1), id).getSlotsOrQueueInfoAvailable());

        assertEquals(activity.getText(R.string.queueCancellationOK), tapAndConfirm(R.string.sureToCancelQueue));
        waitUntil("the row off the queue", () -> !row(page(activity, 1), id).isQueued());
    }

    @Test
    public void bookingTermsComeFirstAndAcceptingThemGoesOnWithTheBooking() throws Exception {
        startAndFindTheOnePlaceClass(BO, "bo-pass");
        // The second user starts with the terms not accepted, so the tap shows the terms dialog
        // before any booking question.
        assertFalse(Utils.hasAcceptedBookingTerms(activity));

        tap(page(activity, 1), id);
        AlertDialog terms = awaitAlert(null);
        assertEquals(activity.getString(R.string.acceptBookingTerms), shadowOf(terms).getTitle().toString());
        clickPositive(terms);

        AlertDialog confirm = awaitAlert(terms);
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith(activity.getString(R.string.sureToBook)));
        // Accepting sets the local flag and the server record, which is read back with a GET made
        // as that user.
        assertTrue(Utils.hasAcceptedBookingTerms(activity));
        assertTrue(http("GET", "/api/ver2/persons.json", BO, "bo-pass").getJSONArray("persons").getJSONObject(0)
                .getBoolean("acceptedbookingterms"));
        clickPositive(confirm);
        assertEquals(activity.getText(R.string.bookingOKWithExtra), shadowOf(awaitAlert(confirm)).getMessage());
        waitUntil("the booked row", () -> row(page(activity, 1), id).isBooked());
    }
}
