/*
 * Keeps one shared composable for a lazy list item that shows an empty-state message telling the
 * user to ask the front desk.
 */
package net.zenmelor.checkin.locations

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.zenmelor.core.ui.EmptyState

/**
 * The 32 dp top padding pushes the message down from the list's top edge.
 */
internal val EmptyLocationsLambda: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        title = "No locations to show",
        body = "Ask at the front desk where you can train.",
        modifier = Modifier.padding(top = 32.dp),
    )
}
