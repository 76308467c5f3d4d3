/*
 * Shows messages as snackbars from plain, non-suspending code by launching each one in the given
 * scope.
 */
package net.zenmelor.checkin.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shows one-off messages as snackbars. */
class Messenger(private val snackbar: SnackbarHostState, private val scope: CoroutineScope) {
    fun show(text: String) {
        // `showSnackbar` suspends until the snackbar is dismissed. `SnackbarHostState` shows one
        // snackbar at a time, so a second launched call waits its turn.
        scope.launch { snackbar.showSnackbar(text) }
    }
}
