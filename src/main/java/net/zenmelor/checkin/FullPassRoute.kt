/*
 * Serializable route whose three required string fields travel as its arguments.
 */
package net.zenmelor.checkin

import kotlinx.serialization.Serializable

@Serializable
data class FullPassRoute(
    val name: String,
    val code: String,
    val payload: String,
)
