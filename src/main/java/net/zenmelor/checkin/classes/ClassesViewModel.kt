package net.zenmelor.checkin.classes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.time.ZoneId
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.zenmelor.checkin.CheckinApplication
import net.zenmelor.checkin.ui.CheckinViewModel
import net.zenmelor.checkin.ui.Fmt
import net.zenmelor.checkin.ui.LoadMode
import net.zenmelor.checkin.ui.Loadable
import net.zenmelor.checkin.ui.Loader
import net.zenmelor.core.checkin.ClassBooking
import net.zenmelor.core.checkin.ClassSession
import net.zenmelor.core.checkin.ClassesResponse
import net.zenmelor.core.net.ApiException

/**
 * Stands behind the Classes screen: the class schedule and your own bookings,
 * with book/waitlist straight off a card and your bookings in a "Mine" view
 * where you can cancel or leave a waitlist.
 *
 * Both lists are loaded through [Loader]s. The view filter and the pending-cancel
 * confirmation live in the [SavedStateHandle] so they survive rotation and
 * process restore.
 */
class ClassesViewModel(
    app: CheckinApplication,
    private val handle: SavedStateHandle,
) : CheckinViewModel(app) {

    /** "Mine" shows only your bookings; off shows the whole schedule. Persisted. */
    val showMine: StateFlow<Boolean> = handle.getStateFlow(KEY_MINE, false)

    private val classesLoader = loader { api.classes() }
    private val bookingsLoader = loader { api.bookings() }

    val classes: StateFlow<Loadable<ClassesResponse>> = classesLoader.state
    val bookings: StateFlow<Loadable<List<ClassBooking>>> = bookingsLoader.state

    /** Session IDs with a book/cancel in flight, so their buttons disable. */
    var busy by mutableStateOf<Set<Long>>(emptySet())
        private set

    /** True while any book or cancel is in flight, so every action button waits for it. */
    val mutating: Boolean get() = busy.isNotEmpty()

    /**
     * A cancel awaiting confirmation. Persisted to the [handle]; initialised from
     * it so a cancel confirmation survives rotation mid-dialog.
     */
    var pendingCancel by mutableStateOf(readPending())
        private set

    /**
     * Both lists start loading as soon as the view model is created.
     */
    init {
        classesLoader.load()
        bookingsLoader.load()
    }

    /** Time zone to show class times in, taken from the app. */
    val zone: ZoneId get() = app.zone

    fun setMine(mine: Boolean) { handle[KEY_MINE] = mine }

    fun refresh(mode: LoadMode) {
        classesLoader.load(mode)
        bookingsLoader.load(mode)
    }

    /** Book (or join the waitlist on) a class, then reconcile the schedule. */
    fun book(session: ClassSession) {
        // A second tap while the request for this session is still running is ignored.
        if (session.id in busy) return
        // Assigning a new set rather than mutating one is what makes the Compose state see the
        // change.
        busy = busy + session.id
        viewModelScope.launch {
            try {
                say(api.book(session.id).message)
            } catch (e: ApiException) {
                showError(e.error)
            } finally {
                // Runs on success and failure alike: the button re-enables and both lists reload
                // quietly to match the server's result.
                busy = busy - session.id
                refresh(LoadMode.Quiet)
            }
        }
    }

    /** Opens the "Cancel this booking?" confirmation. */
    fun askCancel(p: PendingCancel) {
        // The state and the handle are set together so readPending can rebuild this same dialog
        // after process restore.
        pendingCancel = p
        handle[KEY_P_SESSION] = p.sessionId
        handle[KEY_P_BOOKING] = p.bookingId
        handle[KEY_P_NAME] = p.name
        handle[KEY_P_WHEN] = p.whenText
        handle[KEY_P_WAIT] = p.waitlist
    }

    /** Asks to cancel your booking (or waitlist place) on a timetable class. */
    fun requestCancel(session: ClassSession, zone: ZoneId) {
        val mine = session.myBooking ?: return
        val whenText = whenText(session.localDate, session.localTime, zone)
        askCancel(PendingCancel(session.id, mine.id, session.name, whenText, mine.status == "waitlist"))
    }

    /** Asks to cancel one of your bookings from My bookings. */
    fun requestCancel(booking: ClassBooking, zone: ZoneId) {
        val s = booking.session
        val whenText = whenText(s.localDate, s.localTime, zone)
        askCancel(PendingCancel(s.sessionId, booking.id, s.name, whenText, booking.status == "waitlist"))
    }

    /** "tomorrow, Jul 23 at 6:00 PM", as the dialog's sentence reads it. */
    private fun whenText(localDate: String, localTime: String, zone: ZoneId) =
        "${Fmt.dayHeader(localDate, zone, midSentence = true)} at $localTime"

    fun dismissCancel() {
        pendingCancel = null
        // All five keys go, so readPending after a restore finds no session ID and returns null.
        for (k in listOf(KEY_P_SESSION, KEY_P_BOOKING, KEY_P_NAME, KEY_P_WHEN, KEY_P_WAIT)) handle.remove<Any?>(k)
    }

    /** Cancels the pending booking, then reconciles both lists. */
    fun confirmCancel() {
        val p = pendingCancel ?: return
        // The dialog closes first; if that session is already busy, the cancel is dropped rather
        // than queued.
        dismissCancel()
        if (p.sessionId in busy) return
        busy = busy + p.sessionId
        viewModelScope.launch {
            try {
                say(api.cancelBooking(p.bookingId).message)
            } catch (e: ApiException) {
                showError(e.error)
            } finally {
                busy = busy - p.sessionId
                refresh(LoadMode.Quiet)
            }
        }
    }

    /** Rebuilds the pending cancel from the handle, or null if there's none in flight. */
    private fun readPending(): PendingCancel? {
        // Session and booking IDs are required; the display fields fall back to empty text and
        // false.
        val sid = handle.get<Long>(KEY_P_SESSION) ?: return null
        val bid = handle.get<Long>(KEY_P_BOOKING) ?: return null
        return PendingCancel(
            sessionId = sid,
            bookingId = bid,
            name = handle.get<String>(KEY_P_NAME) ?: "",
            whenText = handle.get<String>(KEY_P_WHEN) ?: "",
            waitlist = handle.get<Boolean>(KEY_P_WAIT) ?: false,
        )
    }

    private companion object {
        const val KEY_MINE = "mine"
        const val KEY_P_SESSION = "p_session"
        const val KEY_P_BOOKING = "p_booking"
        const val KEY_P_NAME = "p_name"
        const val KEY_P_WHEN = "p_when"
        const val KEY_P_WAIT = "p_wait"
    }
}
