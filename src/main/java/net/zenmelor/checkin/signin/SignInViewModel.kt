package net.zenmelor.checkin.signin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import net.zenmelor.checkin.CheckinApplication
import net.zenmelor.checkin.ui.CheckinViewModel
import net.zenmelor.core.checkin.CheckinAuthResponse
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException

/**
 * Sign-in state.
 *
 * Holds the email, member code, and pass-link drafts (the email and the chosen form are kept in
 * the [SavedStateHandle]), validates each form locally before a request goes out (no round-trip
 * for an empty field), signs in through [api], and stores the session token via
 * [CheckinApplication.saveToken] on success. [done] fires once the member's been signed in through
 * any path so the caller can move on.
 *
 * The three sign-in paths (member code, pass link, demo) share one in-flight gate via
 * [busy]: while any of them is running, none of the others can start. [Busy] tells which submit
 * button is running.
 */
class SignInViewModel(app: CheckinApplication, private val handle: SavedStateHandle) : CheckinViewModel(app) {

    var email by mutableStateOf(handle.get<String>(KEY_EMAIL) ?: "")
        private set
    /**
     * Not kept in the SavedStateHandle, so unlike email these drafts are lost if the process is
     * recreated.
     */
    var code by mutableStateOf("")
        private set
    var link by mutableStateOf("")
        private set

    /**
     * Whether the link form is showing instead of the default email + member-code form.
     * Kept in the [SavedStateHandle] like [email], so a configuration change doesn't drop the
     * member back to the default form.
     */
    var linkMode by mutableStateOf(handle.get<Boolean>(KEY_LINK_MODE) ?: false)
        private set

    /** Which submit button, if any, is running: At most one at a time. */
    var busy by mutableStateOf<Busy?>(null)
        private set

    // Per-field messages surfaced by both a local empty/blank check *and* a backend validation
    // error (which can speak for any field by key), plus a top-level [formError] for anything
    // that isn't field-specific.
    var emailError by mutableStateOf<String?>(null)
        private set
    var codeError by mutableStateOf<String?>(null)
        private set
    var linkError by mutableStateOf<String?>(null)
        private set
    var formError by mutableStateOf<String?>(null)
        private set

    /**
     * Buffered, so the trySend in run succeeds while no collector is active; the event waits until
     * the screen collects it, and each one is received once.
     */
    private val _done = Channel<Unit>(Channel.BUFFERED)
    val done: Flow<Unit> = _done.receiveAsFlow()

    fun onEmail(v: String) {
        // Trimmed on every edit, so the field and the saved value never hold leading or trailing
        // spaces.
        email = v.trim()
        handle[KEY_EMAIL] = email
        emailError = null
        formError = null
    }

    fun onCode(v: String) {
        code = v
        codeError = null
        formError = null
    }

    fun onLink(v: String) {
        link = v
        linkError = null
        formError = null
    }

    /**
     * Flips between the default email + member-code form and the pass-link form.
     * Persists the choice in the [SavedStateHandle] so a configuration change keeps it; clears
     * any inline errors from the previous form so a stale validation message doesn't linger
     * after the member switches forms.
     */
    fun switchLinkMode(on: Boolean) {
        linkMode = on
        handle[KEY_LINK_MODE] = on
        clearErrors()
    }

    /** Member-code sign-in. Validates both fields locally before any network call. */
    fun signIn() {
        if (busy != null) return
        clearErrors()
        emailError = if (email.isBlank()) "Enter your email." else null
        codeError = if (code.isBlank()) "Enter your member code." else null
        if (emailError != null || codeError != null) return

        // Only spaces are stripped from the code sent; the draft itself keeps whatever was typed.
        run(Busy.Code) { api.login(email, code.replace(" ", ""), app.deviceName) }
    }

    /**
     * Pass-link sign-in. [extractPassToken] normalizes whatever was pasted (a full URL from any
     * host, or the bare token) down to the token.
     */
    fun signInWithLink() {
        if (busy != null) return
        clearErrors()

        val token = extractPassToken(link)
        if (token == null) {
            // A blank field and a malformed link get different messages; both stop before any
            // request.
            linkError = if (link.isBlank()) "Paste your pass link." else "That doesn't look like a pass link."
            return
        }

        run(Busy.Link) { api.loginWithPass(token, app.deviceName) }
    }

    /** Demo sign-in, passing this device's name. */
    fun demo() {
        if (busy != null) return
        clearErrors()
        run(Busy.Demo) { api.demo(app.deviceName) }
    }

    private fun clearErrors() {
        emailError = null
        codeError = null
        linkError = null
        formError = null
    }

    /**
     * Runs [call], saves the session token it returns, and clears the code and link drafts.
     * Maps [ApiException]s to [formError] (or, for a validation error, to the matching field)
     * rather than swallowing them: the screen only ever needs to show a message, never unwrap a
     * typed error.
     */
    private fun run(kind: Busy, call: suspend () -> CheckinAuthResponse) {
        // Set before launching, so a second tap before the coroutine starts is already refused by
        // the busy check.
        busy = kind
        viewModelScope.launch {
            try {
                val auth = call()
                app.saveToken(auth.token)
                // Drafts are cleared only on success; after a failure they stay for a retry.
                code = ""
                link = ""
                _done.trySend(Unit)
            } catch (e: ApiException) {
                val error = e.error
                // A validation error can address any of this screen's drafts by key; surface it
                // on the matching field rather than as a generic top-level message. If nothing
                // maps onto the path underway, fall through to formError instead, so an error is
                // never silently dropped.
                if (error is ApiError.Validation && kind != Busy.Demo) {
                    // All three fields take whatever the error holds, even those of the other
                    // form, but only the current path's fields count as handled below.
                    emailError = error.fieldError("email")
                    codeError = error.fieldError("code")
                    linkError = error.fieldError("pass_token")

                    // For example, a "pass_token" error on the code path fills linkError yet
                    // leaves handled false, so formError is shown too.
                    val handled = when (kind) {
                        Busy.Link -> linkError != null
                        else -> emailError != null || codeError != null
                    }

                    if (!handled) formError = error.userMessage
                } else {
                    formError = error.userMessage
                }
            } finally {
                // Runs on success, failure or cancellation, so the buttons never stay locked;
                // exceptions other than ApiException still propagate.
                busy = null
            }
        }
    }

    private companion object {
        const val KEY_EMAIL = "email"
        const val KEY_LINK_MODE = "link_mode"
    }

    /** Which submit button is running. */
    enum class Busy { Code, Link, Demo }
}
