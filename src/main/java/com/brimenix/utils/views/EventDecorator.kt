/*
 * Marks calendar days: shouldDecorate picks the days held in the copied set, and decorate gives
 * each picked day a DotSpan of radius DOT_RADIUS in the given colour.
 */
package com.brimenix.utils.views

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.spans.DotSpan

/**
 * Puts a dot of the given colour under each of the given days.
 */
class EventDecorator(private val color: Int, dates: Collection<CalendarDay>) : DayViewDecorator {

    /**
     * A copy, so duplicate days collapse and later changes to the passed collection do not show.
     */
    private val dates: HashSet<CalendarDay> = HashSet(dates)

    override fun shouldDecorate(day: CalendarDay): Boolean {
        return dates.contains(day)
    }

    override fun decorate(view: DayViewFacade) {
        view.addSpan(DotSpan(DOT_RADIUS, color))
    }

    companion object {
        private const val DOT_RADIUS = 5f
    }
}
