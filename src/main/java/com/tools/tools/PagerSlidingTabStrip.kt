/*
 * Builds one tab per page of the pager's adapter, laid out in a horizontal LinearLayout that this
 * scroll view holds. Tapping a tab sets the pager's current item. The pager's page listener then
 * calls select, which records the index, dims the other tabs, scrolls the chosen tab toward the
 * centre and redraws. onDraw reads that index to paint the bar under the tab. Tabs are built only
 * in setViewPager, so call it again when the adapter's pages change.
 */
package com.tools.tools

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

/**
 * A row of tabs, one per page of the bound ViewPager, titled by its adapter's page titles. A tap
 * selects the page; the selected tab, underlined, follows the pager.
 */
class PagerSlidingTabStrip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs) {
    private val tabs = LinearLayout(context)
    private val indicatorPaint = Paint()
    private val indicatorHeight = ThemeUtils.dpToPx(context, 3)
    private var pager: ViewPager? = null
    /**
     * Shared by select and onDraw. If no tab has this index, onDraw draws no bar.
     */
    private var selected = 0
    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            select(position)
        }
    }

    init {
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        // Without this the ViewGroup skips onDraw, and no underline would appear.
        setWillNotDraw(false)
        indicatorPaint.color = Color.WHITE
        tabs.orientation = LinearLayout.HORIZONTAL
        addView(tabs, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Shows the pager's pages as tabs; null clears the strip. */
    fun setViewPager(viewPager: ViewPager?) {
        // Detaches the previous pager so it no longer drives this strip.
        pager?.removeOnPageChangeListener(pageListener)
        pager = viewPager
        tabs.removeAllViews()
        // A null pager or a missing adapter leaves the strip empty, with no listener attached.
        val adapter = viewPager?.adapter ?: return
        val padding = ThemeUtils.dpToPx(context, 12).toInt()
        for (i in 0 until adapter.count) {
            val tab = TextView(context)
            tab.text = adapter.getPageTitle(i)
            tab.gravity = Gravity.CENTER
            tab.isSingleLine = true
            tab.setTextColor(Color.WHITE)
            tab.setPadding(padding, 0, padding, 0)
            tab.setOnClickListener { viewPager.currentItem = i }
            // Zero width with weight 1 splits the space evenly; isFillViewport stretches the row
            // to at least the strip's width.
            tabs.addView(tab, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        viewPager.addOnPageChangeListener(pageListener)
        select(viewPager.currentItem)
    }

    private fun select(position: Int) {
        selected = position
        for (i in 0 until tabs.childCount) {
            tabs.getChildAt(i).alpha = if (i == position) 1f else 0.6f
        }
        val tab = tabs.getChildAt(position)
        if (tab != null) {
            // Posted so the tab's position is read after layout. For example, a 360 px strip and a
            // 120 px tab at left 240 scroll to 120.
            post { smoothScrollTo(tab.left - (width - tab.width) / 2, 0) }
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val tab = tabs.getChildAt(selected) ?: return
        canvas.drawRect(tab.left.toFloat(), height - indicatorHeight, tab.right.toFloat(), height.toFloat(), indicatorPaint)
    }
}
