package net.zenmelor.checkin.classes

/**
 * What a class's action button will do for you, derived from your booking and
 * whether it's full (so "join waitlist" shows instead of "book" when you're not
 * on a full class).
 */
internal enum class ClassAction(val label: String, val isCancel: Boolean) {
    Book("Book", false),
    JoinWaitlist("Join waitlist", false),
    Cancel("Cancel", true),
    LeaveWaitlist("Leave waitlist", true),
}

internal fun classAction(myBookingStatus: String?, full: Boolean): ClassAction = when {
    // Your own booking is checked before fullness, so a booked or waitlisted user on a full class
    // gets Cancel or LeaveWaitlist, never JoinWaitlist.
    myBookingStatus == "booked" -> ClassAction.Cancel
    myBookingStatus == "waitlist" -> ClassAction.LeaveWaitlist
    full -> ClassAction.JoinWaitlist
    else -> ClassAction.Book
}

/**
 * Whether the action is tappable. Cancelling and leaving the waitlist always work;
 * booking or joining the waitlist only when the class is open to you.
 */
internal fun classActionEnabled(action: ClassAction, openToYou: Boolean): Boolean =
    action.isCancel || openToYou

/**
 * Human spot availability for a class. A full class reads "Waitlist open" when you
 * have no booking on it and it's open to you, otherwise "Full".
 * Null when the number of spots left is unknown.
 */
fun spotsLabel(
    spotsLeft: Int?,
    full: Boolean,
    myBookingStatus: String?,
    openToYou: Boolean,
): String? = when {
    // Fullness wins over the count: a full class never shows "0 spots left", even when spotsLeft
    // is known.
    full -> if (myBookingStatus == null && openToYou) "Waitlist open" else "Full"
    spotsLeft == null -> null
    spotsLeft == 1 -> "1 spot left"
    else -> "$spotsLeft spots left"
}
