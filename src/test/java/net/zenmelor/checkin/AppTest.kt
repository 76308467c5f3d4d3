package net.zenmelor.checkin

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(AndroidJUnit4::class)
@LazyApplication(LazyLoad.ON)
class AppTest {
    @get:Rule val rule = AppRule()

    @Test fun startsOnSignInWithoutToken() {
        rule.launch()
        rule.tag("email")
        rule.tag("sign_in")
    }
}
