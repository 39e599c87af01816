/*
 * Hosts one tool screen at a time, chosen by a string resource id that the launching intent passes
 * in its "fragmentId" extra. showFragment turns that id into a fragment, sets up the header, and
 * swaps the fragment into the content container. It records the id in currentId and the instance
 * in fragment, and onBackPressed and onActivityResult read both later. Permission results come
 * back through request codes that call showFragment again. The options menu opens settings, help
 * and review dialogs, and the open dialog is kept in dialog so that onPause can close it.
 */
package com.brarilor

import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import assistant.cleanassistant.AddIgnoreFragment
import assistant.cleanassistant.CacheFragment
import assistant.cleanassistant.IgnoreFragment
import app.backup.BackupFragment
import app.imageclear.BigFilesClearFragment
import app.imageclear.ImageClearFragment
import app.imageclear.VideoClearFragment

import com.androidassistant.free.R
import com.mopub.ad.AdControl
import com.tools.tools.PagerSlidingTabStrip
import com.tools.tools.ThemeUtils
import com.tools.tp.PowerSaverFragment
import com.tools.tp.SystemInfoFragment
import com.tools.widget.ClearTask
import storage.analysis.StorageAnalysisFragment as StorageAnalysis
import app.battery.App2sdFragment
import app.battery.BatteryUsageFragment
import app.battery.FileManagerFragment
import app.battery.InstallerFragment
import app.battery.PermissionAppsFragment
import app.battery.StartupManagerFragment
import app.battery.UninstallFragment
import app.trash.TrashFragment

/**
 * Extends FragmentActivity, so fragments are swapped with supportFragmentManager. The string
 * resource ids do two jobs: they select the screen and they supply its title.
 */
class ToolsFramageManager : FragmentActivity() {

    // Dialog currently shown, dismissed in onPause.
    var dialog: AlertDialog? = null
    // Fragment Variables

    private var currentId = 0
    /**
     * Only showFragment assigns this. onCreate calls showFragment before any callback reads it, so
     * every later reader sees a value. Reading it before that point throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fragment: Fragment

    // Views
    lateinit var adLinearLayout: LinearLayout
    /**
     * The tab strip and title view must be assigned before showFragment runs, because nearly every
     * branch there changes their visibility.
     */
    lateinit var tabStrip: PagerSlidingTabStrip
    lateinit var titleView: TextView


