/*
 * Walks the sign-in screen from a launch with no stored token: the email and code form, the
 * pasted-link form and the demo. Each test types into tagged fields, clicks and waits for the
 * resulting text. Errors are checked both under a field and at form level.
 */
package net.zenmelor.checkin

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** Sign-in with email and code, with a pass link, and the demo (jobs 2-4). */
@RunWith(AndroidJUnit4::class)
@LazyApplication(LazyLoad.ON)
class SignInTest {
    @get:Rule val rule = AppRule()

    @Test fun emailAndCodeSignIn() {
        rule.launch()
        rule.type("email", AppRule.ALEX)
        // The code is typed with a space inside and still signs in.
        rule.type("code", "482 193")
        rule.click("sign_in")
        rule.text("Alex Rivera")
        rule.tag("pass_screen")
    }

    @Test fun emptyFieldsAreCaughtBeforeAnyRequest() {
        rule.launch()
        // With both fields blank, both field messages show at once.
        rule.click("sign_in")
        rule.text("Enter your email.")
        rule.text("Enter your member code.")
    }

    @Test fun serverErrorsLandOnTheirFieldOrTheForm() {
        rule.launch()
        rule.type("email", AppRule.ALEX)
        // A wrong code comes back as a message on the code field.
        rule.type("code", "111111")
        rule.click("sign_in")
        rule.text("That member code isn't right.")
        // With the server stopped, the same click fails to connect, and that message shows at form
        // level under form_error rather than on a field.
        rule.server.after()
        rule.click("sign_in")
        rule.text("Can't reach the gym right now. Check your connection and try again.")
        rule.tag("form_error")
    }

    @Test fun aPastedPassLinkSignsIn() {
        rule.launch()
        rule.click("use_link")
        // Surrounding spaces and a query string on the link still sign in.
        rule.type("link", "  https://checkin.example/pass/alex-pass-7Qk2?utm=mail  ")
        rule.click("link_sign_in")
        rule.text("Alex Rivera")
    }

    @Test fun blankAndMalformedLinksAndSwitchingBack() {
        rule.launch()
        rule.click("use_link")
        rule.click("link_sign_in")
        rule.text("Paste your pass link.")
        rule.type("link", "my pass")
        rule.click("link_sign_in")
        rule.text("That doesn't look like a pass link.")
        // Switching back brings the email field into view again.
        rule.click("use_code")
        rule.tag("email")
    }

    @Test fun demoSignInShowsTheBanner() {
        rule.launch()
        rule.click("demo")
        rule.tag("pass_screen")
        rule.tag("demo_banner")
        rule.text("Demo account. Data resets every hour.")
    }
}
