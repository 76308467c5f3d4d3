/*
 * Lets a composable obtain a view model from a plain lambda: the factory reads the application and
 * a saved-state handle from the creation extras, and viewModel caches the result in the current
 * owner.
 */
package net.zenmelor.checkin.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import net.zenmelor.checkin.CheckinApplication

/**
 * Obtains a `viewModel` whose factory hands `create` the application
 * and a `SavedStateHandle` built from the creation extras.
 */
@Composable
inline fun <reified VM : ViewModel> checkinViewModel(
    noinline create: (CheckinApplication, SavedStateHandle) -> VM,
): VM {
    val factory = viewModelFactory {
        initializer {
            // Throws if the extras carry no application or carry an application of another type.
            create(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CheckinApplication, createSavedStateHandle())
        }
    }
    return viewModel(factory = factory)
}
