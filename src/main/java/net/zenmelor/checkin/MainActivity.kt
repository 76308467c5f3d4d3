/*
 * Sets up the activity's Compose content by getting a SessionViewModel built from the
 * CheckinApplication and theming the UI with the gym's accent color. The application's gym state
 * flow feeds both the theme and CheckinRoot, so a new accent re-themes the screen.
 */
package net.zenmelor.checkin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.compose.viewModel
import net.zenmelor.checkin.ui.FallbackAccent
import net.zenmelor.core.ui.RiftTheme
import net.zenmelor.core.ui.parseHexColor

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Throws ClassCastException unless the running Application is a CheckinApplication.
        val app = application as CheckinApplication
        setContent {
            val session: SessionViewModel = viewModel(
                factory = viewModelFactory {
                    // The factory reads the Application from the creation extras, and viewModel()
                    // keeps the instance scoped to this activity across configuration changes.
                    initializer {
                        val application =
                            this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CheckinApplication
                        SessionViewModel(application)
                    }
                },
            )
            // Theme with the gym's accent color, falling back to the default accent.
            val gym by app.gym.collectAsStateWithLifecycle()
            // Parsing reruns only when the accent string changes, not on every recomposition.
            val accent = remember(gym.accent) { parseHexColor(gym.accent, FallbackAccent) }
            RiftTheme(accentColor = accent) {
                CheckinRoot(app, session, gym)
            }
        }
    }
}
