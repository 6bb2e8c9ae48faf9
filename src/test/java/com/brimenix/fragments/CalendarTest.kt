/*
 * Checks the orders calendar page: the dots under the days of the shown month, the order list for
 * a picked day, the month-to-week toggle, and which status each calendar puts dots for. dotted
 * takes the visible day cells whose text has a DotSpan and turns each into a CalendarDay by
 * reflection. It then keeps only days of the calendar's current month, because cells of the
 * neighbouring months can be on show too. Extra orders are stored through DbHelper from JSON
 * copies of server order 101 before the page opens.
 */
package com.brimenix.fragments

import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.view.View
import android.widget.CheckedTextView
import com.brimenix.R
import com.brimenix.SignedInTest
import com.brimenix.TestSupport
import com.brimenix.dbutils.DbHelper
import com.brimenix.models.OrderModel
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class CalendarTest : SignedInTest() {

    /**
     * The cell's getDate is found on its runtime class and made accessible so it can be invoked
     * even when the class is not public.
     */
    private fun dayOf(view: View) = view.javaClass.getMethod("getDate").apply { isAccessible = true }.invoke(view) as CalendarDay

    /**
     * CalendarDay.from takes a zero-based month here, so March (monthValue 3) is passed as 2.
     */
    private fun calendarDay(date: LocalDate) = CalendarDay.from(date.year, date.monthValue - 1, date.dayOfMonth)

    /** The days of the month on show that have a dot under them. */
    private fun dotted(calendar: MaterialCalendarView) = calendar.all<CheckedTextView>()
        .filter { it.isShown && (it.text as? Spanned)?.getSpans(0, it.text.length, DotSpan::class.java)?.isNotEmpty() == true }
        .map { dayOf(it) }.filter { it.year == calendar.currentDate.year && it.month == calendar.currentDate.month }.toSet()

    @Test
    fun dotsMarkOrderDaysAndPickingADayListsItsOrders() {
        // With "0", the dots are compared against the orders whose status is in PENDING.
        val root = openOrders("0", tab = 2).page<CalanderFragment>().view!!
        val calendar = root.findViewById<MaterialCalendarView>(R.id.calendarView)
        val pending = server.orders.values.filter { it.backendStatus in PENDING }
        // A set, so two orders on the same day expect a single dot.
        val days = pending.map { calendarDay(it.date) }.toSet()
        // The result is ignored; the assert below fails if no dots appeared.
        TestSupport.settle { dotted(calendar).isNotEmpty() }
        assertEquals(days, dotted(calendar))

        // Picking the day of order 103 lists that day's pending orders.
        val day = server.orders["103"]!!.date
        // isShown skips hidden cells, so the click lands on the cell for the day in the month on
        // show.
        calendar.all<CheckedTextView>().first { it.isShown && dayOf(it) == calendarDay(day) }.performClick()
        TestSupport.settle(300)
        val list = root.findViewById<RecyclerView>(R.id.recyclerView)
        // Compared as sets, so the order of the rows is not checked.
        assertEquals(pending.filter { it.date == day }.map { "Order No: " + it.orderNumber }.toSet(),
            list.eachRow { it.text(R.id.txtOrderNumber) }.toSet())

        // The toggle folds the month into one week and back.
        val monthHeight = calendar.height
        // Folded to one week row, the calendar is less than half its month height.
        root.findViewById<View>(R.id.txtToggle).performClick()
        TestSupport.settle(300)
        assertTrue(calendar.height < monthHeight / 2)
        root.findViewById<View>(R.id.txtToggle).performClick()
        TestSupport.settle(300)
        // Unfolding returns exactly the month height measured before.
        assertEquals(monthHeight, calendar.height)
    }

    @Test
    fun anOrderOnTheFifthOfLastMonthPutsItsDotThereAndOnlyForItsStatus() {
        // A pending order on the 5th of last month, stored as the app stores a fetched order.
        val fifth = LocalDate.now().minusMonths(1).withDayOfMonth(5)
        val json = server.orderJson(server.orders["101"]!!)
        json.addProperty("id", "900")
        // Two-digit day and month, then the year, the same dd-MM-yyyy form MapTabTest uses for
        // this field.
        json.addProperty("sampleCollectionFromTime", String.format("%02d-%02d-%d", 5, fifth.monthValue, fifth.year))
        DbHelper(TestSupport.app).addOrderModelItem(OrderModel(json))

        // With "1", dots must match only the SAMPLES_COLLECTED orders, so the new order, which
        // keeps order 101's status, adds none.
        val calendar = openOrders("1", tab = 2).page<CalanderFragment>().view!!.findViewById<MaterialCalendarView>(R.id.calendarView)
        TestSupport.settle { dotted(calendar).isNotEmpty() }
        assertEquals(server.orders.values.filter { it.backendStatus == "SAMPLES_COLLECTED" }.map { calendarDay(it.date) }.toSet(), dotted(calendar))
        calendar.goToPrevious()
        // A fixed wait, since there is no condition to wait for when the expected set is empty.
        TestSupport.settle(1500)
        assertEquals(emptySet<CalendarDay>(), dotted(calendar))

        val pendingCalendar = openOrders("0", tab = 2).page<CalanderFragment>().view!!.findViewById<MaterialCalendarView>(R.id.calendarView)
        pendingCalendar.goToPrevious()
        TestSupport.settle { dotted(pendingCalendar).isNotEmpty() }
        // Exactly one pending dot last month, which also shows that no other pending fixture order
        // falls in that month.
        assertEquals(setOf(calendarDay(fifth)), dotted(pendingCalendar))
    }
}
