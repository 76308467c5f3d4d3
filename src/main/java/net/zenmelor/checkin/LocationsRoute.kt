package net.zenmelor.checkin

import kotlinx.serialization.Serializable

/** Navigation destination. */
@Serializable
data object LocationsRoute
