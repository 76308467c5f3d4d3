/*
 * Holds composable lambdas in object fields, so each is built once and the same instance is reused
 * wherever it is passed. The three destination lambdas each render one screen and ignore their
 * back-stack entry; the other two are small pieces of chrome.
 */
package net.zenmelor.checkin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import net.zenmelor.checkin.classes.ClassesScreen
import net.zenmelor.checkin.locations.LocationsScreen
import net.zenmelor.checkin.visits.VisitsScreen

internal object ComposableSingletonsCheckinRootKt {
   /**
    * The receiver and parameter match a navigation destination's content slot; the entry is never
    * read, so no route arguments reach the screen.
    */
   val classesDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
      ClassesScreen()
   }

   val visitsDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
      VisitsScreen()
   }

   val locationsDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
      LocationsScreen()
   }

   /**
    * "Menu" is the icon's content description for accessibility, not visible text.
    */
   val menuIcon: @Composable () -> Unit = {
      Icon(Icons.Outlined.MoreVert, "Menu")
   }

   /**
    * onSecondaryContainer is the colour paired with a secondaryContainer surface behind this text.
    */
   val demoBanner: @Composable () -> Unit = {
      Text(
         "Demo account. Data resets every hour.",
         modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
         style = MaterialTheme.typography.bodyMedium,
         color = MaterialTheme.colorScheme.onSecondaryContainer,
      )
   }
}
