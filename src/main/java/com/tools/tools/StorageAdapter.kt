package com.tools.tools

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

/**
 * An adapter of BaseItem rows; each row's view is the item's createView().
 */
open class StorageAdapter(context: Context?) : ArrayAdapter<BaseItem>(context!!, android.R.layout.simple_list_item_1) {
    /** Replaces the rows with a copy of the list. */
    fun setItems(items: List<BaseItem>) {
        setNotifyOnChange(false)
        clear()
        addAll(ArrayList(items))
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getItem(position)!!.createView()
    }
}
