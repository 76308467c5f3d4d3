/*
 * Covers the booking flows against the rule's server. Timetable rows are reached by scrolling the
 * lazy list to keys of the form "c_<id>". The tests book a class and check that its spot count
 * drops, join a waitlist, check the note shown when booking is closed, and cancel through a
 * confirmation dialog that must survive the activity being recreated.
 */
package net.zenmelor.checkin

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** Booking from the timetable and cancelling from My bookings (jobs 7, 8). */
@RunWith(AndroidJUnit4::class)
@LazyApplication(LazyLoad.ON)
class ClassesTest {
    @get:Rule val rule = AppRule()

    /**
     * Lazy list rows off screen aren't composed, so the list is found first and then scrolled to
     * the row's key before its tags can match.
     */
    private fun timetableRow(id: Long) {
        rule.tag("class_list")
        rule.compose.onNodeWithTag("class_list").performScrollToKey("c_$id")
    }

    @Test fun bookAClassAndJoinAWaitlist() {
        rule.launch(rule.signInToken())
        rule.click("tab_classes")
        timetableRow(101)
        // A class with 7 free spots should show 6 after this member books it.
        rule.waitFor(hasTestTag("spots_101") and hasText("7 spots left"))
        rule.click("book_101")
        rule.text("You're booked into Intro to Bouldering.")
        rule.tag("cancel_101")
        rule.waitFor(hasTestTag("spots_101") and hasText("6 spots left"))
        timetableRow(102)
        // A full class offers its waitlist, and booking it shows the waitlist message rather than
        // a confirmation.
        rule.waitFor(hasTestTag("spots_102") and hasText("Waitlist open"))
        rule.click("book_102")
        rule.text("Lead Climbing Clinic is full. You're on the waitlist.")
        rule.tag("cancel_102")
    }

    @Test fun bookingIsClosedWithoutAMembership() {
        // Signs in with a second set of credentials, whose member gets the booking-closed note;
        // the timetable list is still shown.
        rule.launch(rule.signInToken("devon@example.com", "300918"))
        rule.click("tab_classes")
        rule.text("Booking opens once you have an active membership. Ask at the front desk.")
        rule.tag("class_list")
    }

    @Test fun cancelThroughTheDialog() {
        rule.launch(rule.signInToken())
        rule.click("tab_classes")
        rule.click("my_bookings")
        rule.click("cancel_103")
        rule.text("Cancel this class?")
        // Dismissing the dialog must remove it and leave the booking in place.
        rule.click("dismiss")
        rule.gone(hasTestTag("confirm"))
        rule.tag("booking_5001")
        rule.click("cancel_103")
        // The pending dialog survives the activity being recreated.
        rule.scenario!!.recreate()
        // Confirming after the recreate removes booking 5001 only; booking 5002 stays.
        rule.click("confirm")
        rule.text("Your booking for Yoga for Climbers is cancelled.")
        rule.gone(hasTestTag("booking_5001"))
        rule.tag("booking_5002")
        // Back on the timetable, class 103 offers Book again once its booking is cancelled.
        rule.click("timetable")
        timetableRow(103)
        rule.tag("book_103")
    }
}
