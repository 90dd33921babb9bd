/*
 * Lists booking error codes, one constant per number, each holding the string resource of the
 * message to show for it. Several numbers share a message, so the mapping cannot be reversed:
 * 1006, 1010 and 1018 all give cannotBookNoFreeSlots, and 1008 and 1024 give cannotBook.
 */
package se.talmevia.api.json;

import se.talmevia.wellness.R;

public enum GroupActivityErrorCodes {
    ERROR1000(R.string.unknownError),
    ERROR1001(R.string.suspendedNotAllowedToBook),
    ERROR1002(R.string.notAllowedToBookDueToNoshows),
    ERROR1003(R.string.unpayedInvoiceNotAllowedToBook),
    ERROR1004(R.string.isNotAllowedToBook),
    ERROR1005(R.string.passCancelledNotAllowedToBook),
    ERROR1006(R.string.cannotBookNoFreeSlots),
    ERROR1007(R.string.bookingClashes),
    ERROR1008(R.string.cannotBook),
    ERROR1009(R.string.cannotBookDebookWaitinglist),
    ERROR1010(R.string.cannotBookNoFreeSlots),
    ERROR1014(R.string.debookErrorOnlyOwn),
    ERROR1016(R.string.debookErrorTooClose),
    ERROR1018(R.string.cannotBookNoFreeSlots),
    ERROR1019(R.string.alreadyOnWaitingList),
    ERROR1020(R.string.alreadyBooked),
    ERROR1021(R.string.tooLateToBookWaitingList),
    ERROR1022(R.string.waitinglistBookingClashes),
    ERROR1023(R.string.previousWaitingOverlaps),
    ERROR1024(R.string.cannotBook),
    ERROR1025(R.string.cannotDeleteWithPrintedTicket),
    ERROR1026(R.string.cannotBookWaitinglistWhenOrdinaryLeft),
    ERROR1028(R.string.needToAcceptBookingTerms),
    ERROR1101(R.string.notOkToBook);

    /**
     * An R.string id, not text; it must be resolved through a Context's resources before display.
     */
    private final int resourceId;

    private GroupActivityErrorCodes(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return this.resourceId;
    }
}
