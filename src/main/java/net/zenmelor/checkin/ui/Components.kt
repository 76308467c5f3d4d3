package net.zenmelor.checkin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.zenmelor.core.ui.ErrorState
import net.zenmelor.core.ui.LoadingState
import net.zenmelor.core.ui.parseHexColor
import net.zenmelor.core.ui.readableOn

/**
 * Shared building blocks: the messenger, loading/error states and paging.
 */

fun Modifier.tagsAsIds(): Modifier = semantics { testTagsAsResourceId = true }

/**
 * Reading this without a provider above it throws.
 */
val LocalMessenger = staticCompositionLocalOf<Messenger> { error("No Messenger provided") }

/** Shows the view-model's messages through the current [Messenger]. */
@Composable
fun CollectMessages(vm: CheckinViewModel) {
    val messenger = LocalMessenger.current
    // Keyed only on `vm`, so the collector keeps the first `Messenger` it read until the
    // view-model changes.
    LaunchedEffect(vm) { vm.messages.collect { messenger.show(it) } }
}

/** A `Loadable` gate: shows content once loaded, otherwise the error or loading state. */
@Composable
fun <T> LoadableContent(
    state: Loadable<T>,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit,
) {
    val value = state.value
    when {
        // A value wins over an error, so earlier content stays visible when a later load fails.
        value != null -> content(value)
        state.error != null -> ErrorState(state.error.userMessage, onRetry, modifier)
        else -> LoadingState(modifier)
    }
}

/**
 * Gate for [Paged] lists: show the first-page loading/error state, then render
 * content (footer lives in the list).
 */
@Composable
fun <T> PagedGate(state: Paged<T>, onRetry: () -> Unit, content: @Composable () -> Unit) {
    val error = state.error
    when {
        // An error only replaces the list before the first page has loaded; later failures are
        // shown by the footer through `moreFailed`.
        error != null && !state.loaded -> ErrorState(error.userMessage, onRetry)
        !state.loaded -> LoadingState()
        else -> content()
    }
}

/**
 * Infinite-scroll footer for a [Paged] list. Fetches the next page whenever the
 * page counter changes (runs once on composition too). On failure it renders a
 * retry button instead.
 */
fun <T> LazyListScope.pagingFooter(state: Paged<T>, onLoadMore: () -> Unit) {
    // With no more pages the footer item is dropped entirely, which also stops any further
    // automatic loads.
    if (!state.hasMore) return
    item(key = "paging_footer") {
        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            if (state.moreFailed) {
                OutlinedButton(onClick = onLoadMore) { Text("Couldn't load more — retry") }
            } else {
                // Keyed on the page counter, so each page that arrives while the footer is still
                // composed starts the next fetch. A lazy list composes the footer only near the
                // end of scrolling, so loading follows the scroll. After a failure this effect
                // leaves composition, and only the retry button loads again.
                LaunchedEffect(state.page) { onLoadMore() }
                CircularProgressIndicator(Modifier.size(28.dp))
            }
        }
    }
}

/** Fallback accent color. */
val FallbackAccent = Color(0xFFE8622C)

/** A colored dot from a hex string, falling back to the theme's primary color. */
@Composable
fun ColorDot(hex: String?, modifier: Modifier = Modifier, size: Dp = 12.dp) {
    val fallback = MaterialTheme.colorScheme.primary
    Box(modifier.size(size).clip(CircleShape).background(parseHexColor(hex, fallback)))
}

/** Rounded label chip. */
@Composable
fun Pill(text: String, modifier: Modifier = Modifier, color: Color? = null) {
    val bg = color ?: MaterialTheme.colorScheme.secondaryContainer
    // A custom background gets a contrasting text color.
    val fg = color?.let { readableOn(it) }
        ?: MaterialTheme.colorScheme.onSecondaryContainer
    // `RoundedCornerShape(50)` is 50 percent of the height, which gives fully round ends.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = bg,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            color = fg,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
fun ListDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}
