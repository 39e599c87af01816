/*
 * A Robolectric test of the ignore list. Entries are saved with saveIgnored, the list is opened,
 * and one row's remove button is pressed. The add screen is then opened from the intent the button
 * starts, another app is checked there, and the test verifies that OK saves exactly the checked
 * packages and finishes the screen.
 */
package assistant.cleanassistant

import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import app.battery.ToolTestSupport.app
import app.battery.ToolTestSupport.installApp
import app.battery.ToolTestSupport.openTool
import app.battery.ToolTestSupport.rowTexts
import com.androidassistant.free.R
import com.brarilor.ToolsFramageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IgnoreFragmentTest {
    @Test
    fun listsInstalledIgnoredAppsRemovesThemAndAddsChecked() {
        installApp("com.example.beta", "Beta")
        installApp("com.example.alpha", "alpha")
        installApp("com.example.gamma", "Gamma")
        IgnoreFragment.saveIgnored(app, "Beta", "com.example.beta")
        IgnoreFragment.saveIgnored(app, "alpha", "com.example.alpha")
        // "Gone" is saved but never installed, and the list below leaves it out.
        IgnoreFragment.saveIgnored(app, "Gone", "com.example.gone")

        val activity = openTool(R.string.ignorelist_title)
        val grid = activity.findViewById<GridView>(R.id.gridView)
        // "alpha" comes before "Beta", although 'B' sorts before 'a' in ASCII, so the order
        // ignores case.
        assertEquals(listOf("alpha", "Beta"), rowTexts(grid))

        // The tile's remove button takes the app off the list
        grid.adapter.getView(0, null, grid).findViewById<ImageView>(R.id.imageView2).performClick()
        assertEquals(listOf("Beta"), rowTexts(grid))

        // The button opens "Add to ignore list": launchable apps, the ignored ones checked
        activity.findViewById<Button>(R.id.button1).performClick()
        val next = shadowOf(activity).nextStartedActivity
        // The button starts the tool host with the add screen's string resource as the
        // "fragmentId" extra.
        assertEquals(R.string.ignorelist_settings, next.getIntExtra("fragmentId", 0))
        // Builds a second host activity from that intent, because Robolectric does not launch
        // started activities on its own.
        val add = Robolectric.buildActivity(ToolsFramageManager::class.java, next).setup().get()
        val addGrid = add.findViewById<GridView>(R.id.gridView)
        val items = (0 until addGrid.adapter.count).map { addGrid.adapter.getItem(it) as AddIgnoreFragment.AppItem }
        // alpha was just removed, so beta is the only app that opens checked.
        assertEquals(listOf("com.example.beta"), items.filter { it.checked }.map { it.packageName })
        val gamma = items.indexOfFirst { it.packageName == "com.example.gamma" }
        // Clicking gamma's row checks it.
        addGrid.performItemClick(addGrid.adapter.getView(gamma, null, addGrid), gamma, 0)
        add.findViewById<Button>(R.id.button1).performClick()

        // OK saves exactly the checked apps and closes
        assertEquals(listOf("com.example.beta", "com.example.gamma"), IgnoreFragment.loadIgnored(app).sorted())
        assertTrue(add.isFinishing)
    }
}
