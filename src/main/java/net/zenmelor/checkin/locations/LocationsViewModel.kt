package net.zenmelor.checkin.locations

import kotlinx.coroutines.flow.StateFlow

import net.zenmelor.checkin.CheckinApplication
import net.zenmelor.checkin.ui.CheckinViewModel
import net.zenmelor.checkin.ui.LoadMode
import net.zenmelor.checkin.ui.Loadable
import net.zenmelor.core.checkin.GymLocation

/** Fetches the location list on creation and on request. */
class LocationsViewModel(app: CheckinApplication) : CheckinViewModel(app) {

    private val loader = loader { api.locations() }

    /**
     * Read-only state; reloads go through load.
     */
    val state: StateFlow<Loadable<List<GymLocation>>> = loader.state

    /**
     * Must stay below the loader declaration, because initializers and init blocks run in source
     * order.
     */
    init {
        loader.load()
    }

    /** Reloads the locations with the given mode. */
    fun load(mode: LoadMode) {
        loader.load(mode)
    }
}
