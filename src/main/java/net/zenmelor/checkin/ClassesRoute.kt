/*
 * Argument-free serializable route singleton; as a data object it prints its own name.
 */
package net.zenmelor.checkin

import kotlinx.serialization.Serializable

@Serializable data object ClassesRoute
