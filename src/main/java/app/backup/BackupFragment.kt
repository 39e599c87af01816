/*
 * Hosts a two-page pager with a backup page built by AppBackupManager and a restore page built by
 * ApkBackupList, both driven by one backup folder. onCreateView inflates the layout.
 * onActivityCreated then reads the folder from the package-named preferences under "backupto" and
 * wires the pager to a tab strip. It also reloads both pages on a new thread and asks for storage
 * access. Picking a new folder stores it, updates the label and reloads both pages. The selected
 * page index lives in a companion field, so it carries over when the view is rebuilt.
 */
package app.backup

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import app.picker.PathPicker
import com.androidassistant.free.R
import com.tools.tools.ApkFileHelper
import com.tools.tools.PagerSlidingTabStrip
import com.tools.tools.TabPagerAdapter
import com.tools.tools.ThemeUtils
import java.io.File

/**
 * The lateinit views and tabs are used only after onCreateView and onActivityCreated have assigned them.
 */
class BackupFragment : Fragment() {
    lateinit var tabStrip: PagerSlidingTabStrip
    lateinit var mViewPager: ViewPager
    lateinit var layout: LinearLayout
    lateinit var textView: TextView
    /**
     * The click listener dereferences this with !!, so it relies on onActivityCreated having read
     * it first; the picker callback replaces it.
     */
    var backupPath: String? = null
    lateinit var appBackupTab: AppBackupManager
    lateinit var appRestoreTab: ApkBackupList
    lateinit var sp: SharedPreferences

    /**
     * Stops at the first permission that is not granted; an empty array yields true.
     */
    protected fun hasAllPermissions(activity: Activity, permissions: Array<String>): Boolean {
        // Set as soon as one of the permissions is not granted.
        var permissionDenied = false
        for (permission in permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionDenied = true
                break
            }
        }
        println(permissionDenied)
        return !permissionDenied
    }

    /**
     * Runs on a fresh thread from onActivityCreated and on the caller's thread from the path
     * picker.
     */
    fun refreshTabs() {
        (appBackupTab.reload())
        (appRestoreTab.loadApks())
    }

    /**
     * From Android 11 on, it opens the all-files-access settings screen for this package, unless
     * access is already held. The result of that screen returns through this fragment's
     * onActivityResult with the same request code. If that branch throws, it falls back to the
     * runtime read/write request used on older versions.
     */
    fun requestStoragePermission(activity: Activity, requestCode: Int) {
        val permArrays: Array<String>
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ grants all-files access through a system settings screen.
            try {
                if (!Environment.isExternalStorageManager()) {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.parse("package:" + activity.packageName)
                    startActivityForResult(intent, requestCode)
                }
            } catch (e: Exception) {
                permArrays = arrayOf<String>(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                if (!hasAllPermissions(activity, permArrays) && activity.checkCallingOrSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED && activity.checkCallingOrSelfPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    activity.requestPermissions(permArrays, requestCode)
                }
            }
        } else {
            permArrays = arrayOf<String>(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
            )
            if (!hasAllPermissions(activity, permArrays) && activity.checkCallingOrSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED && activity.checkCallingOrSelfPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                activity.requestPermissions(permArrays, requestCode)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This is the activity's own preference file, separate from the package-named file that
        // holds "backupto".
        sp = activity!!.getPreferences(Context.MODE_PRIVATE)
        appBackupTab = AppBackupManager(this)
        appRestoreTab = ApkBackupList(this)

        // layout is set by onCreateView, which runs before this callback.
        mViewPager = layout.findViewById<View>(R.id.pager) as ViewPager
        textView = layout.findViewById<View>(R.id.textView) as TextView
        // With no saved choice, the default is the external storage root plus
        // "/AndroidAssistant_appbackup"; for a root of "/sdcard" that gives
        // "/sdcard/AndroidAssistant_appbackup".
        backupPath = activity!!.getSharedPreferences(activity!!.packageName, Context.MODE_PRIVATE)
            .getString("backupto", Environment.getExternalStorageDirectory().absolutePath + "/AndroidAssistant_appbackup")
        textView.setText(backupPath)
        // Each click builds a BackupPathPicker that starts at the current folder; its
        // onPathSelected handles the choice.
        textView.setOnClickListener({ v: View? ->
            BackupPathPicker(
                this@BackupFragment, activity, File(backupPath!!)
            )
        })

        val titles = arrayOf<CharSequence>(
            getString(R.string.appbackup_backup),
            getString(R.string.appbackup_restore)
        )
        // Titles and views pair by index: page 0 is backup and page 1 is restore.
        val mTabsAdapter = TabPagerAdapter(
            titles, arrayOf<View>(appBackupTab.createView(), appRestoreTab.createView())
        )
        mViewPager.setAdapter(mTabsAdapter)
        // The tab strip is looked up in the activity's view tree, not in this fragment's layout.
        tabStrip = activity!!.findViewById<View>(R.id.tablayout1) as PagerSlidingTabStrip
        tabStrip.setViewPager(mViewPager)
        // Restores the index that onDestroyView saved.
        mViewPager.setCurrentItem(savedTabIndex)

        (Thread(Runnable { refreshTabs() }).start())

        // This runs right after the background reload has been started, without waiting for it.
        requestStoragePermission(activity!!, 111)
    }

    class BackupPathPicker(private val fragment: BackupFragment, activity: FragmentActivity?, file: File?) :
        PathPicker(activity, file, R.string.backup_backupto) {
        /**
         * commit writes the preference synchronously before the label and pages are refreshed.
         */
        override fun onPathSelected(path: String) {
            fragment.activity!!.getSharedPreferences(
                fragment.activity!!.packageName,
                Context.MODE_PRIVATE
            )
                .edit().putString("backupto", path).commit()
            fragment.backupPath = path
            fragment.textView.setText(fragment.backupPath)
            fragment.refreshTabs()
        }
    }

    /**
     * Results that ApkFileHelper does not report as handled are ignored here, and super is not
     * called.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ApkFileHelper.handleActivityResult(activity, requestCode, resultCode, data)) {
            appBackupTab.handler.sendEmptyMessage(4)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        layout = inflater.inflate(
            R.layout.appbackupandrestore_main,
            container,
            false
        ) as LinearLayout
        layout.setBackgroundColor(ThemeUtils.getAttrColor(activity, R.attr.color_background))
        return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // mViewPager was assigned in onActivityCreated, which ran before this.
        savedTabIndex = mViewPager.currentItem
    }

    companion object {
        /**
         * Shared by every instance of the fragment; it lasts as long as the process does.
         */
        private var savedTabIndex = 0
    }
}
