/*
 * Drives the whole app through `AppRule` against its server: launching with or without a sign-in
 * token, finding nodes by tag or text, and clicking them. The tests cover start-up routing, tab
 * state, sign-out, a token the server has refused, and the gym details surviving a restart. Each
 * test gets its own rule instance.
 */
package net.zenmelor.checkin

import android.app.Application
import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import net.zenmelor.core.net.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** Start, tabs, the top bar's sign-out, an ended session and the gym's branding (jobs 1, 11-14). */
@RunWith(AndroidJUnit4::class)
@LazyApplication(LazyLoad.ON)
class AppTest {
    @get:Rule val rule = AppRule()

    @Test fun startsOnSignInWithoutToken() {
        rule.launch()
        rule.tag("email")
        rule.tag("sign_in")
    }

    @Test fun startsOnPassWithTokenAndTabsKeepTheirState() {
        // Classes is left on My bookings, and after a visit to the Visits tab it still shows
        // `booking_list`, so each tab keeps its own screen state.
        rule.launch(rule.signInToken())
        rule.tag("member_name")
        rule.text("Northpeak Climbing")
        rule.click("tab_classes")
        rule.click("my_bookings")
        rule.tag("booking_list")
        rule.click("tab_visits")
        rule.tag("visit_list")
        rule.click("tab_classes")
        rule.tag("booking_list")
        rule.click("tab_pass")
        rule.tag("member_name")
    }

    @Test fun signOutForgetsTheSessionAndTheGym() {
        val token = rule.signInToken()
        rule.launch(token)
        rule.text("Northpeak Climbing")
        rule.click("menu")
        rule.click("sign_out")
        rule.tag("email")
        // After sign-out, both the stored token and the gym details are reset to their defaults.
        assertNull(rule.app.token())
        assertEquals(GymInfo(), rule.app.gym.value)
        // The server's logout ran too: the old token is refused.
        assertTrue(runCatching { runBlocking { rule.server.api(token).me() } }.exceptionOrNull() is ApiException)
    }

    @Test fun aRefusedTokenEndsTheSession() {
        val token = rule.signInToken()
        rule.launch(token)
        rule.tag("member_name")
        // The logout is made directly through the test server's API, so the app still holds a
        // token the server now refuses.
        runBlocking { rule.server.api(token).logout() }
        rule.click("tab_locations")
        // The expected text is `ApiError.Unauthorized`'s message, followed by a return to the
        // sign-in form.
        rule.text("Your session ended. Sign in again.")
        rule.tag("email")
        assertNull(rule.app.token())
    }

    @Test fun theGymComesBackFromStorageOnTheNextStart() {
        rule.launch()
        rule.click("demo")
        rule.tag("demo_banner")
        rule.text("Northpeak Demo Gym")
        // The first activity is closed before a second application instance is built over the same
        // storage.
        rule.scenario!!.close()
        // The next start: a new CheckinApplication over the same storage.
        val next = CheckinApplication()
        // `attach` is not public, so it is invoked through reflection to give the new instance the
        // old one's base context and therefore the same stored preferences.
        Application::class.java.getDeclaredMethod("attach", Context::class.java)
            .apply { isAccessible = true }.invoke(next, rule.app.baseContext)
        next.onCreate()
        // The expected name, accent, demo flag and timezone are the ones the demo sign-in saved.
        assertEquals(GymInfo("Northpeak Demo Gym", "#7C3AED", demo = true, timezone = "America/Denver"), next.gym.value)
    }
}
