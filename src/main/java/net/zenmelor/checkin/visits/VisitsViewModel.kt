/*
 * Exposes the user's visits as paged state, starting the first load on creation and letting the
 * screen reload or fetch further pages.
 */
package net.zenmelor.checkin.visits

import java.time.ZoneId

import kotlinx.coroutines.flow.StateFlow

import net.zenmelor.checkin.CheckinApplication
import net.zenmelor.checkin.ui.CheckinViewModel
import net.zenmelor.checkin.ui.LoadMode
import net.zenmelor.checkin.ui.Paged
import net.zenmelor.checkin.ui.Pager
import net.zenmelor.core.checkin.Visit

class VisitsViewModel(app: CheckinApplication) : CheckinViewModel(app) {
  /**
   * Each page is fetched from api.visits with the page value and 20, and items are keyed by their
   * id.
   */
  private val pager: Pager<Visit> = pager<Visit>(
    key = { it.id },
    fetch = { page -> api.visits(page, 20) },
  )

  val state: StateFlow<Paged<Visit>> = pager.state
  val zone: ZoneId get() = app.zone

  init {
    pager.reload()
  }

  fun reload(mode: LoadMode) = pager.reload(mode)
  fun loadMore() = pager.loadMore()
}
