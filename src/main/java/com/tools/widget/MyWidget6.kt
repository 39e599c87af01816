package com.tools.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.androidassistant.free.R
import com.brarilor.MainActivity
import com.brarilor.ToolsFramageManager

/**
 * Home-screen widget with five shortcuts, each slot showing the Widget6Configuration.iconTable row
 * chosen for it in that widget's preferences (slot i shows row i until one is chosen).
 */
class MyWidget6 : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) updateWidget(context, appWidgetId)
    }

    companion object {
        private val slotIds = intArrayOf(R.id.linearLayout1, R.id.linearLayout2, R.id.linearLayout3, R.id.linearLayout4, R.id.linearLayout5)
        private val iconIds = intArrayOf(R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5)
        private val textIds = intArrayOf(R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5)

        fun updateWidget(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(context.packageName + appWidgetId, Context.MODE_PRIVATE)
            val views = RemoteViews(context.packageName, R.layout.widget6_main)
            for (slot in 0..<5) {
                val row = prefs.getInt("widget6" + slot, slot)
                val entry = Widget6Configuration.iconTable[row]
                views.setImageViewResource(iconIds[slot], entry[0])
                views.setTextViewText(textIds[slot], context.getString(entry[1]))
                // Tools (row 0) and Processes (row 2) are tabs of the main screen; the other rows
                // are tools.
                val intent = if (row == 0 || row == 2)
                    Intent(context, MainActivity::class.java).putExtra("index", if (row == 0) 0 else 1)
                else
                    Intent(context, ToolsFramageManager::class.java).putExtra("fragmentId", entry[1])
                // One request code per widget and slot, so each slot keeps its own extras.
                views.setOnClickPendingIntent(slotIds[slot], PendingIntent.getActivity(context, appWidgetId * 5 + slot, intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            }
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
        }
    }
}
