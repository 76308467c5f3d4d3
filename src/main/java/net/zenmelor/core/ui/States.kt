/*
 * Provides reusable Compose pieces for a screen's load states: a message with Retry, a centred
 * spinner, an empty-list note and a pull-to-refresh wrapper. It also has an avatar that fetches a
 * photo off the main thread and shows initials until the photo arrives or when it fails. Where a
 * composable takes a `modifier`, the caller's modifier comes first in the chain and the
 * component's own sizing and tags are added after it. Test tags such as "error_state", "retry",
 * "loading" and "avatar" give UI tests fixed handles.
 */
package net.zenmelor.core.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A failed load: the message and a Retry button. */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // The state fills the space it is given and centres its content vertically through the
    // arrangement's alignment.
    Column(
        modifier.fillMaxSize().padding(24.dp).testTag("error_state"),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
        // Retry only calls back; reloading is up to the caller.
        Button(onClick = onRetry, modifier = Modifier.testTag("retry")) { Text("Retry") }
    }
}

@Composable
fun LoadingState(modifier: Modifier = Modifier) {
    // The spinner is centred in whatever space the caller gives it.
    Box(modifier.fillMaxSize().testTag("loading"), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** An empty list's title and a line under it. */
@Composable
fun EmptyState(title: String, body: String, modifier: Modifier = Modifier) {
    // This state fills the width only, not the height, so it can sit inside a scrolling list.
    Column(
        modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text(
            body,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Pull to refresh around a list or a scrolling column. */
@Composable
fun RefreshableBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // A thin pass-through; the caller owns `refreshing` and must clear it when its reload ends.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = modifier, content = content)
}

/** The member's photo once it loads, else their initials ([labelOverride] first) in a circle. */
@Composable
fun InitialsAvatar(name: String, photoUrl: String?, size: Dp, labelOverride: String? = null) {
    // The state starts as null and restarts whenever `photoUrl` changes, so initials show until a
    // photo decodes.
    val photo by produceState<ImageBitmap?>(null, photoUrl) {
        value = photoUrl?.let { url ->
            withContext(Dispatchers.IO) {
                // Any failure gives null and falls back to initials: a bad URL, a network error,
                // or data that `decodeStream` can't decode (it returns null).
                runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
            }
        }
    }
    val modifier = Modifier.size(size).clip(CircleShape).testTag("avatar")
    // The early `return` stops the initials from being drawn under a loaded photo.
    photo?.let {
        Image(it, contentDescription = name, modifier = modifier, contentScale = ContentScale.Crop)
        return
    }
    // A blank override is ignored. Otherwise the first letter of up to two words is used, so "jo
    // ann smith" gives "JA"; a blank name gives an empty label.
    val initials = labelOverride?.takeIf { it.isNotBlank() }
        ?: name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
    Surface(modifier, color = MaterialTheme.colorScheme.primaryContainer) {
        Box(contentAlignment = Alignment.Center) {
            // The text is sized at 40% of the avatar's size, so a 40 dp avatar gets 16 sp text.
            Text(initials, fontWeight = FontWeight.SemiBold, fontSize = (size.value * 0.4f).sp)
        }
    }
}
