/*
 * Holds the profile and pass as one loadable state, fetching both from the API together and
 * starting the first load as soon as the view model is built.
 */
package net.zenmelor.checkin.pass

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow

import net.zenmelor.checkin.CheckinApplication
import net.zenmelor.checkin.ui.CheckinViewModel
import net.zenmelor.checkin.ui.LoadMode
import net.zenmelor.checkin.ui.Loadable
import net.zenmelor.checkin.ui.Loader

class PassViewModel(app: CheckinApplication) : CheckinViewModel(app) {

    private val loader = loader({ app.rememberMe(it.me) }) {
        // coroutineScope runs both requests at the same time. If either one fails, the other is
        // cancelled and the error propagates out of the scope.
        coroutineScope {
            val me = async { api.me() }
            val pass = async { api.pass() }
            PassHome(me = me.await(), pass = pass.await())
        }
    }

    /** The profile and its pass, as a loadable state. */
    val state: StateFlow<Loadable<PassHome>> = loader.state

    init { loader.load() }

    fun load(mode: LoadMode) = loader.load(mode)
}
