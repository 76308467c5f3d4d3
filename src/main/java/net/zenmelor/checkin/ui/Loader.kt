/*
 * Runs a fetch in the given scope and publishes its progress as a Loadable StateFlow. Each load
 * call cancels the previous job, sets flags according to the LoadMode, then replaces the state
 * with the result, or on ApiException with the error or the kept old value.
 */
package net.zenmelor.checkin.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException

/**
 * Runs a one-shot fetch with stale-while-revalidate semantics. On an error
 * while there is no data yet, the state carries the error; otherwise the old
 * data stays and [onError] is told (unless the mode is [LoadMode.Quiet]).
 */
class Loader<T>(
    private val scope: CoroutineScope,
    private val onError: (ApiError) -> Unit,
    private val onSuccess: (T) -> Unit,
    private val fetch: suspend () -> T,
) {
    /**
     * Loading is already true before load is first called.
     */
    private val _state = MutableStateFlow(Loadable<T>(loading = true))
    val state: StateFlow<Loadable<T>> = _state.asStateFlow()

    private var job: Job? = null

    fun load(mode: LoadMode = LoadMode.Initial) {
        // Cancelling keeps a slower, older fetch from overwriting a newer result.
        job?.cancel()
        _state.update {
            when (mode) {
                LoadMode.Initial -> it.copy(loading = it.value == null, error = null)
                LoadMode.Refresh -> it.copy(
                    loading = it.value == null,
                    refreshing = it.value != null,
                    error = null,
                )
                LoadMode.Quiet -> it
            }
        }
        job = scope.launch {
            try {
                val v = fetch()
                onSuccess(v)
                // A success replaces the whole state, clearing loading, refreshing and error.
                _state.value = Loadable(value = v)
            } catch (e: ApiException) {
                // With no data yet, the error is stored in the state rather than sent to onError,
                // so even Quiet mode shows it.
                if (_state.value.value == null) {
                    _state.value = Loadable(error = e.error)
                } else {
                    _state.update { it.copy(loading = false, refreshing = false) }
                    if (mode != LoadMode.Quiet) onError(e.error)
                }
            }
        }
    }
}
