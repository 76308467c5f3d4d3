/*
 * Serializable argument-free object used as a type-safe navigation destination.
 */
package net.zenmelor.checkin

import kotlinx.serialization.Serializable

@Serializable
data object PassRoute
