/*
 * Lets the user choose which tool each of the five slots of one home-screen widget shows. The
 * widget id comes from the launching intent and names a preferences file for that widget alone. In
 * it, key "widget6<slot>" stores an iconTable row index. SlotAdapter lists the slots from those
 * values. Tapping a slot opens a single-choice dialog over iconTable; a choice writes the index
 * and rebuilds the list. OK redraws the widget through MyWidget6 and returns RESULT_OK with the
 * id, while Cancel just finishes.
 */
package com.tools.widget

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.androidassistant.free.R
import com.tools.tools.ThemeUtils

class Widget6Configuration : Activity(), AdapterView.OnItemClickListener {
    lateinit var res: Resources
    lateinit var inflater: LayoutInflater

    lateinit var prefs: SharedPreferences
    /**
     * Keeps the invalid value when the intent carries no extras, and onCreate then finishes the
     * activity.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    lateinit var myAdapter: SlotAdapter

    companion object {
        /**
         * Each row holds an icon resource and a title string. Preferences store a row's index,
         * never the resources themselves. With no saved choice, slot i shows row i, so slots 0 to
         * 4 start on the first five rows.
         */
        val iconTable: Array<IntArray> = arrayOf<IntArray>(
            intArrayOf(R.mipmap.ic_launcher, R.string.title_tools),
            intArrayOf(R.drawable.pop_saverbattery, R.string.tools_savebattery),
            intArrayOf(R.drawable.pop_process, R.string.title_process),
            intArrayOf(R.drawable.pop_cache, R.string.tools_cache),
            intArrayOf(R.drawable.pop_file, R.string.tools_fileManager),
            intArrayOf(R.drawable.pop_uninstall, R.string.tools_uninstall),
            intArrayOf(R.drawable.pop_install, R.string.tools_installer),
            intArrayOf(R.drawable.pop_clean, R.string.tools_clean),
            intArrayOf(R.drawable.pop_app2sd, R.string.tools_app2sd)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeUtils.applyTheme(this)

        res = resources
        inflater = LayoutInflater.from(this)

        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
        }

        // Each widget gets its own file. For example, id 12 gives the file name packageName +
        // "12". This has to be set before buildLayout, because SlotItem reads it.
        this.prefs = getSharedPreferences(packageName + appWidgetId, MODE_PRIVATE)

