package net.zenmelor.checkin.classes

/** A booking (or waitlist spot) you've asked to cancel, pending confirmation. */
data class PendingCancel(
    val sessionId: Long,
    val bookingId: Long,
    val name: String,
    val whenText: String,
    val waitlist: Boolean,
)
