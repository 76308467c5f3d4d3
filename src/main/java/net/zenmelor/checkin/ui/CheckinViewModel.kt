/*
 * Base for check-in view models: subclasses get a one-off message stream and Loader and Pager
 * factories bound to viewModelScope, with fetch failures routed through showError into that
 * stream. Because the stream comes from receiveAsFlow, each message reaches only one collector.
 */
package net.zenmelor.checkin.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import net.zenmelor.checkin.CheckinApplication
import net.zenmelor.core.checkin.CheckinApi
import net.zenmelor.core.common.Page
import net.zenmelor.core.net.ApiError

/** Shared base: a message channel for one-off messages and typed loaders/pagers. */
abstract class CheckinViewModel(val app: CheckinApplication) : ViewModel() {
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    val api: CheckinApi get() = app.api

    protected fun say(text: String) {
        // trySend never suspends; if the buffer is full, the message is dropped.
        _messages.trySend(text)
    }

    protected fun showError(error: ApiError) {
        // Unauthorized errors produce no message.
        if (error !is ApiError.Unauthorized) say(error.userMessage)
    }

    protected fun <T> loader(
        onSuccess: (T) -> Unit = {},
        fetch: suspend () -> T,
    ) = Loader(viewModelScope, ::showError, onSuccess, fetch)

    protected fun <T> pager(key: (T) -> Any, fetch: suspend (Int) -> Page<T>) =
        Pager(viewModelScope, ::showError, key, fetch)
}
