/*
 * Shows the member home screen. It gets a PassViewModel, forwards its messages, collects its state
 * and, once data has loaded, lays out a scrollable column of cards from one PassHome value. The
 * cards are a header, a QR preview, a waiver notice that appears only when flagged, the membership
 * and the 30-day visit count. Pull-to-refresh and retry both call vm.load, with LoadMode.Refresh
 * and LoadMode.Initial respectively. Tapping the QR preview or its button hands the Pass to
 * onShowPass. stateLabel and stateColor turn membership state strings into the pill's text and
 * colour.
 */
package net.zenmelor.checkin.pass

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import net.zenmelor.checkin.CheckinApplication
import net.zenmelor.checkin.ui.CollectMessages
import net.zenmelor.checkin.ui.Fmt
import net.zenmelor.checkin.ui.LoadMode
import net.zenmelor.checkin.ui.LoadableContent
import net.zenmelor.checkin.ui.Pill
import net.zenmelor.core.checkin.Membership
import net.zenmelor.core.checkin.Pass
import net.zenmelor.core.ui.InitialsAvatar
import net.zenmelor.core.ui.RefreshableBox

/** The member home: name, status, QR preview, membership card and the 30-day visit count. */
@Composable
fun PassScreen(onShowPass: (Pass) -> Unit) {
    // viewModel scopes the instance to the current ViewModelStoreOwner, so the initializer runs
    // only when no PassViewModel exists yet and recompositions reuse it.
    val vm: PassViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                val application =
                    this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CheckinApplication
                PassViewModel(application)
            }
        },
    )
    CollectMessages(vm)
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED by
    // default, so a backgrounded screen stops observing state.
    val state by vm.state.collectAsStateWithLifecycle()
    // The content lambda receives the loaded PassHome, while refreshing is read from the same
    // state object to drive the pull-to-refresh indicator.
    LoadableContent(state, onRetry = { vm.load(LoadMode.Initial) }) { home ->
        RefreshableBox(
            refreshing = state.refreshing,
            onRefresh = { vm.load(LoadMode.Refresh) },
            modifier = Modifier.fillMaxSize(),
        ) {
            // The outer column fills and scrolls, and centres the inner column horizontally.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .testTag("pass_screen"),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // widthIn comes before fillMaxWidth, so content fills the width only up to 560dp.
                // For example, on an 800dp-wide screen the column is 560dp wide with 120dp on each
                // side, and padding leaves 528dp for the cards.
                Column(
                    Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    MemberHeader(home)
                    QrCard(home.pass, onShowPass)
                    // The waiver notice is placed between the QR card and the membership card, and
                    // only when waiverNeeded is true.
                    if (home.me.waiverNeeded) {
                        WaiverNotice()
                    }
                    // The membership may be null, and MembershipCard renders a placeholder in that
                    // case.
                    MembershipCard(home.me.membership)
                    VisitsCard(home.me.visitsLast30Days)
                }
            }
        }
    }
}

