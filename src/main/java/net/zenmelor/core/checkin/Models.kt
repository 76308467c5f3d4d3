package net.zenmelor.core.checkin

import kotlinx.serialization.Serializable

/*
 * The check-in API's models. On the wire every field is snake_case (ApiClient's naming strategy):
 * `qrPayload` travels as `qr_payload`. Absent and null fields read as null.
 */

/** The signed-in member, their gym, membership and recent activity (GET me). */
@Serializable
data class CheckinMe(
    val member: Member,
    val business: Business,
    val demo: Boolean = false,
    val waiverNeeded: Boolean = false,
    val membership: Membership? = null,
    val visitsLast30Days: Int = 0,
)

@Serializable
data class Member(
    val id: Long,
    val name: String,
    val initials: String? = null,
    val photo: String? = null,
    val homeLocation: LocationRef? = null,
)

/** The gym: its name, accent colour ("#RRGGBB") and IANA timezone. */
@Serializable
data class Business(
    val name: String? = null,
    val accent: String? = null,
    val timezone: String? = null,
)

/** A location as other records name it. */
@Serializable
data class LocationRef(val id: Long, val name: String)

/** The member's pass (GET pass): what the scanner reads. */
@Serializable
data class Pass(
    val name: String,
    val code: String,
    val qrPayload: String,
    val statusLabel: String = "",
)

/** state is one of active, frozen, upcoming, expired, used up, cancelled; dates are yyyy-MM-dd. */
@Serializable
data class Membership(
    val planName: String,
    val state: String,
    val summary: String = "",
    val visitsLeft: Int? = null,
    val visitsTotal: Int? = null,
    val endsOn: String? = null,
    val frozenUntil: String? = null,
    val accessHours: String? = null,
)

/** The answer to every sign-in: the session's bearer token. */
@Serializable
data class CheckinAuthResponse(val token: String)

/** The timetable (GET classes) and whether booking is open to this member. */
@Serializable
data class ClassesResponse(
    val data: List<ClassSession>,
    val booking: BookingRule,
)

@Serializable
data class BookingRule(val openToYou: Boolean, val note: String? = null)

/** One class on the timetable; localDate (yyyy-MM-dd) and localTime ("6:00 PM") are in the gym's zone. */
@Serializable
data class ClassSession(
    val id: Long,
    val name: String,
    val localDate: String,
    val localTime: String,
    val durationMinutes: Long,
    val color: String? = null,
    val instructor: String? = null,
    val location: LocationRef? = null,
    val spotsLeft: Int? = null,
    val full: Boolean = false,
    val myBooking: MyBooking? = null,
)

/** Your own booking on a class; status is "booked" or "waitlist". */
@Serializable
data class MyBooking(val id: Long, val status: String)

/** One of your bookings (GET bookings); cancelBy is the cancel deadline, an ISO instant. */
@Serializable
data class ClassBooking(
    val id: Long,
    val status: String,
    val session: BookedSession,
    val cancelBy: String? = null,
)

@Serializable
data class BookedSession(
    val sessionId: Long,
    val name: String,
    val localDate: String,
    val localTime: String,
    val color: String? = null,
    val instructor: String? = null,
    val location: LocationRef? = null,
)

/** The answer to book and cancel: a sentence to show the member. */
@Serializable
data class ActionResult(val message: String)

/** One visit; the times are ISO instants, checkedOutAt null while still in. */
@Serializable
data class Visit(
    val id: Long,
    val checkedInAt: String,
    val checkedOutAt: String? = null,
    val location: LocationRef? = null,
    val classBookingId: Long? = null,
    val planName: String? = null,
)

@Serializable
data class GymLocation(
    val id: Long,
    val name: String,
    val address: String? = null,
    val home: Boolean = false,
    val occupancy: Occupancy,
)

/** People in now, the capacity and the percentage full, when the gym counts them. */
@Serializable
data class Occupancy(val now: Int, val capacity: Int? = null, val percent: Int? = null)
