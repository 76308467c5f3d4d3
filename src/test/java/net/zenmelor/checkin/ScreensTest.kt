/*
 * Drives the signed-in screens under Robolectric through AppRule, with the stub server running for
 * each test. Most tests get a token from the stub API first and launch MainActivity with it
 * stored, so the app opens past sign-in. Each check waits for a node by tag or text. Window
 * attributes are read on the activity to check brightness and keep-screen-on around the
 * full-screen pass. Stopping and restarting the server stands in for an outage and a lost session.
 */
package net.zenmelor.checkin

import android.view.WindowManager
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The pass and its full-screen view, visits and locations (jobs 5, 6, 9, 10). */
@RunWith(AndroidJUnit4::class)
@LazyApplication(LazyLoad.ON)
class ScreensTest {
    @get:Rule val rule = AppRule()

    /**
     * Runs the check on the activity's thread; launch must have run first, or scenario is null and
     * the !! throws.
     */
    private fun window(check: (WindowManager.LayoutParams) -> Unit) =
        rule.scenario!!.onActivity { check(it.window.attributes) }

    @Test fun passHomeAndTheFullScreenPass() {
        rule.launch(rule.signInToken())
        rule.text("Alex Rivera")
        rule.text("Active. Home gym: Northpeak Downtown")
        rule.text("482193")
        rule.text("10-visit pack")
        rule.text("7 of 10 visits left")
        rule.text("Access hours: 6:00 AM - 10:00 PM")
        rule.click("qr_preview")
        rule.tag("qr_code")
        rule.text("Hold this up to the scanner.")
        window {
            assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, it.screenBrightness)
            // Masking flags with FLAG_KEEP_SCREEN_ON isolates that one bit, so other window flags
            // can't change the result.
            assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, it.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Back goes through the dispatcher, the same path as system back; afterwards the
        // keep-screen-on bit must read zero again.
        rule.scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.tag("pass_screen")
        window { assertEquals(0, it.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    @Test fun waiverNoticeAndAnErrorStateThatRetries() {
        rule.launch(rule.signInToken("casey@example.com", "771204"))
        rule.tag("waiver_notice")
        // after() destroys the process and waits for it, so the next request cannot connect and
        // surfaces as the network message.
        rule.server.after()
        rule.click("tab_locations")
        rule.text("Can't reach the gym right now. Check your connection and try again.")
        // Back on the same address, the server has forgotten the session: the retried call says so.
        rule.server.restart()
        rule.click("retry")
        rule.text("Your session ended. Sign in again.")
    }

    @Test fun visitsLoadTheNextPageAtTheEnd() {
        val token = rule.signInToken()
        // Asks the API directly for visits(2, 20) and keeps the last item's id, the key the list
        // can reach only after it loads more.
        val last = runBlocking { rule.server.api(token).visits(2, 20).data.last().id }
        rule.launch(token)
        rule.click("tab_visits")
        rule.tag("visit_1027")
        // Scrolling to the paging_footer key brings the footer into view; the loop then retries
        // scrolling to the last id, since performScrollToKey throws until an item with that key
        // exists.
        rule.compose.onNodeWithTag("visit_list").performScrollToKey("paging_footer")
        rule.compose.waitUntil(10_000) {
            runCatching { rule.compose.onNodeWithTag("visit_list").performScrollToKey(last) }.isSuccess
        }
        rule.tag("visit_$last")
    }

    @Test fun locationsShowOccupancy() {
        rule.launch(rule.signInToken())
        rule.click("tab_locations")
        rule.tag("home_1")
        // 46 of 120 is 0.383, so the percentage reads 38%.
        rule.text("46 of 120 people here now")
        rule.text("38%")
        rule.compose.onNodeWithTag("location_list").performScrollToKey(3L)
        rule.text("12 people here now")
    }
}