// Header: avatar + name + status line
@Composable
private fun MemberHeader(home: PassHome) {
    val m = home.me.member
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The member's initials are passed as labelOverride alongside the photo URL and name.
        InitialsAvatar(
            name = m.name,
            photoUrl = m.photo,
            size = 56.dp,
            labelOverride = m.initials,
        )
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text column whatever row width remains after the 56dp avatar and
        // 16dp spacer.
        Column(Modifier.weight(1f)) {
            Text(
                m.name,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("member_name"),
            )
            // listOfNotNull drops a blank status and a missing home location. For example,
            // "Active" with location "Downtown" gives "Active. Home gym: Downtown", and if both
            // are absent the list is empty and no second line is drawn.
            val line = listOfNotNull(
                home.pass.statusLabel.takeIf { it.isNotBlank() },
                m.homeLocation?.name?.let { "Home gym: $it" },
            )
            if (line.isNotEmpty()) {
                Text(
                    line.joinToString(". "),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

// QR preview — tapping shows the pass
@Composable
private fun QrCard(pass: Pass, onShowPass: (Pass) -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            val qrSize = 96.dp
            // QrImage needs pixels, so the 96dp size is converted with the current density. At
            // density 2.625 that is 252px.
            val qrPx = with(LocalDensity.current) { qrSize.roundToPx() }
            // clip precedes background so the white fill gets rounded corners, and clickable
            // precedes padding so the whole 96dp box is tappable while the code sits 4dp inside
            // the white edge.
            Box(
                Modifier
                    .size(qrSize)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .clickable(onClickLabel = "Show my pass") { onShowPass(pass) }
                    .padding(4.dp)
                    .testTag("qr_preview"),
            ) {
                QrImage(
                    payload = pass.qrPayload,
                    sizePx = qrPx,
                    contentDescription = "Your check-in QR code",
                    modifier = Modifier.fillMaxSize(),
                )
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Member code",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    pass.code,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                // The button repeats the preview's tap action with the same pass, giving a
                // 48dp-tall target with a text label.
                Button(
                    onClick = { onShowPass(pass) },
                    modifier = Modifier.fillMaxWidth().height(48.dp)
                        .testTag("show_pass"),
                ) { Text("Show QR code") }
            }
        }
    }
}

/**
 * Uses the error container colours so the notice stands out from the other cards.
 */
@Composable
private fun WaiverNotice() {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
        modifier = Modifier.fillMaxWidth().testTag("waiver_notice"),
    ) {
        Text(
            "A waiver is required before your first visit — ask at the front desk.",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

// Membership card
@Composable
private fun MembershipCard(m: Membership?) {
    Card(Modifier.fillMaxWidth().testTag("membership")) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "Membership",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // With no membership, only the header label and this informational row are shown.
            if (m == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Outlined.Info,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "No active membership. Ask at the front desk.",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.testTag("no_membership"),
                    )
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        m.planName,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f).testTag("plan_name"),
                    )
                    // stateColor returns null for states it does not list, and that null is passed
                    // straight to Pill.
                    Pill(
                        stateLabel(m.state),
                        color = stateColor(m.state),
                        modifier = Modifier.testTag("membership_state"),
                    )
                }
                Text(
                    m.summary,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Extra lines are added in a fixed order, and each one only when its field is
                // present. visitsLeft 3 with visitsTotal 10 gives "3 of 10 visits left", while a
                // null total gives "3 visits left". Blank access hours are skipped, and if nothing
                // applies no lines follow the summary.
                val extras = buildList {
                    m.visitsLeft?.let { left ->
                        add(if (m.visitsTotal != null) "$left of ${m.visitsTotal} visits left" else "$left visits left")
                    }
                    m.endsOn?.let { add("Ends ${Fmt.calendarDay(it)}") }
                    m.frozenUntil?.let { add("Frozen until ${Fmt.calendarDay(it)}") }
                    m.accessHours?.takeIf { it.isNotBlank() }?.let { add("Access hours: $it") }
                }
                extras.forEach { Text(it, style = MaterialTheme.typography.bodyLarge) }
            }
        }
    }
}

// Headline: visits last 30 days
@Composable
private fun VisitsCard(count: Int) {
    Card(Modifier.fillMaxWidth().testTag("visits_30")) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                count.toString(),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            // Only a count of exactly 1 takes the singular, so 0 reads "0 visits in the last 30
            // days".
            Text(
                if (count == 1) "visit in the last 30 days"
                else "visits in the last 30 days",
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * Matching is exact and case-sensitive on the lowercase data strings, and the data's "cancelled"
 * is shown as "Canceled". Any other value only has its first character uppercased: "paused"
 * becomes "Paused", and an empty string stays empty.
 */
private fun stateLabel(state: String): String = when (state) {
    "active" -> "Active"
    "frozen" -> "Frozen"
    "upcoming" -> "Upcoming"
    "expired" -> "Expired"
    "used up" -> "Used up"
    "cancelled" -> "Canceled"
    else -> state.replaceFirstChar { it.uppercase() }
}

/**
 * Active is green and the three ended states are red. Frozen, upcoming and unknown states return
 * null.
 */
private fun stateColor(state: String): Color? = when (state) {
    "active" -> Color(0xFF047857)
    "expired", "used up", "cancelled" -> Color(0xFFB91C1C)
    else -> null
}
