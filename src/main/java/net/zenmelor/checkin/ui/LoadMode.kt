package net.zenmelor.checkin.ui

/** How a (re)load should present itself. */
enum class LoadMode {
    /** Spinner if there's no data yet. */
    Initial,

    /** Keep data on screen and mark it as refreshing; replace it when the
     *  fetch returns. */
    Refresh,

    /** No UI change at all. */
    Quiet,
}
