package net.zenmelor.core.common

import kotlinx.serialization.Serializable

/** One page of a paged list, and whether another follows it. */
@Serializable
data class Page<T>(val data: List<T>, val hasMore: Boolean)
