/*
 * Runs ApiClient through CheckinApi against the per-test StubServer and against an unreachable
 * port, checking how failures become ApiError values. errorOf turns a call into the error its
 * ApiException carries and fails the test if the call returns.
 */
package net.zenmelor.core.net

import java.net.ServerSocket
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.zenmelor.checkin.StubServer
import net.zenmelor.core.auth.SessionEvents
import net.zenmelor.core.checkin.CheckinApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test

class ApiClientTest {
    @get:Rule val server = StubServer()

    private suspend fun errorOf(call: suspend () -> Any): ApiError =
        try { call(); throw AssertionError("the call succeeded") } catch (e: ApiException) { e.error }

    @Test fun unauthorizedIsPublishedAsASessionEvent() = runBlocking {
        // UNDISPATCHED starts collecting at once, so the collector is waiting before the request
        // runs; withTimeout fails the test if no event comes within five seconds.
        val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { SessionEvents.events.first() } }
        assertSame(ApiError.Unauthorized, errorOf { server.api("not-a-token").me() })
        event.await()
    }

    @Test fun validationKeepsEachFieldsMessage() = runBlocking {
        // The cast fails the test if the error is any other kind.
        val error = errorOf { server.api().login("alex@example.com", "000000", "test") } as ApiError.Validation
        assertEquals("That member code isn't right.", error.fieldError("code"))
        assertNull(error.fieldError("email"))
    }

    @Test fun anUnreachableServerIsANetworkError() = runBlocking {
        // Binding port 0 takes a free port and closing the socket leaves nothing listening there,
        // so the connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        val error = errorOf { CheckinApi(ApiClient("http://127.0.0.1:$port") { null }).locations() }
        assertSame(ApiError.Network, error)
        assertEquals("Can't reach the gym right now. Check your connection and try again.", error.userMessage)
    }
}
