package net.zenmelor.checkin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import net.zenmelor.core.auth.SessionEvents
import net.zenmelor.core.net.ApiException

/**
 * App-scoped session state shared across the shell: refreshing the signed-in user, the sign-out
 * action, and the exit events ([exits]) that tell the navigation layer to reset back to sign-in
 * when the user signs out or when the session is reported as ended.
 */
class SessionViewModel(private val app: CheckinApplication) : ViewModel() {

    /** What left the app, so the navigation layer can reset its back stack appropriately. */
    enum class Exit { SignedOut, Expired }

    /**
     * Buffered so exits sent before the navigation layer starts collecting are held, not lost.
     */
    private val _exits = Channel<Exit>(Channel.BUFFERED)
    /** One-shot exit events. Collect ONCE: a channel under fan-out delivers each event to only one collector. */
    val exits: Flow<Exit> = _exits.receiveAsFlow()

    var signingOut by mutableStateOf(false)
        private set

    init {
        // With a stored token, refresh the cached user right away.
        if (app.token() != null) refreshMe()

        // A session event while signed in (and not already signing out) means the session ended:
        // clear our token + cache and leave to sign-in.
        viewModelScope.launch {
            SessionEvents.events.collect {
                // signingOut skips the sign-out in progress, and a null token means the session is
                // already cleared, so neither sends Expired.
                if (!signingOut && app.token() != null) {
                    app.clearSession()
                    // trySend never suspends the collector; it fails only if the buffer is full or
                    // the channel closed.
                    _exits.trySend(Exit.Expired)
                }
            }
        }
    }

    /** Reads the current user and caches it. */
    fun refreshMe() {
        viewModelScope.launch {
            try {
                app.rememberMe(app.api.me())
            } catch (e: ApiException) {
                // Keep the session and the cached user on failure.
            }
        }
    }

    fun signOut() {
        // Repeated taps while a sign-out runs are ignored.
        if (signingOut) return
        signingOut = true
        viewModelScope.launch {
            // Server logout is best-effort; clearing the local token + cache below is what ends
            // the session for this app.
            try {
                app.api.logout()
            } catch (e: ApiException) {
            }
            // Clear before resetting signingOut, so a session event arriving afterwards finds no
            // token and sends no Expired.
            app.clearSession()
            signingOut = false
            _exits.trySend(Exit.SignedOut)
        }
    }
}
