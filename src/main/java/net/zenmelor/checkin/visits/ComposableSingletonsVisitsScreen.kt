/*
 * Keeps two fixed composable lambdas for the visits list: a placeholder shown when there are no
 * visits, written as an item in a lazy list scope, and a small gym icon centered in a box.
 */
package net.zenmelor.checkin.visits

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.zenmelor.core.ui.EmptyState

object ComposableSingletonsVisitsScreen {
  /**
   * The lambda needs a LazyItemScope receiver, so it has to be emitted as an item of a lazy list.
   */
  @JvmField
  val emptyVisits: @Composable LazyItemScope.() -> Unit = { EmptyState(
  title = "No visits yet",
  body = "Your check-ins show up here after you scan in at the gym.",
  modifier = Modifier.padding(top = 32.dp),
) }

  @JvmField
  val visitIcon: @Composable () -> Unit = { Box(contentAlignment = Alignment.Center) {
    // The icon gets a null content description, so accessibility services treat it as decorative.
    Icon(
      imageVector = Icons.Outlined.FitnessCenter,
      contentDescription = null,
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme.onPrimaryContainer,
    )
  } }
}
