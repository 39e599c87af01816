package assistant.cleanassistant

import android.app.usage.UsageStats

import java.util.Comparator

/**
 * Orders UsageStats by total foreground time, largest first.
 */
class UsageTimeComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return compareValues(
            (o2 as UsageStats?)!!.totalTimeInForeground, (o1 as UsageStats).totalTimeInForeground
        )
    }
}
