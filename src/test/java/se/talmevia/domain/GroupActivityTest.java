/*
 * Tests GroupActivity.parse on both JSON shapes it accepts. In a booking record, "id" is the
 * booking and "activityid" the activity. In an activity carrying the user's booking, "id" is the
 * activity. The tests also check the slot and waiting-list text GroupActivity derives from the
 * counts, under BaseActivity's static display settings.
 */
package se.talmevia.domain;

import android.content.Context;
import android.util.JsonReader;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.talmevia.ui.BaseActivity;
import se.talmevia.wellness.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {

    private static GroupActivity parse(String json) throws Exception {
        // parse returns the filled object, so the result can be used directly.
        return new GroupActivity().parse(new JsonReader(new StringReader(json)));
    }

    @Test
    public void bookingIdsGoToTheBookingOrTheWaitingListByTypeInAnyKeyOrder() throws Exception {
        // booking records: "id" is the booking, "activityid" the activity
        GroupActivity queued = parse("{\"id\":5001,\"activityid\":1001,\"type\":\"waitinglist\"}");
        // The record's "id" (5001) is the booking, so getId gives the activityid, 1001.
        assertEquals(1001, (int) queued.getId());
        assertTrue(queued.isQueued());
        assertFalse(queued.isBooked());
        // "type" arrives before both ids, so parse must not depend on key order.
        GroupActivity typeFirst = parse("{\"type\":\"ordinary\",\"id\":5002,\"activityid\":1002}");
        assertEquals(1002, (int) typeFirst.getId());
        assertTrue(typeFirst.isBooked());
        assertFalse(typeFirst.isQueued());
        // activities marked with the user's booking
        GroupActivity booked = parse("{\"id\":1003,\"bookingid\":5003,\"bookingtype\":\"ordinary\"}");
        assertEquals(1003, (int) booked.getId());
        assertTrue(booked.isBooked());
        assertTrue(parse("{\"id\":1004,\"bookingtype\":\"waitinglist\",\"bookingid\":5004}").isQueued());
    }

    @Test
    public void stateAndSlotTextFollowTheSlotsAndTheWaitingList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Static settings that shape the text: available slots shown, total slots hidden.
        BaseActivity.setShowAvailableSlots(true);
        BaseActivity.setShowTotalSlots(false);
        // A template for 10 total slots with none reserved for drop-in. The first %d is free
        // slots, the second bookable slots, and %s adds extra fields.
        String slots = "{\"id\":1,\"totalslots\":10,\"slotsreservedfordropin\":0,\"freeslots\":%d,\"bookableslots\":%d%s}";

        GroupActivity open = parse(String.format(slots, 3, 3, ""));
        assertTrue(open.isBookable());
        // Three bookable slots: bookable, with "3" and the available text.
        assertEquals("3", open.getSlotsOrQueueInfoAvailable());
        assertEquals(context.getString(R.string.available).toLowerCase(), open.getSlotsOrQueueInfoText(context));
        // One free slot uses the other string, available_s.
        assertEquals(context.getString(R.string.available_s).toLowerCase(),
                parse(String.format(slots, 1, 1, "")).getSlotsOrQueueInfoText(context));

        // No bookable slots and 2 on the waiting list: not bookable, and the queue size 2 is shown
        // with the inQueue text.
        GroupActivity full = parse(String.format(slots, 0, 0, ",\"waitinglistsize\":2"));
        assertFalse(full.isBookable());
        assertTrue(full.usesWaitingList());
        assertEquals("2", full.getSlotsOrQueueInfoAvailable());
        assertEquals(context.getString(R.string.inQueue).toLowerCase(), full.getSlotsOrQueueInfoText(context));

        GroupActivity queued = parse(String.format(slots, 0, 0,
                ",\"waitinglistsize\":2,\"waitinglistposition\":\"1\",\"bookingid\":9,\"bookingtype\":\"waitinglist\""));
        // With the user's own waiting-list booking, the position 1 replaces the queue size 2,
        // labelled queueNumber.
        assertEquals("1", queued.getSlotsOrQueueInfoAvailable());
        assertEquals(context.getString(R.string.queueNumber).toLowerCase(), queued.getSlotsOrQueueInfoText(context));

        // All 15 slots are reserved for drop-in and none are bookable. It counts as drop-in only
        // with no waiting list, and shows the 15 free slots.
        GroupActivity dropIn = parse("{\"id\":5,\"totalslots\":15,\"slotsreservedfordropin\":15,\"freeslots\":15,\"bookableslots\":0}");
        assertTrue(dropIn.isDropinOnly());
        assertFalse(dropIn.usesWaitingList());
        assertEquals("15", dropIn.getSlotsOrQueueInfoAvailable());
        assertEquals(context.getString(R.string.dropIn).toLowerCase(), dropIn.getSlotsOrQueueInfoText(context));
    }
}
