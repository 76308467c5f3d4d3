package net.zenmelor.checkin

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import net.zenmelor.core.checkin.CheckinApi
import net.zenmelor.core.net.ApiClient
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

/** The stub server (stubs/server.js) on a free loopback port, for one test; the app is pointed at it. */
class StubServer : ExternalResource() {
    lateinit var url: String
    private var process: Process? = null

    override fun before() = start("0")

    /** A fresh server, with fresh state, on the same address. */
    fun restart() {
        after()
        start(url.substringAfterLast(':'))
    }

    private fun start(port: String) {
        val p = ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true)
            .apply { environment()["PORT"] = port }.start()
        process = p
        val out = p.inputStream.bufferedReader()
        url = out.readLine()?.substringAfter("listening on ")?.trim() ?: error("the stub server did not start")
        thread(isDaemon = true) { out.forEachLine {} }
        System.setProperty("checkin.baseUrl", url)
    }

    public override fun after() {
        process?.destroy()
        process?.waitFor()
    }

    /** The API as another device signed in with [token] sees it. */
    fun api(token: String? = null) = CheckinApi(ApiClient(url) { token })
}

/**
 * One test's app: the stub server, then the app (created lazily, see @LazyApplication) and
 * MainActivity as Android starts them.
 */
class AppRule : TestRule {
    val server = StubServer()
    val compose: ComposeTestRule = createEmptyComposeRule()
    private val chain = RuleChain.outerRule(server).around(compose)
    var scenario: ActivityScenario<MainActivity>? = null

    override fun apply(base: org.junit.runners.model.Statement, description: org.junit.runner.Description) =
        chain.apply(object : org.junit.runners.model.Statement() {
            override fun evaluate() = try { base.evaluate() } finally { scenario?.close() }
        }, description)

    val app: CheckinApplication get() = ApplicationProvider.getApplicationContext()

    /** Starts with a stored token when [token] is given, as a member already signed in. */
    fun launch(token: String? = null) {
        token?.let { app.saveToken(it) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun signInToken(email: String = ALEX, code: String = ALEX_CODE) =
        runBlocking { server.api().login(email, code, "test").token }

    fun waitFor(matcher: SemanticsMatcher, timeout: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeout) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher, useUnmergedTree = true)[0]
    }

    fun tag(tag: String) = waitFor(hasTestTag(tag))
    fun text(text: String, substring: Boolean = false) = waitFor(hasText(text, substring = substring))
    fun gone(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

    fun click(tag: String) = tag(tag).performClick()
    fun type(tag: String, text: String) = tag(tag).performTextInput(text)

    companion object {
        const val ALEX = "alex@example.com"
        const val ALEX_CODE = "482193"
    }
}
