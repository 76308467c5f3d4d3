package net.zenmelor.checkin.pass

import net.zenmelor.core.checkin.CheckinMe
import net.zenmelor.core.checkin.Pass

/** Everything the pass screen renders. */
data class PassHome(
    val me: CheckinMe,
    val pass: Pass,
)
