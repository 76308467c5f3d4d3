package net.zenmelor.checkin.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.zenmelor.core.common.Page
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException

/**
 * A paged list as the screen shows it. [items] keep the order they came in, one per key across
 * pages; [page] counts the pages loaded; [error] is a failed first page, [moreFailed] a failed
 * later one (the items stay).
 */
data class Paged<T>(
    val items: List<T> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = false,
    val loaded: Boolean = false,
    val error: ApiError? = null,
    val moreFailed: Boolean = false,
    val refreshing: Boolean = false,
)

/**
 * Loads a paged list one page at a time (pages count from 1). A reload starts over from the first
 * page; errors after the first page reach [onError] as [Loader]'s do.
 */
class Pager<T>(
    private val scope: CoroutineScope,
    private val onError: (ApiError) -> Unit,
    private val key: (T) -> Any,
    private val fetch: suspend (Int) -> Page<T>,
) {
    private val _state = MutableStateFlow(Paged<T>())
    val state: StateFlow<Paged<T>> = _state.asStateFlow()

    private var job: Job? = null

    fun reload(mode: LoadMode = LoadMode.Initial) {
        // A reload replaces whatever is loading, so an older page cannot land after it.
        job?.cancel()
        _state.update {
            when (mode) {
                LoadMode.Initial -> it.copy(error = null)
                LoadMode.Refresh -> it.copy(error = null, refreshing = it.loaded)
                LoadMode.Quiet -> it
            }
        }
        job = scope.launch {
            try {
                val first = fetch(1)
                _state.value = Paged(
                    items = first.data.distinctBy(key),
                    page = 1,
                    hasMore = first.hasMore,
                    loaded = true,
                )
            } catch (e: ApiException) {
                if (!_state.value.loaded) {
                    _state.value = Paged(error = e.error)
                } else {
                    _state.update { it.copy(refreshing = false) }
                    if (mode != LoadMode.Quiet) onError(e.error)
                }
            }
        }
    }

    /** Fetches the page after the last one loaded; a no-op while loading or at the end. */
    fun loadMore() {
        val current = _state.value
        if (job?.isActive == true || !current.loaded || !current.hasMore) return
        _state.update { it.copy(moreFailed = false) }
        job = scope.launch {
            try {
                val next = fetch(current.page + 1)
                _state.update { s ->
                    val seen = s.items.mapTo(HashSet(), key)
                    s.copy(
                        items = s.items + next.data.filter { seen.add(key(it)) },
                        page = s.page + 1,
                        hasMore = next.hasMore,
                    )
                }
            } catch (e: ApiException) {
                _state.update { it.copy(moreFailed = true) }
                onError(e.error)
            }
        }
    }
}
