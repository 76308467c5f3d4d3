package net.zenmelor.checkin.ui

import net.zenmelor.core.net.ApiError

/**
 * One loadable resource: a headline [value] plus non-blocking status. A
 * background [refreshing] keeps existing data on screen instead of flashing a
 * spinner (stale-while-revalidate).
 */
data class Loadable<T>(
    val value: T? = null,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val error: ApiError? = null,
)
