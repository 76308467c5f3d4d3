/*
 * Bottom-nav tabs: each constant ties a route object to the label, icon and tag its tab shows, and
 * declaration order sets display order.
 */
package net.zenmelor.checkin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.ui.graphics.vector.ImageVector

/** The bottom-nav tabs, in display order. */
enum class Tab(val route: Any, val label: String, val icon: ImageVector, val tag: String) {
    /**
     * Pass is first in entries with ordinal 0; moving a constant changes both its position and its
     * ordinal.
     */
    Pass(PassRoute, "Pass", Icons.Outlined.QrCode2, "tab_pass"),
    Classes(ClassesRoute, "Classes", Icons.Outlined.CalendarMonth, "tab_classes"),
    Visits(VisitsRoute, "Visits", Icons.Outlined.History, "tab_visits"),
    Locations(LocationsRoute, "Locations", Icons.Outlined.Place, "tab_locations"),
}
