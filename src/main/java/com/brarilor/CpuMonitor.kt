/*
 * Shows one CpuItem per value from SystemInfoFragment.getCpuValues() in a grid and keeps the grid
 * current. onCreate sizes the cells, fills items and the adapter, then calls startMonitoring. A
 * background thread then posts a rebuild to the UI thread each cycle. The volatile running flag is
 * the only link between that thread and the lifecycle: once onDestroy clears it, the loop exits
 * after its current sleep.
 */
package com.brarilor

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.LinearLayout

import com.androidassistant.free.R
import com.tools.tools.CpuItem
import com.tools.tools.ThemeUtils
import com.tools.tp.SystemInfoFragment

class CpuMonitor : Activity() {
    val items: MutableList<CpuItem> = ArrayList()
    lateinit var gridView: GridView
    private var screenWidth = 0f
    var itemWidth = 0f
    @Volatile var running = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cpumonitor)
        findViewById<LinearLayout>(R.id.linearLayout).setBackgroundColor(ThemeUtils.getAttrColor(this, R.attr.color_item_background))
        gridView = findViewById(R.id.gridView)
        val list = SystemInfoFragment.getCpuValues()
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        screenWidth = dm.widthPixels.toFloat()
        // In landscape only half the width is used, and each cell is 30% of the result: 2400
        // pixels in landscape gives 1200 and an itemWidth of 360, while 1080 pixels in portrait
        // gives 324.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) screenWidth /= 2f
        itemWidth = screenWidth * 0.3f
        for (i in 0 until list.size) {
            items.add(CpuItem(this, "CPU$i", itemWidth, list[i]))
        }
        println(items.size)
        myAdapter = CpuAdapter(this)
        gridView.adapter = myAdapter
        myAdapter.updateItems(items)
        startMonitoring()
    }

    lateinit var myAdapter: CpuAdapter

    override fun onDestroy() {
        super.onDestroy()
        // Ends the refresh thread, which would otherwise keep this screen alive.
        running = false
    }

    inner class CpuAdapter(context: Context) : ArrayAdapter<CpuItem>(context, android.R.layout.simple_list_item_1) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            println(position)
            val item = getItem(position)!!
            // The CpuItem itself is the row view; each call resets its width to itemWidth and its
            // height to the item's own itemHeight.
            item.layoutParams = LinearLayout.LayoutParams(itemWidth.toInt(), item.itemHeight)
            item.setBackgroundColor(ThemeUtils.getAttrColor(this@CpuMonitor, R.attr.color_item_background))
            return item
        }

        fun updateItems(list: List<CpuItem>) {
            clear()
            for (item in list) {
                add(item)
            }
        }
    }

    fun startMonitoring() {
        // Prevents a second thread from starting; setting running before start() means the loop
        // condition already holds.
        if (running) return
        running = true
        var that = this
        // Refreshes the per-core items every 1.5 seconds while running
        object : Thread() {
            override fun run() {
                while (running) {
                    // items and the adapter are changed only inside this UI-thread runnable, never
                    // directly by the loop thread.
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            val data = SystemInfoFragment.getCpuValues()
                            items.clear()
                            for (i in data.indices) {
                                items.add(CpuItem(that, "C P U ${i + 1}", itemWidth, data[i]))
                            }
                            println(items.size)
                            myAdapter.updateItems(items) }})
                        // An interrupt only cuts the sleep short; the loop goes on until running
                        // is false.
                        try {
                            Thread.sleep(1500) } catch (ignored: InterruptedException) { } } }
        }.start()
    }
}
