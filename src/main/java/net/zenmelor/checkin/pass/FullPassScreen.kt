/*
 * Shows a member's check-in pass as a full-screen white page for a scanner: the name, a QR code
 * sized to the space left after system insets, the member code in large monospaced type and a
 * short hint, with a back button laid over the top-start corner. FullPassScreen first calls
 * ScannerMode, which changes window settings only while the screen stays in composition and
 * restores the saved values when it leaves. System back and the on-screen button both call the
 * same onBack callback.
 */
package net.zenmelor.checkin.pass

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Scanner mode: full-bleed white background, large QR, member code.
 * Pins brightness to max and keeps screen on while visible.
 */
@Composable
fun FullPassScreen(
    name: String,
    code: String,
    payload: String,
    onBack: () -> Unit,
) {
    // While this screen is composed, system back is intercepted and passed to the caller's onBack
    // instead of the default handling.
    BackHandler(onBack = onBack)
    ScannerMode()
    Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart) {
        BoxWithConstraints(
            Modifier.fillMaxSize().safeDrawingPadding(),
        ) {
            // The QR edge is the smaller of 75% of the width and 72% of the height inside the
            // safe-drawing area. For example, 400dp by 800dp gives min(300dp, 576dp) = 300dp, so
            // portrait is limited by width and a wide landscape window by height.
            val qrSize = minOf(maxWidth * 0.75f, maxHeight * 0.72f)
            // Converts the dp size to whole pixels at the current density so QrImage can render at
            // the size it is shown; at density 2.5, 300dp becomes 750px.
            val px = LocalDensity.current.run { qrSize.roundToPx() }
            // Vertical scrolling keeps every item reachable when the name, QR code and texts are
            // taller than the window, as in a short landscape window.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 0.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            ) {
                Text(
                    text = name,
                    color = Color.Black,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )
                QrImage(
                    payload = payload,
                    sizePx = px,
                    contentDescription = "Your check-in QR code",
                    modifier = Modifier.size(qrSize).testTag("qr_code"),
                )
                // Large monospaced member code.
                Text(
                    text = code,
                    modifier = Modifier.testTag("member_code_text"),
                    color = Color.Black,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 4.sp,
                )
                Text(
                    "Hold this up to the scanner.",
                    color = Color(0xFF444444),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // Declared after the Column in the same box, so it draws on top of the scrolling
            // content at the top-start corner.
            IconButton(
                onClick = onBack,
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp).testTag("back"),
                colors = IconButtonDefaults.iconButtonColors(contentColor = Color.Black),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        }
    }
}

@Composable
private fun ScannerMode() {
    // Without an Activity there is no window to adjust, so no-op.
    val activity = LocalActivity.current ?: return
    // Keyed on the activity, so the settings are applied once per activity and undone in onDispose
    // when the screen leaves composition or the activity changes.
    DisposableEffect(activity) {
        val window = activity.window
        val attrs = window.attributes
        // Saves the previous brightness so onDispose can put it back.
        val oldBrightness = attrs.screenBrightness
        attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        // Assigning the attributes back to the window is what applies the brightness change.
        window.attributes = attrs
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Switch status + nav bars to dark icons so they're visible against the white pass.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Saves the current bar icon appearance so it can be restored on dispose.
        val oldLightStatus = controller.isAppearanceLightStatusBars
        val oldLightNav = controller.isAppearanceLightNavigationBars
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true

        onDispose {
            // Reads the window's current attributes at dispose time and changes only the
            // brightness, so other attribute changes made in the meantime are kept.
            val restore = window.attributes
            restore.screenBrightness = oldBrightness
            window.attributes = restore
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            controller.isAppearanceLightStatusBars = oldLightStatus
            controller.isAppearanceLightNavigationBars = oldLightNav
        }
    }
}
