/*
 * Argument-free serializable singleton, so one shared instance serves as the sign-in route.
 */
package net.zenmelor.checkin

import kotlinx.serialization.Serializable

@Serializable
data object SignInRoute
