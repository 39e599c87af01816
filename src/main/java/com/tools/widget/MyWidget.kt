/*
 * Builds one RemoteViews from a fresh memory reading and pushes it to each given widget id. On the
 * refresh action, it looks up every placed instance of this provider and runs the same update, so
 * all instances show one snapshot.
 */
package com.tools.widget

import android.app.ActivityManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.androidassistant.free.R
import com.tools.tools.FormatUtils

/**
 * Home-screen widget showing the memory in use, with a button that starts the one-tap boost
 * (ClearTask). The action broadcast, sent by TaskManager after a boost, refreshes it.
 */
class MyWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val views = buildViews(context)
        for (appWidgetId in appWidgetIds) appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Calling super first lets the standard widget broadcasts still reach onUpdate and the
        // other callbacks.
        super.onReceive(context, intent)
        if (intent.action == action) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(ComponentName(context, MyWidget::class.java)))
        }
    }

    companion object {
        val action = "com.tools.widget.MyWidget.REFRESH"

        private fun buildViews(context: Context): RemoteViews {
            val memoryInfo = ActivityManager.MemoryInfo()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
            val used = memoryInfo.totalMem - memoryInfo.availMem
            // The check guards against a zero total. For example, 3 GB used of 4 GB gives 75, with
            // integer division truncating toward zero.
            val percent = if (memoryInfo.totalMem > 0) (used * 100 / memoryInfo.totalMem).toInt() else 0

            val views = RemoteViews(context.packageName, R.layout.widget_ram)
            views.setTextViewText(R.id.textView1, context.getString(R.string.systeminfo_ram) + " " + percent + "%")
            // A max of 100 lets the percent map straight onto the bar, and false keeps the bar
            // determinate.
            views.setProgressBar(R.id.progressBar1, 100, percent, false)
            views.setTextViewText(R.id.textView2, FormatUtils.formatSize(used) + " / " + FormatUtils.formatSize(memoryInfo.totalMem))
            val boost = Intent(context, ClearTask::class.java).putExtra("isHome", true)
            // Request code 0 with an equal intent means every instance shares one pending intent
            // for the same boost.
            views.setOnClickPendingIntent(R.id.button1, PendingIntent.getActivity(context, 0, boost, PendingIntent.FLAG_IMMUTABLE))
            return views
        }
    }
}
