package com.belvodex.kktv.library.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact
import com.belvodex.kktv.ui.service.UpcomingAlarmReceiver
import com.belvodex.kktv.ui.store.TitleStore

/**
 * The reminder of a coming-soon title: at the title's release date an alarm hands the title to
 * UpcomingAlarmReceiver, which posts the title's notification.
 */
class ReminderScheduler private constructor(private val title: Title) {

    /**
     * Sets the alarm (one per title: a later call for the same title replaces it) and keeps the
     * title in the TitleStore until the alarm fires.
     */
    fun schedule(context: Context) {
        val titleCompact = TitleCompact().also { it.copyFrom(title) }
        val intent = Intent(context, UpcomingAlarmReceiver::class.java).apply {
            putExtra(TitleCompact::class.java.simpleName, Bundle().apply {
                putParcelable(TitleCompact::class.java.simpleName, titleCompact)
            })
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context, title.id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, title.releaseDate, pendingIntent)
        TitleStore(context).add(titleCompact)
    }

    class Builder {
        private var title: Title? = null

        fun setTitle(title: Title) = apply { this.title = title }

        fun build() = ReminderScheduler(title!!)
    }
}
