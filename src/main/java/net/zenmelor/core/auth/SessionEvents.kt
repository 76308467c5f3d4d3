package net.zenmelor.core.auth

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** App-wide session signals: an event each time the API answers 401. */
object SessionEvents {
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    internal fun unauthorized() {
        _events.tryEmit(Unit)
    }
}
