package com.belvodex.kktv.library.reminder

import com.belvodex.kktv.sharelibrary.library.model.Title

/**
 * The reminder of a coming-soon title: at the title's release date an alarm hands the title to
 * UpcomingAlarmReceiver, which posts the title's notification.
 */
class ReminderScheduler private constructor(private val title: Title) {

    class Builder {
        private var title: Title? = null

        fun setTitle(title: Title) = apply { this.title = title }

        fun build() = ReminderScheduler(title!!)
    }
}
