/*
 * A sign-in form in two modes, email plus member code or a pass link, with a demo button under
 * both. Every field, error and mode flag is read from the view model, and edits and taps go back
 * to it. While `busy` is set, every submit and demo button is disabled, and the one matching the
 * running action shows a spinner. A sign-in counts as finished only when the view model's `done`
 * flow emits; each emission calls `onSignedIn`.
 */
package net.zenmelor.checkin.signin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import net.zenmelor.checkin.signin.SignInViewModel.Busy
import net.zenmelor.checkin.ui.checkinViewModel

/** Sign-in: email + member code, or a pass link, or the demo. */
@Composable
fun SignInScreen(onSignedIn: () -> Unit) {
    // The factory lambda receives the app and a handle and builds the view model from them.
    val vm = checkinViewModel { app, handle -> SignInViewModel(app, handle) }
    // Keyed on the view model, so the collector starts once per instance and stops when the screen
    // leaves composition; each emission on `done` triggers one navigation.
    LaunchedEffect(vm) { vm.done.collect { onSignedIn() } }
    // A single flag gates every submit and demo button, so a second action can't start while one
    // runs.
    val idle = vm.busy == null
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The width is capped at 480 dp so the form stays narrow on tablets, while the outer
        // column keeps it centred.
        Column(Modifier.widthIn(max = 480.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Sign in", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
            // Only one mode's fields are composed at a time; the other mode's values stay in the
            // view model.
            if (vm.linkMode) {
                Field(vm.link, vm::onLink, "Pass link", vm.linkError, "link", KeyboardType.Uri)
                // The spinner shows only for `Busy.Link`, but `idle` still disables this button
                // during a code or demo sign-in.
                SubmitButton("Sign in with link", vm.busy == Busy.Link, idle, "link_sign_in", vm::signInWithLink)
                TextButton({ vm.switchLinkMode(false) }, Modifier.testTag("use_code")) { Text("Use email and member code") }
            } else {
                Field(vm.email, vm::onEmail, "Email", vm.emailError, "email", KeyboardType.Email)
                // The number keyboard is only an input hint; the field still accepts any text
                // through `onCode`.
                Field(vm.code, vm::onCode, "Member code", vm.codeError, "code", KeyboardType.Number)
                SubmitButton("Sign in", vm.busy == Busy.Code, idle, "sign_in", vm::signIn)
                TextButton({ vm.switchLinkMode(true) }, Modifier.testTag("use_link")) { Text("Use a pass link instead") }
            }
            // This error belongs to the form as a whole, not to one field, and shows under
            // whichever mode is active.
            vm.formError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("form_error"))
            }
            // The demo button is available in both modes and is disabled by the same `idle` flag.
            OutlinedButton(vm::demo, Modifier.fillMaxWidth().testTag("demo"), enabled = idle) {
                if (vm.busy == Busy.Demo) Spinner() else Text("Try the demo")
            }
        }
    }
}

/**
 * Passing an error string both marks the field as in error and supplies the text under it; a null
 * error clears both.
 */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String, error: String?, tag: String, type: KeyboardType) {
    // The supporting text is tagged with the field's tag plus "_error" (for example "email_error")
    // and exists only while there is an error.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        isError = error != null,
        supportingText = error?.let { { Text(it, Modifier.testTag("${tag}_error")) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
    )
}

/**
 * `idle` controls whether the button is enabled, and `running` swaps its label for a spinner.
 */
@Composable
private fun SubmitButton(label: String, running: Boolean, idle: Boolean, tag: String, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth().testTag(tag), enabled = idle) {
        if (running) Spinner() else Text(label)
    }
}

/**
 * At 18 dp the spinner fits inside a button in place of its label.
 */
@Composable
private fun Spinner() = CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
