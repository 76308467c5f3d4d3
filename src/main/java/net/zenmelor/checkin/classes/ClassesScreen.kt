/*
 * Shows a class timetable and the user's own bookings, switched by a segmented control, with both
 * lists backed by one ClassesViewModel. Each list reads its own state flow from the view model and
 * passes it through LoadableContent, which also wires a retry, and through RefreshableBox for
 * pull-to-refresh. Book and cancel taps go back to the view model. A cancel first goes through
 * requestCancel, and the confirmation dialog appears while pendingCancel is non-null, with its
 * buttons calling confirmCancel or dismissCancel. The shared mutating flag disables every action
 * button in both lists while a change is in flight.
 */
package net.zenmelor.checkin.classes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.ZoneId
import net.zenmelor.checkin.CheckinApplication
import net.zenmelor.checkin.ui.CollectMessages
import net.zenmelor.checkin.ui.ColorDot
import net.zenmelor.checkin.ui.Fmt
import net.zenmelor.checkin.ui.LoadMode
import net.zenmelor.checkin.ui.LoadableContent
import net.zenmelor.checkin.ui.Pill
import net.zenmelor.checkin.ui.tagsAsIds
import net.zenmelor.core.checkin.ClassBooking
import net.zenmelor.core.checkin.ClassSession
import net.zenmelor.core.ui.RefreshableBox

@Composable
fun ClassesScreen() {
    // The initializer runs only when the owner has no ClassesViewModel yet; later recompositions
    // get the same instance. The application object is cast to CheckinApplication, and that cast
    // throws ClassCastException if the app runs under any other Application class.
    val vm: ClassesViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CheckinApplication
                ClassesViewModel(application, createSavedStateHandle())
            }
        },
    )
    CollectMessages(vm)
    // showMine decides which list is composed; collectAsStateWithLifecycle stops collecting while
    // the lifecycle is below STARTED.
    val mine by vm.showMine.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        Surface(color = MaterialTheme.colorScheme.surface) {
            SingleChoiceSegmentedButtonRow(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // Each pair is the Boolean passed to setMine and compared with mine, plus its
                // label. The index i and the count 2 give the buttons their joined shape, so index
                // 0 is rounded on the left and index 1 on the right. The onClick lambda is
                // remembered per vm and value so it stays the same object across recompositions.
                listOf(false to "Timetable", true to "My bookings").forEachIndexed { i, (value, label) ->
                    val onClick = remember(vm, value) { { vm.setMine(value) } }
                    SegmentedButton(
                        selected = mine == value,
                        onClick = onClick,
                        shape = SegmentedButtonDefaults.itemShape(i, 2),
                        label = { Text(label) },
                        modifier = Modifier.testTag(if (value) "my_bookings" else "timetable"),
                    )
                }
            }
        }
        // Only one of the two lists is in composition at a time, so switching tabs disposes the
        // other list's LazyColumn and its scroll position.
        if (mine) MyBookings(vm) else Timetable(vm)
    }
    // The dialog is composed whenever pendingCancel is non-null at composition time; confirm and
    // dismiss are remembered method references, so the dialog gets stable callbacks.
    vm.pendingCancel?.let {
        val confirm = remember(vm) { vm::confirmCancel }
        val dismiss = remember(vm) { vm::dismissCancel }
        CancelDialog(it, confirm, dismiss)
    }
}

