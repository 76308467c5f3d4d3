/*
 * Exercises Pager on a TestScope: each fetch logs its page number in requested, and errors passed
 * to the error callback collect in errors. Every call is followed by advanceUntilIdle so the load
 * it starts runs to the end before the state is read. The last test covers parseHexColor's
 * fallback.
 */
package net.zenmelor.checkin.ui

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import net.zenmelor.core.common.Page
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import net.zenmelor.core.ui.parseHexColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class PagerTest {
    private val errors = mutableListOf<ApiError>()
    private val requested = mutableListOf<Int>()

    /**
     * Wraps the test's fetch so each requested page number is recorded before the page is built.
     */
    private fun TestScope.pager(fetch: (Int) -> Page<Int>) =
        Pager<Int>(this, { errors += it }, { it }) { n -> requested += n; fetch(n) }

    @Test fun keepsOneItemPerKeyAcrossPagesAndStopsAtTheEnd() = runTest {
        // Page 1 says more follow; page 2 repeats 3 and says none do.
        val pager = pager { n -> if (n == 1) Page(listOf(1, 2, 3), true) else Page(listOf(3, 4), false) }
        pager.reload(); advanceUntilIdle()
        pager.loadMore(); advanceUntilIdle()
        pager.loadMore(); advanceUntilIdle()
        with(pager.state.value) {
            assertEquals(listOf(1, 2, 3, 4), items)
            assertEquals(2, page)
            assertFalse(hasMore)
        }
        // The third loadMore makes no request once hasMore is false, so only pages 1 and 2 were
        // fetched.
        assertEquals(listOf(1, 2), requested)
    }

    @Test fun aFailedLaterPageKeepsTheItemsAndRetryLoadsIt() = runTest {
        var down = true
        // Page 2 throws only while down; every other page returns n * 10 and says more follow.
        val pager = pager { n -> if (n == 2 && down) throw ApiException(ApiError.Network) else Page(listOf(n * 10), true) }
        pager.reload(); advanceUntilIdle()
        pager.loadMore(); advanceUntilIdle()
        with(pager.state.value) {
            assertTrue(moreFailed)
            assertEquals(listOf(10), items)
            assertEquals(1, page)
        }
        // A later page's failure is reported once through the callback while the loaded items and
        // page number stay.
        assertEquals(listOf<ApiError>(ApiError.Network), errors)
        down = false
        // Retrying with loadMore requests page 2 again and appends its 20.
        pager.loadMore(); advanceUntilIdle()
        with(pager.state.value) {
            assertFalse(moreFailed)
            assertEquals(listOf(10, 20), items)
        }
    }

    @Test fun aFailedFirstPageIsTheStateNotAMessage() = runTest {
        val pager = pager { throw ApiException(ApiError.Network) }
        pager.reload(); advanceUntilIdle()
        // After a failed first page, loadMore makes no request, the error sits in the state, and
        // the callback is never called.
        pager.loadMore(); advanceUntilIdle()
        with(pager.state.value) {
            assertEquals(ApiError.Network, error)
            assertFalse(loaded)
        }
        assertEquals(listOf(1), requested)
        assertTrue(errors.isEmpty())
    }

    @Test fun parseHexColorFallsBackOnWhatItCannotRead() {
        val fallback = Color(0xFFE8622C)
        assertEquals(Color(0xFF1F6FEB), parseHexColor("#1F6FEB", fallback))
        // Eight hex digits are read with alpha first; six digits get full alpha.
        assertEquals(Color(0x801F6FEB), parseHexColor("#801F6FEB", fallback))
        // Missing, wrong-length, non-hex and named values all return the fallback.
        for (bad in listOf(null, "", "#12345", "#GG6FEB", "blue")) assertEquals(fallback, parseHexColor(bad, fallback))
    }
}
