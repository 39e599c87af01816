package com.tools.tp

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import androidx.fragment.app.Fragment
import com.androidassistant.free.R
import com.brarilor.CpuMonitor
import com.tools.tools.FormatUtils
import com.tools.tools.ThemeUtils
import java.io.File

/**
 * The "System info" tool: one line per fact of the device. Its statics read the CPU load from
 * /proc/stat and the CPU temperature from a thermal zone for StatusTab and CpuMonitor.
 */
class SystemInfoFragment : Fragment() {

    companion object {
        /** The previous [total, idle] jiffies of each "cpu" line of /proc/stat, by line name. */
        private val lastSamples = HashMap<String, LongArray>()

        /** The "cpu" lines of /proc/stat split into fields; empty when it can't be read. */
        private fun readCpuLines(): List<List<String>> {
            return try {
                File("/proc/stat").readLines().map { it.trim().split(Regex("\\s+")) }
                    .filter { it[0].startsWith("cpu") }
            } catch (e: Exception) {
                emptyList()
            }
        }

        /**
         * Percent of busy time since the last sample of the same line (since boot on the first
         * call), e.g. 400 jiffies of which 300 idle gives 25.
         */
        private fun usageOf(fields: List<String>): Int {
            val values = fields.drop(1).take(8).map { it.toLong() }
            val idle = values[3] + values.getOrElse(4) { 0L }
            val total = values.sum()
            val last = lastSamples.put(fields[0], longArrayOf(total, idle)) ?: longArrayOf(0L, 0L)
            val deltaTotal = total - last[0]
            if (deltaTotal <= 0) return 0
            return ((deltaTotal - (idle - last[1])) * 100 / deltaTotal).toInt()
        }

        /** Whole-CPU usage in percent; 0 when /proc/stat can't be read. */
        @JvmStatic
        fun getCpuUsage(): Int {
            val line = readCpuLines().firstOrNull { it[0] == "cpu" } ?: return 0
            return usageOf(line)
        }

        /** Usage in percent of each online core; all 0, one per core, when /proc/stat can't be read. */
        @JvmStatic
        fun getCpuValues(): List<Int> {
            val cores = readCpuLines().filter { it[0] != "cpu" }.map { usageOf(it) }
            return if (cores.isEmpty()) List(Runtime.getRuntime().availableProcessors()) { 0 } else cores
        }

        /**
         * CPU temperature in °C from the thermal zones, a zone whose type names the CPU first; 0
         * when no zone gives a reading.
         */
        @JvmStatic
        fun getCpuTemperature(): Int {
            val zones = File("/sys/class/thermal").listFiles { file -> file.name.startsWith("thermal_zone") }
                ?: return 0
            val ordered = zones.sortedWith(compareBy(
                { !readLine(File(it, "type")).contains("cpu", ignoreCase = true) },
                { it.name.removePrefix("thermal_zone").toIntOrNull() ?: 0 }))
            for (zone in ordered) {
                val value = readLine(File(zone, "temp")).toIntOrNull() ?: continue
                if (value <= 0) continue
                // Most kernels give millidegrees, e.g. 45000 for 45°C.
                return if (value > 1000) value / 1000 else value
            }
            return 0
        }

        private fun readLine(file: File): String {
            return try {
                file.readText().trim()
            } catch (e: Exception) {
                ""
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.systeminfo_main, container, false)
        layout.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_background))
        val gridView = layout.findViewById<GridView>(R.id.listView1)
        gridView.adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_list_item_1, collectFacts())
        // The CPU cores and CPU usage lines open the per-core monitor.
        gridView.setOnItemClickListener { _, _, position, _ ->
            if (position == 2 || position == 3) startActivity(Intent(activity, CpuMonitor::class.java))
        }
        return layout
    }

    /** One "label: value" line per fact: model, Android version, CPU, RAM, internal storage. */
    fun collectFacts(): List<String> {
        val memory = ActivityManager.MemoryInfo()
        (requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
        val data = Environment.getDataDirectory()
        return listOf(
            R.string.systeminfo_model to "${Build.MANUFACTURER} ${Build.MODEL}",
            R.string.systeminfo_android to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            R.string.systeminfo_cpucores to "${Runtime.getRuntime().availableProcessors()}",
            R.string.systeminfo_cpuusage to "${getCpuUsage()}%",
            R.string.systeminfo_cputem to "${getCpuTemperature()}°C",
            R.string.systeminfo_ram to "${FormatUtils.formatSize(memory.totalMem - memory.availMem)} / ${FormatUtils.formatSize(memory.totalMem)}",
            R.string.systeminfo_interna to "${FormatUtils.formatSize(data.totalSpace - data.freeSpace)} / ${FormatUtils.formatSize(data.totalSpace)}"
        ).map { "${getString(it.first)}: ${it.second}" }
    }
}
