/*
 * Orders usage stats by total foreground time, longest first, for collectRecentApps.
 */
package assistant.cleanassistant

import android.app.usage.UsageStats

import java.util.Comparator

class UsageTimeComparator : Comparator<UsageStats> {
    override fun compare(o1: UsageStats, o2: UsageStats): Int {
        return compareValues(
            o2.totalTimeInForeground, o1.totalTimeInForeground
        )
    }
}
