package assistant.cleanassistant

import android.app.usage.UsageStats
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsageTimeComparatorTest {
    private fun stats(pkg: String, foreground: Long) = UsageStats().apply {
        mPackageName = pkg
        mTotalTimeInForeground = foreground
    }

    @Test
    fun sortsLargestForegroundTimeFirst() {
        val list = mutableListOf(stats("a", 10), stats("b", 300), stats("c", 20))
        list.sortWith(UsageTimeComparator())
        assertEquals(listOf("b", "c", "a"), list.map { it.packageName })
    }
}
