/*
 * Shows gym locations as cards, each with a name, an optional address, a home marker and how busy
 * the gym is. LocationsScreen gets a LocationsViewModel built from the CheckinApplication,
 * collects its state while the lifecycle is active, and passes it to LoadableContent, which hands
 * the location list to a pull-to-refresh LazyColumn. Retry calls vm.load with LoadMode.Initial,
 * and pull-to-refresh calls it with LoadMode.Refresh. Each location is drawn by LocationCard,
 * which leaves the headcount text and fill bar to OccupancyView.
 */
package net.zenmelor.checkin.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import net.zenmelor.checkin.CheckinApplication
import net.zenmelor.checkin.ui.CollectMessages
import net.zenmelor.checkin.ui.LoadMode
import net.zenmelor.checkin.ui.LoadableContent
import net.zenmelor.checkin.ui.Pill
import net.zenmelor.core.checkin.GymLocation
import net.zenmelor.core.checkin.Occupancy
import net.zenmelor.core.ui.RefreshableBox

@Composable
fun LocationsScreen() {
    // The factory lets viewModel() build the ViewModel with the application object, and
    // viewModel() reuses the same instance across recompositions.
    val vm: LocationsViewModel = viewModel(factory = viewModelFactory {
        initializer {
            // The application is read from the creation extras, and the cast throws a
            // ClassCastException if the running Application is not a CheckinApplication.
            val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CheckinApplication
            LocationsViewModel(app)
        }
    })
    CollectMessages(vm)
    // With collectAsStateWithLifecycle, collection stops while the screen is below the started
    // state, so the list is not updated in the background.
    val state by vm.state.collectAsStateWithLifecycle()

    // The refreshing flag passed below comes from this same state object, so the spinner and the
    // list change together.
    LoadableContent(state = state, onRetry = { vm.load(LoadMode.Initial) }) { locs ->
        RefreshableBox(
            refreshing = state.refreshing,
            onRefresh = { vm.load(LoadMode.Refresh) },
            modifier = Modifier.fillMaxSize(),
        ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("location_list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The empty-state item sits inside the list rather than replacing it, so the user can
            // still pull to refresh when there are no gyms. Its String key cannot clash with the
            // Long location ids.
            if (locs.isEmpty()) item(key = "empty") {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        "No gyms yet",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        "Pull to refresh. Gyms you can climb at will show up here.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Keys must be unique, and LazyColumn throws if two locations share an id. Stable keys
            // also let rows keep their state when the list reorders.
            items(locs, key = { it.id }) { loc -> LocationCard(loc) }
        }
        }
    }
}

@Composable
private fun LocationCard(loc: GymLocation) {
    // The per-id test tag lets UI tests find a given gym's card.
    Card(modifier = Modifier.fillMaxWidth().testTag("location_${loc.id}")) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    loc.name,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The Home pill appears only for locations marked home, and its tag includes the
                // id.
                if (loc.home) {
                    Pill("Home", modifier = Modifier.testTag("home_${loc.id}"))
                }
            }
            // A null or blank address shows no address line at all, not an empty row.
            loc.address?.takeIf { it.isNotBlank() }?.let { addr ->
                Text(
                    addr,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The id is passed only to build this block's test tag.
            OccupancyView(id = loc.id, o = loc.occupancy)
        }
    }
}

@Composable
private fun OccupancyView(id: Long, o: Occupancy) {
    // The singular form is used only for exactly one person. Zero reads "0 people here now".
    val nowText = if (o.now == 1) "1 person here now" else "${o.now} people here now"
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp).testTag("occupancy_$id"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val pct = o.percent
        // Without a percent, only the headcount line is shown, with no percentage and no bar.
        if (pct == null) {
            Text(nowText, style = MaterialTheme.typography.bodyMedium)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The "of capacity" wording is used only when capacity is known. Otherwise the
                // plain headcount text is reused.
                Text(
                    if (o.capacity != null) "${o.now} of ${o.capacity} people here now" else nowText,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "$pct%",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // The bar's progress is clamped to 0–100, so 130% fills it fully and −5% shows it
            // empty. The colour threshold checks the unclamped value, so 84 is primary and 85 or
            // more is the error colour.
            LinearProgressIndicator(
                progress = { pct.coerceIn(0, 100) / 100f },
                modifier = Modifier.fillMaxWidth().height(8.dp),
                // Nearly full gyms are drawn in the error colour.
                color = if (pct >= 85) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.primary,
                trackColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                strokeCap = StrokeCap.Round,
                gapSize = 0.dp,
                drawStopIndicator = {},
            )
        }
    }
}