        setContentView(buildLayout())
    }

    inner class ChoiceItem {
        var isChecked = false
    }

    /**
     * Reads the saved row only once, when constructed, so a changed choice shows up only after
     * refresh makes new items.
     */
    inner class SlotItem(index: Int) {
        private val label: String
        private val iconRes: Int
        private val textRes: Int

        init {
            // For example, index 0 gets the label for "location" followed by " 1".
            label = getString(R.string.location) + " " + (index + 1)

            // Each slot stores the chosen iconTable row under "widget6<slot>"
            val iconIndex = prefs.getInt("widget6" + index, index)
            // A stored index outside 0 to 8 would throw here, since iconTable has nine rows.
            iconRes = iconTable[iconIndex][0]
            textRes = iconTable[iconIndex][1]
        }

        fun createView(): View {
            // A new view is inflated on every call and convertView is never reused, so each row
            // always shows the item's current values.
            val v = inflater.inflate(R.layout.widget6_item, null)

            val iconView = v.findViewById<ImageView>(R.id.imageView1)
            iconView.setImageDrawable(
                ThemeUtils.getTintedDrawable(
                    res,
                    iconRes,
                    ThemeUtils.getAttrColor(this@Widget6Configuration, R.attr.color_imagetint)
                )
            )

            val labelView = v.findViewById<TextView>(R.id.textView1)
            labelView.text = label

            val toolView = v.findViewById<TextView>(R.id.textView2)
            toolView.setText(textRes)

            return v
        }
    }

    inner class SlotAdapter(context: Context) : ArrayAdapter<SlotItem?>(
        context,
        android.R.layout.simple_list_item_1
    ) {
        /**
         * Clears the list and rebuilds all five slots from preferences. This is how a saved choice
         * reaches the screen.
         */
        fun refresh() {
            clear()
            for (i in 0..<5) {
                add(SlotItem(i))
            }
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Non-null, because refresh adds only new SlotItem objects.
            val item = getItem(position)!!

            return item.createView()
        }
    }

    inner class IconChoiceAdapter(context: Context) : ArrayAdapter<ChoiceItem?>(
        context,
        android.R.layout.simple_list_item_1
    ) {
        /**
         * Adds one entry per iconTable row, so a dialog position is also an iconTable index.
         */
        init {
            for (i in 0..<iconTable.size) {
                add(ChoiceItem())
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val iconRes = iconTable[position][0]
            val textResId = iconTable[position][1]
            val v = inflater.inflate(R.layout.widget6_selectitem, null)

            val imageView = v.findViewById<ImageView>(R.id.imageView1)
            imageView.setImageDrawable(
                ThemeUtils.getTintedDrawable(
                    res,
                    iconRes,
                    ThemeUtils.getAttrColor(this@Widget6Configuration, R.attr.color_imagetint)
                )
            )

            val textView = v.findViewById<TextView>(R.id.textView1)
            textView.text = getString(textResId)

            return v
        }
    }

    /**
     * The list gets a weight of 1 and fills the space above, with the button row at the bottom. OK
     * and Cancel split that row evenly by equal weights.
     */
    fun buildLayout(): LinearLayout {
        val layout = LinearLayout(this)
        layout.setOrientation(LinearLayout.VERTICAL)
        layout.setBackgroundColor(ThemeUtils.getAttrColor(this, R.attr.color_background))

        val listView = ListView(this)
        listView.setDivider(res.getDrawable(android.R.drawable.divider_horizontal_dim_dark))
        listView.setCacheColorHint(Color.TRANSPARENT)
        listView.setOnItemClickListener(this)

        myAdapter = SlotAdapter(this)
        listView.setAdapter(myAdapter)
        // Called after the adapter is attached and after prefs is set, because every SlotItem
        // reads prefs.
        myAdapter.refresh()

        val buttonRow = LinearLayout(this)
        buttonRow.setOrientation(LinearLayout.HORIZONTAL)
        buttonRow.setBackgroundColor(Color.parseColor("#606060"))

        val ok = Button(this)
        val cancel = Button(this)
        ok.setText(android.R.string.ok)
        cancel.setText(android.R.string.cancel)
        ok.setOnClickListener { view -> onSaveClicked(view) }
        cancel.setOnClickListener { view -> onCancelClicked(view) }

        buttonRow.addView(ok, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f))
        buttonRow.addView(cancel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f))

        layout.addView(listView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        layout.addView(buttonRow)

        return layout
    }

    /**
     * Here position is the slot number. The pre-checked row uses the same default as SlotItem,
     * which is the slot's own index.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val adapter = IconChoiceAdapter(this)

        AlertDialog.Builder(this)
            .setTitle(R.string.select)
            .setSingleChoiceItems(
                adapter, prefs.getInt("widget6" + position, position)
            ) { dialog, index -> onChoiceSelected(adapter, position, dialog, index) }
            .show()
    }

    private fun onSaveClicked(view: View) {
        // The widget is redrawn with the saved choices before the host is told that setup
        // succeeded.
        MyWidget6.updateWidget(this, appWidgetId)

        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // RESULT_OK, together with the widget id, confirms the configuration. Cancel never sets a
        // result, so it stays at Android's default of RESULT_CANCELED.
        setResult(RESULT_OK, resultValue)

        finish()
    }

    private fun onCancelClicked(view: View) {
        finish()
    }

    private fun onChoiceSelected(
        adapter: IconChoiceAdapter, position: Int, dialog: DialogInterface,
        index: Int
    ) {
        // Because IconChoiceAdapter has one entry per row, index is the chosen iconTable row.
        val item = adapter.getItem(index)!!
        item.isChecked = !item.isChecked

        val editor = prefs.edit()
        editor.putInt("widget6" + position, index)
        // commit writes synchronously, so the refresh below reads the new value.
        editor.commit()

        myAdapter.refresh()
        // The single-choice dialog has no buttons, so picking an entry closes it here.
        dialog.dismiss()
    }
}