    /**
     * On Android R and later, the result is only used to check all-files storage access, and the
     * activity closes if that access is still missing. Below R, the result goes straight to the
     * current fragment and super is not called.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            super.onActivityResult(requestCode, resultCode, data)
            if (!Environment.isExternalStorageManager()) {
                finish()
            }
        } else {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // Each case asks the current fragment to use the back press itself, for example to close a
        // preview. A true return means the fragment handled it and the activity stays. A false
        // return falls through to the normal back behaviour, which finishes the activity.
        when (currentId) {
            R.string.app2sd_table2,
            R.string.systeminfo_interna -> {
                // The cast holds because showFragment builds a StorageAnalysis for both of these
                // ids. The id-to-type pairing here must stay in step with showFragment.
                if ((fragment as StorageAnalysis).navigateUp()) {
                    return
                } else {
                    super.onBackPressed()
                }
            }
            R.string.tools_bigfileclear -> {
                if ((fragment as BigFilesClearFragment).hidePreviewIfShown()) {
                    return
                } else {
                    super.onBackPressed()
                }
            }
            R.string.tools_fileManager -> {
                // The else branch of showFragment also sets currentId to tools_fileManager, so an
                // unknown start id still reaches this cast safely.
                if ((fragment as FileManagerFragment).goUp()) {
                    return
                } else {
                    super.onBackPressed()
                }
            }
            R.string.tools_imageclear -> {
                if ((fragment as ImageClearFragment).dismissPreview()) {
                    return
                } else {
                    super.onBackPressed()
                }
            }
            R.string.tools_videoclear -> {
                if ((fragment as VideoClearFragment).dismissVideoPlayer()) {
                    return
                } else {
                    super.onBackPressed()
                }
            }
            else -> super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, or the platform throws. The theme
        // is applied before the layout is inflated for the same reason.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        ThemeUtils.applyTheme(this)
        setContentView(R.layout.pop_tools)
        titleView = findViewById(R.id.title)
        findViewById<View>(R.id.pop_title).setBackgroundColor(
            ThemeUtils.getAttrColor(
                this,
                R.attr.colorPrimary
            )
        )
        tabStrip = findViewById(R.id.tablayout1)
        // A missing extra gives 0. No case matches 0, so showFragment falls back to the file
        // manager screen.
        currentId = intent.getIntExtra("fragmentId", 0)
        // Called only after titleView and tabStrip are assigned above, because showFragment writes
        // to both.
        showFragment(currentId)

        //检测需要显示横幅的广告
        adLinearLayout = findViewById(R.id.adLinearLayout_tools)
        // Loads a banner into the container. The true flag is passed through as it stands.
        AdControl.getAdForHome(this, adLinearLayout, true)
        findViewById<View>(R.id.menu_more).setOnClickListener {
            // The popup menu is anchored to the textView view of this layout.
            MainActivity.showPopupMenu(
                this@ToolsFramageManager,
                findViewById(R.id.textView)
            )
        }
        findViewById<View>(R.id.imageView)
    }

    /**
     * Adds options to menu. We also check if they have ads removed or not, and if not add the option to remove.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // General Settings
        menu.add(0, 2, 0, R.string.menu_settins).setIcon(android.R.drawable.ic_menu_preferences)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        // Item ids 2, 3 and 5 here match the branches of onOptionsItemSelected. Help and settings
        // are always added.
        menu.add(0, 3, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_info_details)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // Ad Support menu item. Check if already ads free or not
        if(ThemeUtils.isFreeVersion(this)) {
            // The remove-ads entry is only added while ThemeUtils reports the free version.
            menu.add(
                0, 5, 0, R.string.removeads
            ).setIcon(
                android.R.drawable.ic_menu_close_clear_cancel
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            2 -> startActivity(
                Intent(
                    this, SettingsTabActivity::class.java
                )
            )
            3 -> {
                try {
                    // getPackageInfo throws NameNotFoundException if the package can't be
                    // resolved. The catch below then swallows it, and no dialog appears.
                    val info = packageManager.getPackageInfo(packageName, 0)
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.menu_help)
                    val format = getString(R.string.help)
                    // The version text fills the help string's placeholder. For example,
                    // versionName "1.2" and versionCode 5 become "1.2 build 5".
                    val message = String.format(format, info.versionName + " build " + info.versionCode)
                    builder.setMessage(message)
                    builder.setNegativeButton(
                        android.R.string.ok
                    ) { _: DialogInterface?, _: Int -> }
                    // Check if ads removed or not.
                    if(ThemeUtils.isFreeVersion(this)) {
                        // The upgrade button is offered only in the free version, the same check
                        // the menu uses.
                        builder.setPositiveButton(
                            R.string.removeads
                        ) { _: DialogInterface?, _: Int ->
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.androidassistant.paid")
                                )
                            )
                        }
                    }
                    // Stored so that onPause can dismiss it.
                    dialog = builder.show()
                } catch (e: java.lang.Exception) {
                    // ignore
                }
            }
            4 -> {
                dialog = AlertDialog.Builder(this).setTitle(
                        R.string.write_reviews_title
                    ).setMessage(
                        R.string.write_reviews
                    ).setNegativeButton(
                        android.R.string.cancel
                    ) { _: DialogInterface?, _: Int -> }.setPositiveButton(
                        android.R.string.ok
                    ) { _: DialogInterface?, _: Int ->
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())
                            )
                        )
                    }.show()
                ThemeUtils.removeAds(this)
            }
            5 -> {
                ThemeUtils.removeAds(this)
            }
        }
        // The result is always passed to super, even after a branch handled the item.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Dismissing here keeps a dialog from outliving the activity window when the activity is
     * paused or finished.
     */
    public override fun onPause() {
        super.onPause()
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first result is checked. An empty array, as happens when the request is
        // interrupted, counts as a denial and leads to the settings dialog.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Each request code reopens the screen that needed the permission. A granted code not
            // listed here does nothing.
            when (requestCode) {
                // Request code 89 reopens the file manager.
                89 -> showFragment(R.string.tools_fileManager)
                120 -> showFragment(R.string.tools_clean)
                130 -> showFragment(R.string.tools_installer)
                140 -> showFragment(R.string.tools_imageclear)
                150 -> showFragment(R.string.tools_videoclear)
                160 -> showFragment(R.string.tools_bigfileclear)
                110 -> showFragment(R.string.systeminfo_interna)
                111 -> showFragment(R.string.tools_appbackup)
            }
        } else {
            // Denied, so offer to open the app's details settings.
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)
            )
            // NEW_TASK starts the settings screen in its own task, apart from this activity's
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The dialog is kept in the shared field so that onPause can dismiss it.
            dialog = ClearTask.showDialog(
                this, true, intent, R.string.storage_p, R.string.permissions_p
            )
        }
    }

    /**
     * Records the id, builds a fresh fragment for it, sets up the header and replaces the
     * container's content. Most branches hide the tab strip and show a title. The backup, app2sd
     * and startup branches leave the header unchanged. Only the cache, storage and file manager
     * screens receive the launching intent's extras as arguments.
     */
    fun showFragment(id: Int) {
        // currentId is set before the branch, so onBackPressed casts to the type built here. The
        // else branch overwrites it.
        currentId = id
        when (id) {
            R.string.ignorelist_settings -> {
                fragment = AddIgnoreFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.ignorelist_settings)
            }
            R.string.ignorelist_title -> {
                fragment = IgnoreFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.ignorelist_title)
            }
            R.string.tools_cache -> {
                fragment = CacheFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.tools_cache)
                // The intent extras are forwarded so the fragment can read whatever the caller
                // supplied.
                fragment.arguments = intent.extras
            }
            R.string.tools_appbackup -> {
                fragment = BackupFragment()
            }
            // Two ids share one fragment type. Each id also serves as its own title, hence
            // setText(id).
            R.string.app2sd_table2,R.string.systeminfo_interna -> {
                fragment = StorageAnalysis()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(id)
                fragment.arguments = intent.extras
            }
            R.string.tools_app2sd -> {
                fragment = App2sdFragment()
            }
            R.string.tools_startup -> {
                fragment = StartupManagerFragment()
            }
            R.string.tools_fileManager -> {
                fragment = FileManagerFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.tools_fileManager)
                // Assigning arguments throws IllegalStateException once a fragment is attached. A
                // new instance is not attached, so this catch is unlikely to run.
                try {
                    fragment.arguments = intent.extras
                } catch (ignored: Exception) {
                }
            }
            R.string.tools_systeminfo -> {
                fragment = SystemInfoFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.tools_systeminfo)
            }
            R.string.tools_bigfileclear -> {
                fragment = BigFilesClearFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.tools_bigfileclear)
            }
            R.string.tools_imageclear -> {
                fragment = ImageClearFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.tools_imageclear)
            }
            R.string.tools_permission -> {
                fragment = PermissionAppsFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.tools_permission)
            }
            R.string.tools_batteryuse -> {
                fragment = BatteryUsageFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.tools_batteryuse)
                // Check for permission to read usage stats
                val appOps = getSystemService(APP_OPS_SERVICE) as AppOpsManager
                // checkOpNoThrow returns a mode code and does not throw when the op is denied.
                val mode = appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), packageName
                )
                // Any mode other than MODE_ALLOWED, including MODE_DEFAULT, opens a dialog
                // pointing to usage access settings. The fragment is still shown behind it.
                if (mode != AppOpsManager.MODE_ALLOWED) {
                    dialog = ClearTask.showDialog(this@ToolsFramageManager, true,
                        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), R.string.usagestate_p)
                }
            }
            R.string.tools_savebattery -> {
                fragment = PowerSaverFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.tools_savebattery)
            }
            R.string.tools_clean -> {
                fragment = TrashFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.tools_clean)
            }
            R.string.tools_uninstall -> {
                fragment = UninstallFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.tools_uninstall)
            }
            R.string.tools_installer -> {
                fragment = InstallerFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.tools_installer)
            }
            R.string.tools_videoclear -> {
                fragment = VideoClearFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.tools_videoclear)
            }
            else -> {
                // Any unmatched id, including the default 0 from onCreate, becomes the file
                // manager. currentId is reset so that back handling matches this fragment.
                currentId = R.string.tools_fileManager
                fragment = FileManagerFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.tools_fileManager)
                try {
                    fragment.arguments = intent.extras
                } catch (ignored: Exception) {
                }
            }
        }
        // replace removes whatever fragment the container held, so only one tool is shown at a
        // time. commit is asynchronous, so the fragment attaches after this method returns.
        supportFragmentManager.beginTransaction().replace(
            R.id.relativeLayout,
            fragment
        ).commit()
    }
}
