/*
 * Builds the app's screen tree: a navigation host whose start screen depends on whether a stored
 * token exists, inside a scaffold whose top and bottom bars appear only on tab destinations. One
 * Messenger wraps a single snackbar host and is handed to every screen through LocalMessenger.
 * Session exit events clear the back stack toward sign-in, and a completed sign-in clears it
 * toward the pass screen. The current tab is worked out from the back stack entry on each
 * recomposition, so the bars, the tab clicks and the snackbar padding all follow that one value.
 */
package net.zenmelor.checkin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute

import net.zenmelor.checkin.pass.FullPassScreen
import net.zenmelor.checkin.pass.PassScreen
import net.zenmelor.checkin.signin.SignInScreen
import net.zenmelor.checkin.ui.LocalMessenger
import net.zenmelor.checkin.ui.Messenger
import net.zenmelor.checkin.ui.tagsAsIds
import net.zenmelor.core.checkin.Pass

/**
 * The navigation graph: a sign-in gate in front of a bottom-nav scaffold.
 * Every [SessionViewModel.exits] event sends the member back to sign-in; an
 * expired session also shows a message.
 */
@Composable
fun CheckinRoot(app: CheckinApplication, session: SessionViewModel, gym: GymInfo) {
    val nav = rememberNavController()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val messenger = remember { Messenger(snackbar, scope) }
    // Computed once and never re-keyed, so a later token change does not swap the start
    // destination; after the first frame, only navigation calls move between sign-in and the pass.
    val start = remember { if (app.token() != null) PassRoute else SignInRoute }

    // Keyed on session, so the collector restarts only when a different view model instance is
    // passed. It is cancelled when this composable leaves composition.
    LaunchedEffect(session) {
        session.exits.collect { exit ->
            nav.navigate(SignInRoute) {
                // Popping to the graph id inclusively empties the whole back stack, so Back on
                // sign-in leaves the app instead of returning to a signed-out tab.
                popUpTo(nav.graph.id) { inclusive = true }
                launchSingleTop = true
            }
            // Only Expired gets a message; any other exit navigates silently.
            if (exit == SessionViewModel.Exit.Expired) {
                messenger.show("Your session ended. Sign in again.")
            }
        }
    }

    val entry by nav.currentBackStackEntryAsState()
    // The first Tab whose route class appears anywhere in the current destination's hierarchy, or
    // null when none matches, for example before any entry exists. Null hides both bars and makes
    // the snackbar pad for the navigation bar itself.
    val tab = Tab.entries.firstOrNull { t ->
        entry?.destination?.hierarchy?.any { it.hasRoute(t.route::class) } == true
    }

    CompositionLocalProvider(LocalMessenger provides messenger) {
        // The scaffold content gets no window insets of its own. The snackbar gets
        // none either while the bottom bar is shown, and pads for the navigation
        // bar when it is absent.
        val noInsets = WindowInsets(left = 0)
        Scaffold(
            modifier = Modifier.tagsAsIds(),
            topBar = { if (tab != null) MainTopBar(session, gym) },
            bottomBar = {
                if (tab != null) {
                    NavigationBar {
                        Tab.entries.forEach { t ->
                            val selected = t == tab
                            // Keyed on the tab, the current tab and the controller, so each item
                            // keeps the same lambda across recompositions until one of them
                            // changes.
                            val onClick = remember(t, tab, nav) {
                                {
                                    // Tapping the tab already shown does nothing, leaving its
                                    // stack as it is.
                                    if (t != tab) {
                                        nav.navigate(t.route) {
                                            // Saving state while popping back to PassRoute, and
                                            // restoring it on arrival, keeps each tab's own stack.
                                            // For example, going Classes to Visits to Classes
                                            // brings back whatever was open under Classes.
                                            popUpTo(PassRoute) { saveState = true }
                                            launchSingleTop = true
                                            restoreState = true
                                        }
                                    }
                                }
                            }
                            NavigationBarItem(
                                selected = selected,
                                onClick = onClick,
                                icon = { Icon(t.icon, contentDescription = null) },
                                modifier = Modifier.testTag(t.tag),
                                label = { Text(t.label) },
                            )
                        }
                    }
                }
            },
            snackbarHost = {
                SnackbarHost(
                    snackbar,
                    modifier = Modifier.windowInsetsPadding(
                        if (tab != null) noInsets else WindowInsets.navigationBars,
                    ),
                )
            },
            contentWindowInsets = noInsets,
        ) { padding ->
            NavHost(
                navController = nav,
                startDestination = start,
                modifier = Modifier.padding(padding)
                    .consumeWindowInsets(padding),
            ) {
                composable<SignInRoute> {
                    // Keyed on session and nav, so the callback only captures the current
                    // instances.
                    val onSignedIn = remember(session, nav) {
                        {
                            // Fetch the member before navigating to the pass.
                            session.refreshMe()
                            // Clearing the graph inclusively drops sign-in from the stack, so Back
                            // on the pass does not return to it.
                            nav.navigate(PassRoute) {
                                popUpTo(nav.graph.id) { inclusive = true }
                                launchSingleTop = true
                            }
                        }
                    }
                    SignInScreen(onSignedIn = onSignedIn)
                }
                composable<PassRoute> {
                    // The pass's name, code and QR payload travel as route arguments, so the
                    // full-pass screen needs no shared state and is rebuilt from them through
                    // toRoute.
                    val onPass = remember(nav) {
                        { pass: Pass ->
                            nav.navigate(
                                FullPassRoute(pass.name, pass.code, pass.qrPayload),
                            ) {
                                // Repeated taps must not stack duplicate pass screens.
                                launchSingleTop = true
                            }
                        }
                    }
                    PassScreen(onShowPass = onPass)
                }
                composable<ClassesRoute>(content = ComposableSingletonsCheckinRootKt.classesDestination)
                composable<VisitsRoute>(content = ComposableSingletonsCheckinRootKt.visitsDestination)
                composable<LocationsRoute>(content = ComposableSingletonsCheckinRootKt.locationsDestination)
                composable<FullPassRoute> { backStack ->
                    val route = backStack.toRoute<FullPassRoute>()
                    // popBackStack returns a Boolean, so it is wrapped to match the () -> Unit
                    // parameter.
                    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
                    FullPassScreen(
                        name = route.name,
                        code = route.code,
                        payload = route.payload,
                        onBack = onBack,
                    )
                }
            }
        }
    }
}

