/*
 * Keeps shared, fixed composable content for the pass screen: the inside of a button that shows a
 * QR-code icon beside "Show my pass", and the inside of a card asking the user to sign a waiver at
 * the kiosk.
 */
package net.zenmelor.checkin.pass

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Runs in a row scope, so the 20 dp icon, the 8 dp gap and the label sit side by side. The icon
 * has a null content description, so screen readers announce only the label.
 */
internal val ShowPassButtonContentLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.QrCode2, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text("Show my pass")
}

/**
 * Runs in the card's column scope but wraps everything in one padded row, so the icon is centred
 * vertically against the two-line text block.
 */
@Suppress("ObjectPropertyNaming") internal val WaiverCardContentLambda: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Draw, contentDescription = null)
        Spacer(Modifier.width(12.dp))
        // The nested column stacks the semibold title above the body text, to the right of the
        // icon.
        Column {
            Text("Sign the waiver at the kiosk", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text("You need a signed waiver before your next visit.", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
