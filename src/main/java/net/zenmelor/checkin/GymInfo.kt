package net.zenmelor.checkin

/** Gym branding and settings; the accent color drives the app theme. */
data class GymInfo(
    val name: String? = null,
    val accent: String? = null,
    val demo: Boolean = false,
    val timezone: String? = null,
)