/**
 * The main surfaces' top bar: the gym name on the left (the app name when the gym
 * has none), and a menu with Sign out on the right. Demo sessions get a banner
 * below the bar.
 */
@Composable
private fun MainTopBar(session: SessionViewModel, gym: GymInfo) {
    // Saveable so the open menu survives configuration changes.
    var menuOpen by rememberSaveable { mutableStateOf(false) }
    Column {
        TopAppBar(
            title = {
                Text(
                    text = gym.name ?: "Northpeak Check-in",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            actions = {
                val onOpen = remember { { menuOpen = true } }
                IconButton(onClick = onOpen, modifier = Modifier.testTag("menu")) {
                    // The icon sits inside the IconButton, so the button's tag and click area
                    // cover it.
                    ComposableSingletonsCheckinRootKt.menuIcon()
                }
                val onDismiss = remember { { menuOpen = false } }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = onDismiss,
                    modifier = Modifier.tagsAsIds(),
                ) {
                    // Keyed on session only, because menuOpen is a delegated state that the lambda
                    // writes through.
                    val onSignOut = remember(session) {
                        {
                            // The menu is closed before signOut runs, so it never stays open while
                            // the sign-out proceeds.
                            menuOpen = false
                            session.signOut()
                        }
                    }
                    // Disabled while session.signingOut is true, so extra taps cannot start a
                    // second sign-out, and the label switches to show progress.
                    DropdownMenuItem(
                        text = { Text(if (session.signingOut) "Signing out..." else "Sign out") },
                        onClick = onSignOut,
                        modifier = Modifier.testTag("sign_out"),
                        enabled = !session.signingOut,
                    )
                }
            },
        )
        // The banner sits in the same Column under the bar, so it scrolls with nothing and takes
        // height only when gym.demo is true.
        if (gym.demo) {
            // secondaryContainer sets the banner apart from the bar above it.
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("demo_banner"),
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                ComposableSingletonsCheckinRootKt.demoBanner()
            }
        }
    }
}
