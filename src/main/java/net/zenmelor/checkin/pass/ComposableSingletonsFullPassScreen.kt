/*
 * Keeps one shared composable that draws a close icon labelled "Close" for screen readers.
 */
package net.zenmelor.checkin.pass

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val CloseIconLambda: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, contentDescription = "Close")
}
