/*
 * Builds the app's navigation graph with Jetpack Compose Navigation and chooses, at first
 * composition, whether it opens on login or home. AppRoot keeps a logged-in flag in remembered
 * state. The private helpers below set that flag before they navigate, and it gates the effect
 * that turns a route taken from NavigationBus into a jump to the notifications screen. Login,
 * registration and logout each pop the whole graph before pushing their target, so pressing back
 * there leaves the app instead of returning to an auth screen. Screens only report actions through
 * callbacks, and the graph decides where each one leads.
 */
package com.dalvilix.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dalvilix.app.core.NavigationBus
import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.ui.screens.AccountScreen
import com.dalvilix.app.ui.screens.ActivateScreen
import com.dalvilix.app.ui.screens.EditProfileScreen
import com.dalvilix.app.ui.screens.HomeScreen
import com.dalvilix.app.ui.screens.LoginScreen
import com.dalvilix.app.ui.screens.NotificationsScreen
import com.dalvilix.app.ui.screens.ProfileDetailScreen
import com.dalvilix.app.ui.screens.RegisterScreen

@Composable
fun AppRoot() {
    val session = ServiceLocator.session
    // Seeded once from the session and not re-read on recomposition; after that, only the
    // navigation helpers change it.
    val loggedInState = remember { mutableStateOf(session.isLoggedIn()) }
    val navController = rememberNavController()

    /**
     * Pending notification tap. When logged in, the notifications screen is
     * opened; the route on the bus is consumed either way.
     */
    val pendingRoute by NavigationBus.route.collectAsState()
    val loggedIn by loggedInState
    // Keyed on both values, so the effect reruns when login flips the flag as well as when a new
    // route arrives; launchSingleTop stops repeated taps from stacking several notifications
    // screens.
    LaunchedEffect(pendingRoute, loggedIn) {
        if (pendingRoute != null) {
            if (loggedIn) {
                navController.navigate("notifications") {
                    launchSingleTop = true
                }
            }
            NavigationBus.consume()
        }
    }

    // Fixed at the first composition: a new start destination would reset the back stack and undo
    // the navigation that the login, registration and logout helpers make.
    val start = remember { if (loggedIn) "home" else "login" }

    NavHost(navController = navController, startDestination = start) {
        composable("login") {
            LoginScreen(
                onLoggedIn = {
                    navigateHomeAfterLogin(navController, loggedInState)
                },
                onGoRegister = { navController.navigate("register") },
            )
        }
        composable("register") {
            RegisterScreen(
                onRegistered = { code -> navigateActivate(navController, loggedInState, code) },
                onBack = { navController.popBackStack() },
            )
        }
        // Only this screen links to activate without a code, to profile detail, to notifications
        // and to account.
        composable("home") {
            HomeScreen(
                onOpenProfile = { uuid ->
                    navController.navigate(Routes.profile(uuid))
                },
                onActivate = { navController.navigate(Routes.activate()) },
                onNotifications = { navController.navigate("notifications") },
                onAccount = { navController.navigate("account") },
            )
        }
        // Bare activate route opened from home: onActivated pops the existing home entry and
        // pushes a fresh one, so a stack of home then activate becomes a single home.
        composable("activate") {
            ActivateScreen(
                initialCode = "",
                onActivated = {
                    navController.navigate("home") {
                        popUpTo("home") { inclusive = true }
                    }
                },
                onBack = { navController.popBackStack() },
            )
        }
        // Reached through registration with the issued code; defaultValue gives an empty code when
        // the query part is absent.
        composable(
            route = "activate?code={code}",
            arguments = listOf(navArgument("code") {
                type = NavType.StringType; defaultValue = ""
            }),
        ) { entry ->
            val code = entry.arguments?.getString("code").orEmpty()
            ActivateScreen(
                initialCode = code,
                onActivated = {
                    navController.navigate("home") {
                        // After registration no home entry exists to pop, so the whole graph is
                        // popped and home stays alone on the stack.
                        popUpTo(navController.graph.id) { inclusive = true }
                    }
                },
                onBack = { navController.popBackStack() },
            )
        }
        // Here uuid has no default, so only a path that carries a uuid matches this route.
        composable(
            route = "profile/{uuid}",
            arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
        ) { entry ->
            val uuid = entry.arguments?.getString("uuid").orEmpty()
            ProfileDetailScreen(
                uuid = uuid,
                onBack = { navController.popBackStack() },
                onEdit = { navController.navigate(Routes.profileEdit(uuid)) },
            )
        }
        composable(
            route = "profile/{uuid}/edit",
            arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
        ) { entry ->
            val uuid = entry.arguments?.getString("uuid").orEmpty()
            // Saving does not simply pop back; navigateProfile rebuilds the detail entry so it
            // shows the edited data.
            EditProfileScreen(
                uuid = uuid,
                onSaved = { navigateProfile(navController, uuid) },
                onBack = { navController.popBackStack() },
            )
        }
        composable("notifications") {
            NotificationsScreen(onBack = { navController.popBackStack() })
        }
        composable("account") {
            AccountScreen(
                onBack = { navController.popBackStack() },
                onLoggedOut = { navigateToLogin(navController, loggedInState) },
            )
        }
    }
}

private fun navigateHomeAfterLogin(
    navController: NavHostController,
    loggedInState: MutableState<Boolean>,
) {
    // The flag is set before navigating, so the notification effect sees the logged-in state right
    // away.
    loggedInState.value = true
    navController.navigate("home") {
        popUpTo(navController.graph.id) { inclusive = true }
    }
}

/**
 * Registration counts as logged in: the flag is set first, then the stack is cleared so activate
 * with the code is the only entry.
 */
private fun navigateActivate(
    navController: NavHostController,
    loggedInState: MutableState<Boolean>,
    code: String,
) {
    loggedInState.value = true
    navController.navigate(Routes.activate(code)) {
        popUpTo(navController.graph.id) { inclusive = true }
    }
}

/**
 * Pops down to and including the profile detail entry, then pushes a new one for the same uuid:
 * home, profile, edit becomes home, profile, and back from there returns to home.
 */
private fun navigateProfile(navController: NavHostController, uuid: String) {
    navController.navigate(Routes.profile(uuid)) {
        popUpTo("profile/{uuid}") { inclusive = true }
    }
}

private fun navigateToLogin(
    navController: NavHostController,
    loggedInState: MutableState<Boolean>,
) {
    // Cleared before navigating, so a notification route that arrives after logout is consumed
    // without opening the screen.
    loggedInState.value = false
    // Popping the whole graph leaves login alone on the stack, so back cannot reach account or
    // home.
    navController.navigate("login") {
        popUpTo(navController.graph.id) { inclusive = true }
    }
}
