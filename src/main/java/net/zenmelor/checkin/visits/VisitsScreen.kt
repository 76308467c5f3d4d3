/*
 * Shows the user's visits as a paged, pull-to-refresh list backed by VisitsViewModel, whose state
 * is collected with lifecycle awareness and drawn inside PagedGate and RefreshableBox. VisitRow
 * formats each visit's check-in and check-out in the zone the view model exposes. When a timestamp
 * cannot be zoned, it falls back to showing the raw check-in value.
 */
package net.zenmelor.checkin.visits

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.Duration
import java.time.ZoneId
import net.zenmelor.checkin.CheckinApplication
import net.zenmelor.checkin.ui.CollectMessages
import net.zenmelor.checkin.ui.Fmt
import net.zenmelor.checkin.ui.LoadMode
import net.zenmelor.checkin.ui.PagedGate
import net.zenmelor.checkin.ui.pagingFooter
import net.zenmelor.core.checkin.Visit
import net.zenmelor.core.ui.EmptyState
import net.zenmelor.core.ui.RefreshableBox

/**
 * Your completed check-ins over time: each row is a check-in time + check-out time
 * plus what it was for and where, with the duration on checked-out rows.
 */
@Composable
fun VisitsScreen() {
    val vm: VisitsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                // The cast assumes the app's Application is CheckinApplication; any other
                // Application subclass throws ClassCastException here when the view model is first
                // created.
                val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CheckinApplication
                VisitsViewModel(application)
            }
        },
    )
    CollectMessages(vm)
    val state by vm.state.collectAsStateWithLifecycle()
    // Retry from the gate reloads with LoadMode.Initial, while pull-to-refresh below uses
    // LoadMode.Refresh, so the two paths can be told apart by the view model.
    PagedGate(state, onRetry = { vm.reload(LoadMode.Initial) }) {
        RefreshableBox(state.refreshing, onRefresh = { vm.reload(LoadMode.Refresh) }, modifier = Modifier.fillMaxSize()) {
            val zone = vm.zone
            LazyColumn(modifier = Modifier.fillMaxSize().testTag("visit_list")) {
                // The empty-state item is only added when there are no items, and the paging
                // footer is still appended after it.
                if (state.items.isEmpty()) {
                    item("empty") { EmptyState(title = "No visits yet", body = "Check in from the desk to start building your history") }
                }
                // Visit ids are used as lazy keys, so they must be unique within the list, since
                // LazyColumn rejects duplicate keys.
                items(state.items, key = { it.id }) { VisitRow(it, zone) }
                pagingFooter(state) { vm.loadMore() }
            }
        }
    }
}

/** One line per visit: date, in–out times (+ duration once checked out), what it was for, where. */
@Composable
private fun VisitRow(v: Visit, zone: ZoneId) {
    val inZ = Fmt.zoned(v.checkedInAt, zone)
    // A null outZ is treated below as "still checked in", whether checkedOutAt is absent or cannot
    // be zoned.
    val outZ = Fmt.zoned(v.checkedOutAt, zone)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).testTag("visit_${v.id}"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(modifier = Modifier.size(40.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
            Box(contentAlignment = Alignment.Center) {
                Icon(imageVector = Icons.Outlined.ExitToApp, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // When the check-in cannot be zoned, the raw checkedInAt value is shown as the title
            // and no time line follows.
            Text(text = inZ?.let { Fmt.day(it) } ?: v.checkedInAt, style = MaterialTheme.typography.titleMedium)
            // There are three cases: an unzoned check-in shows no line, no check-out shows only
            // the start time, and both present show a range.
            val span = when {
                inZ == null -> null
                outZ == null -> "Checked in at ${Fmt.time(inZ)}"
                else -> {
                    // toMinutes truncates, so a 59-second visit gives 0. Zero or negative minutes
                    // (check-out before check-in) drop the parenthesised duration, leaving just
                    // the two times.
                    val mins = Duration.between(inZ, outZ).toMinutes()
                    Fmt.time(inZ) + " to " + Fmt.time(outZ) + (if (mins > 0) " (${Fmt.minutes(mins)})" else "")
                }
            }
            if (span != null) Text(text = span, style = MaterialTheme.typography.bodyMedium)
            // Nulls are dropped and the order is kept. A location "Gym", no class booking and plan
            // "Gold" gives "Gym, Gold", while a booking adds "Class" between them.
            val reason = listOfNotNull(
                v.location?.name,
                "Class".takeIf { v.classBookingId != null },
                v.planName,
            )
            // With no location, booking or plan, the row ends after the time line.
            if (reason.isNotEmpty()) Text(text = reason.joinToString(", "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