@Composable
private fun Timetable(vm: ClassesViewModel) {
    val classes by vm.classes.collectAsStateWithLifecycle()
    // Retry after a failed load asks for LoadMode.Initial, while pull-to-refresh below asks for
    // LoadMode.Refresh, so the view model can tell the two kinds of reload apart.
    val retryClasses = remember(vm) { { vm.refresh(LoadMode.Initial) } }
    LoadableContent(classes, onRetry = retryClasses) { schedule ->
        val refresh = remember(vm) { { vm.refresh(LoadMode.Refresh) } }
        RefreshableBox(classes.refreshing, refresh, Modifier.fillMaxSize()) {
            val zone = vm.zone
            // One sticky header per local date, in the order the sessions arrive.
            val days = schedule.data.groupBy { it.localDate }
            LazyColumn(Modifier.fillMaxSize().testTag("class_list")) {
                // The note goes above the list whenever booking isn't open to the user, and falls
                // back to the fixed text when the server note is null.
                if (!schedule.booking.openToYou) {
                    item(key = "note") {
                        BookingNote(schedule.booking.note ?: "Booking isn't open to you right now. Ask at the front desk.")
                    }
                }
                // The empty message can still appear under the booking note, because the two
                // checks are independent.
                if (days.isEmpty()) {
                    item(key = "empty") {
                        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Nothing on the timetable right now.")
                        }
                    }
                }
                // Header keys use "d_" and row keys "c_", so a date and a session id can never
                // produce the same key. LazyColumn throws on duplicate keys, so a session id must
                // not appear twice in schedule.data.
                days.forEach { (date, classesThisDay) ->
                    stickyHeader(key = "d_$date") { DayHeader(Fmt.dayHeader(date, zone)) }
                    // Every row gets the same openToYou and the single mutating flag, so one
                    // booking or cancel in progress disables all buttons in the list.
                    items(classesThisDay, key = { "c_${it.id}" }) { session ->
                        ClassRow(
                            s = session,
                            openToYou = schedule.booking.openToYou,
                            working = vm.mutating,
                            onBook = { vm.book(session) },
                            onCancel = { vm.requestCancel(session, zone) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun BookingNote(text: String) {
    Surface(Modifier.fillMaxWidth().padding(16.dp).testTag("booking_note"), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Info, null, tint = MaterialTheme.colorScheme.onSecondaryContainer)
            Spacer(Modifier.width(12.dp))
            Text(text, color = MaterialTheme.colorScheme.onSecondaryContainer, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun DayHeader(text: String) {
    // Opaque background so the sticky header covers the rows scrolling beneath it.
    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceContainer) {
        Text(
            text,
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/**
 * The row takes its status from the user's own booking on the session, and null means not booked.
 * The action, the pill, the spots line and the button all derive from that status together with
 * full and openToYou.
 */
@Composable
internal fun ClassRow(s: ClassSession, openToYou: Boolean, working: Boolean, onBook: () -> Unit, onCancel: () -> Unit) {
    val myStatus = s.myBooking?.status
    val action = classAction(myStatus, s.full)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).testTag("class_${s.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ColorDot(s.color, Modifier.padding(end = 12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets the name shrink to fit without claiming space it doesn't use.
                Text(s.name, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The when has no else branch, so any status other than "booked" or "waitlist",
                // including null, shows no pill.
                when (myStatus) {
                    "booked" -> Pill("Booked", Modifier.padding(start = 8.dp))
                    "waitlist" -> Pill("On waitlist", Modifier.padding(start = 8.dp))
                }
            }
            Text("${s.localTime}, ${Fmt.minutes(s.durationMinutes)}", style = MaterialTheme.typography.bodyMedium)
            // A blank instructor counts as absent, so the row never shows a bare "With ".
            val instructor = s.instructor?.takeIf { it.isNotBlank() }
            // listOfNotNull drops missing parts. With only an instructor, the line reads "With"
            // plus the instructor; with neither an instructor nor a location, the line is hidden.
            val meta = listOfNotNull(instructor?.let { "With $it" }, s.location?.name)
            if (meta.isNotEmpty()) {
                Text(meta.joinToString(", "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // spotsLabel can return null, and then no spots line is drawn. The text turns to the
            // error colour only when the session is full.
            spotsLabel(s.spotsLeft, s.full, myStatus, openToYou)?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                    color = if (s.full) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("spots_${s.id}"),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // The tag and the callback both follow isCancel, so cancel-type actions call onCancel,
        // which opens the confirmation dialog, and every other action calls onBook.
        val enabled = classActionEnabled(action, openToYou)
        val tag = if (action.isCancel) "cancel_${s.id}" else "book_${s.id}"
        val onClick: () -> Unit = if (action.isCancel) onCancel else onBook
        ActionButton(action, enabled, working, tag, onClick)
    }
}

/**
 * Only ClassAction.Book gets a filled Button, and every other action gets an outlined one. While
 * working, the button is disabled and an 18 dp spinner replaces its label.
 */
@Composable
private fun ActionButton(action: ClassAction, enabled: Boolean, working: Boolean, tag: String, onClick: () -> Unit) {
    val mod = Modifier.testTag(tag)
    val content: @Composable () -> Unit = {
        if (working) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(action.label)
    }
    if (action == ClassAction.Book) {
        Button(onClick, enabled = enabled && !working, modifier = mod) { content() }
    } else {
        OutlinedButton(onClick, enabled = enabled && !working, modifier = mod) { content() }
    }
}

@Composable
private fun MyBookings(vm: ClassesViewModel) {
    val bookings by vm.bookings.collectAsStateWithLifecycle()
    // Both tabs call the same vm.refresh with the same modes as the timetable.
    val retryBookings = remember(vm) { { vm.refresh(LoadMode.Initial) } }
    LoadableContent(bookings, onRetry = retryBookings) { bookingList ->
        val refresh = remember(vm) { { vm.refresh(LoadMode.Refresh) } }
        RefreshableBox(bookings.refreshing, refresh, Modifier.fillMaxSize()) {
            val zone = vm.zone
            LazyColumn(Modifier.fillMaxSize().testTag("booking_list")) {
                if (bookingList.isEmpty()) {
                    item(key = "empty") {
                        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("You aren't booked into anything right now.")
                        }
                    }
                }
                // Keys are "b_" plus the booking id, so LazyColumn throws if a booking id repeats
                // in bookingList.
                items(bookingList, key = { "b_${it.id}" }) { b ->
                    BookingRow(b, zone, working = vm.mutating, onCancel = { vm.requestCancel(b, zone) })
                }
            }
        }
    }
}

@Composable
internal fun BookingRow(b: ClassBooking, zone: ZoneId, working: Boolean, onCancel: () -> Unit) {
    val c = b.session
    val waitlist = b.status == "waitlist"
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).testTag("booking_${b.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ColorDot(c.color, Modifier.padding(end = 12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.name, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Pill(if (waitlist) "On waitlist" else "Booked", Modifier.padding(start = 8.dp))
            }
            // The date is shown on each row here because this list has no day headers.
            Text("${Fmt.dayHeader(c.localDate, zone)} at ${c.localTime}", style = MaterialTheme.typography.bodyMedium)
            val instructor = c.instructor?.takeIf { it.isNotBlank() }
            val meta = listOfNotNull(instructor?.let { "With $it" }, c.location?.name)
            if (meta.isNotEmpty()) {
                Text(meta.joinToString(", "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Shown only when the booking carries a cancellation deadline.
            b.cancelBy?.let {
                Text(
                    "Cancel by ${Fmt.instantMid(it, zone)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("cancel_by_${b.id}"),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Not blocked by booking closing: your existing bookings stay visible and cancellable.
        ActionButton(if (waitlist) ClassAction.LeaveWaitlist else ClassAction.Cancel, enabled = true, working = working, tag = "cancel_${c.sessionId}", onClick = onCancel)
    }
}

/**
 * p.waitlist switches every piece of wording between leaving a waitlist and cancelling a booking.
 * Dismissing from outside the dialog or with back calls dismiss, just as "Keep it" does.
 */
@Composable
private fun CancelDialog(p: PendingCancel, confirm: () -> Unit, dismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(confirm, modifier = Modifier.testTag("confirm")) { Text(if (p.waitlist) "Leave waitlist" else "Cancel booking") }
        },
        modifier = Modifier.tagsAsIds(),
        dismissButton = { TextButton(dismiss, modifier = Modifier.testTag("dismiss")) { Text("Keep it") } },
        title = { Text(if (p.waitlist) "Leave the waitlist?" else "Cancel this class?") },
        text = { Text(if (p.waitlist) "You'll lose your place on the waitlist for ${p.name}, ${p.whenText}." else "You'll give up your spot in ${p.name}, ${p.whenText}.") },
    )
}
