/*
 * Checks the pure functions behind a class row: which action it offers, whether that action can be
 * pressed, and the spots label. Their inputs are the member's own booking status string, whether
 * the class is full, and whether booking is open to the member.
 */
package net.zenmelor.checkin.classes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClassRulesTest {
    @Test fun yourOwnBookingDecidesBeforeFullness() {
        // A "booked" or "waitlist" status wins even when full; only a null status falls through to
        // fullness.
        assertEquals(ClassAction.Cancel, classAction("booked", full = true))
        assertEquals(ClassAction.LeaveWaitlist, classAction("waitlist", full = true))
        assertEquals(ClassAction.JoinWaitlist, classAction(null, full = true))
        assertEquals(ClassAction.Book, classAction(null, full = false))
    }

    @Test fun onlyCancellingWorksWhileBookingIsClosed() {
        // With booking closed, only the two withdrawing actions stay enabled.
        assertTrue(classActionEnabled(ClassAction.Cancel, openToYou = false))
        assertTrue(classActionEnabled(ClassAction.LeaveWaitlist, openToYou = false))
        assertFalse(classActionEnabled(ClassAction.Book, openToYou = false))
        assertFalse(classActionEnabled(ClassAction.JoinWaitlist, openToYou = false))
        assertTrue(classActionEnabled(ClassAction.JoinWaitlist, openToYou = true))
    }

    @Test fun spotsLabels() {
        // Full with no booking of your own and open to you reads "Waitlist open"; already
        // waitlisted, or closed, reads "Full".
        assertEquals("Waitlist open", spotsLabel(0, full = true, myBookingStatus = null, openToYou = true))
        assertEquals("Full", spotsLabel(0, full = true, myBookingStatus = "waitlist", openToYou = true))
        assertEquals("Full", spotsLabel(null, full = true, myBookingStatus = null, openToYou = false))
        // No spot count and not full gives no label at all.
        assertNull(spotsLabel(null, full = false, myBookingStatus = null, openToYou = true))
        // One spot is singular and four plural; a "booked" status doesn't change the count label.
        assertEquals("1 spot left", spotsLabel(1, full = false, myBookingStatus = null, openToYou = true))
        assertEquals("4 spots left", spotsLabel(4, full = false, myBookingStatus = "booked", openToYou = true))
    }
}
