/*
 * Serves a fixed array of prebuilt views as pager pages, adding each view to the container when
 * the pager asks for it and removing it when the pager drops it.
 */
package com.tools.tools

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * One page per view, titled by the title of the same index.
 */
class TabPagerAdapter(private val titles: Array<out CharSequence>, private val views: Array<out View>) : PagerAdapter() {
    override fun getCount(): Int = views.size

    /**
     * This works because instantiateItem returns the view itself as the page key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = views[position]
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
