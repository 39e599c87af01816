/*
 * Sorts the device's non-system apps into three tabs: apps already on external storage, apps that
 * could be moved there, and apps kept in internal memory. Views and adapters are built in
 * onCreateView and onActivityCreated, which also decides whether movable apps should be looked for
 * at all. Each onResume starts a worker thread that refills the three lists under the fragment's
 * lock. A main-thread handler then copies the lists into the grid adapters and switches each tab
 * between its grid and an empty message. Taps open app details, and long presses offer uninstall,
 * launch or details.
 */
package app.battery

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.storage.StorageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.brarilor.StatusTab
import com.androidassistant.free.R
import com.tools.tools.FormatUtils
import com.tools.tools.PagerSlidingTabStrip
import com.tools.tools.TabPagerAdapter
import com.tools.tools.ThemeUtils
import java.io.File
import java.io.FileInputStream
import org.xmlpull.v1.XmlPullParser

class App2sdFragment : Fragment(), AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    lateinit var pm: PackageManager // Для загрузки названий и иконок приложений
    lateinit var mViewPager: ViewPager // Страницы вкладок
    private var scanExternal = false // Следим установлено ли USB /SD карта или нет
    lateinit var layout: LinearLayout // Главный Layout
    /**
     * Set once in onActivityCreated before any AppItem exists; every icon is scaled to this pixel
     * size when its item is constructed.
     */
    var iconSize = 0 // Размер иконок
        private set
    lateinit var tabStrip: PagerSlidingTabStrip // Tabsprite который содержить 3 воклада
    /**
     * The three lists are written only by loadApps and read only by the handler, both holding the
     * fragment's monitor; each scanned app lands in at most one of them.
     */
    lateinit var moveList: MutableList<AppItem> // Список приложений для вкладки TOSD
    lateinit var sdList: MutableList<AppItem> // Список приложений для вкладки STAYONSD
    lateinit var phoneList: MutableList<AppItem> // Список приложений для вкладки INTERNAL
    lateinit var itemInflater: LayoutInflater // Для создания view
    lateinit var sdAdapter: AppAdapter // Адаптер для STAYONSD
    lateinit var moveAdapter: AppAdapter // Адаптер для TOSD
    lateinit var phoneAdapter: AppAdapter // Адаптер для INTERNAL
    lateinit var res: Resources
    lateinit var progressBar1: LinearLayout // Сам ProgressBar для TOSD
    lateinit var progressBar2: LinearLayout // Сам ProgressBar для STAYONSD
    lateinit var progressBar3: LinearLayout // Сам ProgressBar для INTERNAL
    lateinit var noApps1: TextView // Сообщение:"Приложений нет" для TOSD
    lateinit var noApps2: TextView // Сообщение:"Приложений нет" для STAYONSD
    lateinit var noApps3: TextView // Сообщение:"Приложений нет" для INTERNAL
    lateinit var linearLayout1: View // Контейнер для GridView (TOSD)
    lateinit var linearLayout2: View // Контейнер для GridView (STAYONSD)
    lateinit var linearLayout3: View // Контейнер для GridView (INTERNAL)
    lateinit var gridView1: GridView // Список - показываем если приложения есть (TOSD)
    lateinit var gridView2: GridView // Список - показываем если приложения есть (STAYONSD)
    lateinit var gridView3: GridView // Список - показываем если приложения есть (INTERNAL)



    /**
     * The reload runs on each resume, so returning from uninstall or app details refreshes the
     * tabs.
     */
    override fun onResume() {
        reloadApps() // Перезагрузить приложении List
        super.onResume()
    }

    // Загружаем список приложений (вызывается в отдельном потоке)
    @Synchronized
    fun loadApps() {
        // Clearing first keeps a second reload from appending duplicates of the previous results.
        sdList.clear()
        moveList.clear()
        phoneList.clear()
        try {
            // If anything in the scan throws, the loop stops, and the lists keep whatever was
            // added before the failure.
            val installedPackages = activity!!.packageManager.getInstalledApplications(PackageManager.GET_CONFIGURATIONS)
            for (appInfo in installedPackages) {
                // System apps are skipped entirely and never appear in any tab.
                if (appInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                    if (appInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE != 0) {
                        sdList.add(AppItem(appInfo)) // SD card
                    } else {
                        // When scanExternal is false, no movability check is made, so every
                        // internal app goes to phoneList; the continue skips that default add for
                        // movable apps.
                        if (scanExternal) {
                            if (canMoveToSdCard(appInfo, activity!!)) {
                                moveList.add(AppItem(appInfo)) // можно перенести на SD
                                continue
                            }
                        }
                        phoneList.add(AppItem(appInfo)) // Internal memory
                    }
                }
            }
        } catch (ex: Exception) {
            println("App2SDfffffffffffffffffffffffffffffffffffffffffffffff: " + ex.message)
        }
    }

    /**
     *  Запускается, когда активити фрагмента создана
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Order matters here: lists and adapters must exist before setupGridViews, and iconSize
        // must be set before any AppItem is created.
        pm = activity!!.packageManager
        moveList = ArrayList()
        sdList = ArrayList()
        phoneList = ArrayList()
        res = resources
        moveAdapter = AppAdapter(activity!!) // Адаптер для TOSD
        sdAdapter = AppAdapter(activity!!) // Адаптер для STAYONSD
        phoneAdapter = AppAdapter(activity!!) // Адаптер для INTERNAL
        iconSize = res.getDimensionPixelSize(R.dimen.size_30)
        // This must come after the three adapter assignments above, because each grid gets its
        // adapter here. It also needs itemInflater from onCreateView.
        setupGridViews() // Инициализация GridView для каждой страницы viewpager

        // The view pager lives in the layout that onCreateView inflated, so this fragment must
        // have created its view first.
        mViewPager = layout.findViewById<View>(R.id.pager) as ViewPager // С ViewPager определяем страници

        //________ Создание и настройка 3 вкладки ______//
        // 1. объявляем массив tabs который содержить 3 вкладки
        val tabs = arrayOf(getString(R.string.app2sd_table1), getString(R.string.app2sd_table2), getString(R.string.app2sd_table3))
        // 2. Занесем массив view из основы
        val views = arrayOf(linearLayout1, linearLayout2, linearLayout3)
        // 3. присоединение массив заголовками tabs и массив view к классу TabPagerAdapter
        val adapter = TabPagerAdapter(tabs, views)
        // 4. Присоединение ViewPageradapter к ViewPager (содержить 3 вкладки)
        mViewPager.adapter = adapter
        // 5.Присоединение пролистываемых строк с сохранением указателя страниц
       tabStrip = activity!!.findViewById<View>(R.id.tablayout1) as PagerSlidingTabStrip
       // The tab strip is looked up in the activity, not the fragment layout.
       tabStrip.setViewPager(mViewPager)
        //6. С помощью startpage известной нам задаем стартовый номер tab пагер
        mViewPager.currentItem = startPage

        //____________ Настройка для работы с приложениями на USB карту_____//
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Before Android P, the result is true when external storage is not emulated or an SD
            // card is reported; for example, emulated storage with no SD card gives false.
            scanExternal = isExternalStorageEmulated()
            scanExternal = !scanExternal || StatusTab.hasSdCard()
        } else {
            // On P and later, the flag becomes true for a samsung brand device with more than one
            // volume. Otherwise it becomes true for the first volume that is both emulated and
            // removable.
            val storageManager = activity!!.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val storageVolumes = storageManager.storageVolumes
            println(storageVolumes.size)
            val brand = Build.BRAND
            println(brand)
            if (storageVolumes.size > 1 && brand == "samsung") {
                scanExternal = true
            } else {
                for (volume in storageVolumes) {
                    println(volume.state)
                    println("1:" + volume.isEmulated)
                    println("2:" + volume.isPrimary)
                    println("3:" + volume.isRemovable)
                    if (volume.isEmulated && volume.isRemovable) {
                        scanExternal = true
                        break
                    }
                }
            }
        }
        // Fallback: if any non-system app already reports FLAG_EXTERNAL_STORAGE, external storage
        // evidently exists, so movable apps are scanned too.
        if (!scanExternal) {
            val installedPackages = activity!!.packageManager.getInstalledApplications(PackageManager.GET_CONFIGURATIONS)
            for (appInfo in installedPackages) {
                if (appInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                    if (appInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE != 0) {
                        scanExternal = true
                    }
                }
            }
        }
    }

    // Инициализацию listview для каждой page viewpager
    fun setupGridViews() {
        // One column per 160 pixels of screen width, with at least one column; a 1080-pixel screen
        // gives 1080 / 160 = 6 columns.
        var columns = FormatUtils.getScreenWidth(activity) / 160
        if (columns < 1) {
            columns = 1
        }

        //________ listview-3  вкладки INTERNAL , прогресс-бар по дефолту пока нет приложении ________//
        linearLayout3 = itemInflater.inflate(R.layout.appbackup_main, null)
        progressBar3 = linearLayout3.findViewById<View>(R.id.progressBar) as LinearLayout
        gridView3 = linearLayout3.findViewById<View>(R.id.gridView) as GridView
        gridView3.numColumns = columns
        gridView3.onItemClickListener = this
        gridView3.onItemLongClickListener = this
        gridView3.adapter = phoneAdapter
        noApps3 = linearLayout3.findViewById<View>(R.id.noapps) as TextView
        //________ listview-2  вкладки STAYONSD , прогресс-бар по дефолту пока нет приложении ________//
        linearLayout2 = itemInflater.inflate(R.layout.appbackup_main, null)
        progressBar2 = linearLayout2.findViewById<View>(R.id.progressBar) as LinearLayout
        gridView2 = linearLayout2.findViewById<View>(R.id.gridView) as GridView
        gridView2.numColumns = columns
        gridView2.onItemClickListener = this
        gridView2.onItemLongClickListener = this
        gridView2.adapter = sdAdapter
        noApps2 = linearLayout2.findViewById<View>(R.id.noapps) as TextView
        //________ listview-1  вкладки TOSD , прогресс-бар по дефолту пока нет приложении ________//
        linearLayout1 = itemInflater.inflate(R.layout.appbackup_main, null)
        progressBar1 = linearLayout1.findViewById<View>(R.id.progressBar) as LinearLayout
        gridView1 = linearLayout1.findViewById<View>(R.id.gridView) as GridView
        gridView1.numColumns = columns
        gridView1.onItemClickListener = this
        gridView1.onItemLongClickListener = this
        gridView1.adapter = moveAdapter
        noApps1 = linearLayout1.findViewById<View>(R.id.noapps) as TextView
    }

    /**
     * Message 0 is queued before the thread starts, so the progress bars appear before the
     * worker's -1 message can arrive.
     */
    fun reloadApps() {
        // Сообщение 0: начало обновления
        handler.sendEmptyMessage(0)
        // A new thread is started on every call; concurrent loads are serialized by loadApps'
        // lock, and each load sends its own -1.
        object : Thread() {
            override fun run() {
                loadApps()
                // Сообщение -1: конец обновления
                handler.sendEmptyMessage(-1)
            }
        }.start()
    }

    // Обработка сообщений 0 (начало) и -1 (конец обновления)
    val handler = object : Handler() {
        // The no-argument Handler uses the looper of the thread that creates the fragment, so
        // these view updates run there rather than on the loader thread.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    progressBar1.visibility = View.VISIBLE
                    progressBar2.visibility = View.VISIBLE
                    progressBar3.visibility = View.VISIBLE
                }
                -1 -> {
                    progressBar1.visibility = View.GONE
                    progressBar2.visibility = View.GONE
                    progressBar3.visibility = View.GONE
                    // Holds loadApps' lock, so a second load cannot clear the lists while they are copied.
                    synchronized(this@App2sdFragment) {
                        sdAdapter.updateItems(sdList!!)
                        moveAdapter.updateItems(moveList!!)
                        phoneAdapter.updateItems(phoneList!!)
                    }
                    // Each tab is checked on its own, so one empty tab shows its message while the
                    // others show their grids.
                    if (moveAdapter.count == 0) {
                        noApps1.setText(R.string.app2sd_noapp)
                        noApps1.visibility = View.VISIBLE
                    } else {
                        noApps1.visibility = View.GONE
                        gridView1.visibility = View.VISIBLE
                    }
                    if (sdAdapter.count == 0) {
                        noApps2.setText(R.string.app2sd_noapp)
                        noApps2.visibility = View.VISIBLE
                    } else {
                        noApps2.visibility = View.GONE
                        gridView2.visibility = View.VISIBLE
                    }
                    if (phoneAdapter.count == 0) {
                        noApps3.setText(R.string.app2sd_noapp)
                        noApps3.visibility = View.VISIBLE
                    } else {
                        noApps3.visibility = View.GONE
                        gridView3.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    // Нажатие на элемент открывает сведения о приложении
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Every grid has its own AppAdapter, so the position indexes the list of the tab that was
        // tapped.
        val adapter = parent.adapter as AppAdapter
        val item = adapter.getItem(position)
        ThemeUtils.showAppDetails((activity), item!!.packageName)
    }

    // Долгое нажатие на элемент: меню ('удалить', 'перейти', 'сведения о приложении')
    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        val adapter = parent.adapter as AppAdapter
        val item = adapter.getItem(position)
        val popupMenu = PopupMenu(activity, view)
        val menu = popupMenu.menu
        menu.add(0, 0, 0, R.string.uninstall_uninstall)
        menu.add(0, 1, 0, R.string.switchto)
        menu.add(0, 2, 0, R.string.file_details_attr)
        // Menu item ids 0, 1 and 2 match the three entries added above.
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                0 -> ThemeUtils.uninstallApp((activity), item!!.packageName)
                1 -> try {
                    // Apps without a launch intent yield null, and the tap then does nothing; only
                    // a thrown exception shows the failure toast.
                    val intent = pm.getLaunchIntentForPackage(item!!.packageName)
                    if (intent != null) startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText((activity), getString(R.string.switchto_fail), Toast.LENGTH_SHORT).show()
                }
                2 -> ThemeUtils.showAppDetails((activity), item!!.packageName)
            }
            true
        }
        popupMenu.show()
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        layout = inflater.inflate(R.layout.app2sd_main, container, false) as LinearLayout
        layout.setBackgroundColor(ThemeUtils.getAttrColor((activity), R.attr.color_background))
        itemInflater = inflater
        return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Saved in the companion object so a recreated view reopens on the same tab.
        startPage = mViewPager.currentItem
    }

    inner class AppAdapter(context: Context) : ArrayAdapter<AppItem?>(context, android.R.layout.simple_list_item_1) {
        /**
         * ArrayAdapter.add notifies the grid on every insert, so the grid reflects the copied
         * items once the loop ends.
         */
        fun updateItems(items: List<AppItem?>) {
            clear()
            for (item in items) add(item)

        }

        /**
         * Each call builds a new row from the item instead of reusing convertView.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            return item!!.buildView()
        }
    }

    // Элемент списка приложения: иконка, название и размер
    inner class AppItem(private val appInfo: ApplicationInfo) {
        /**
         * Label, icon and size are all resolved in the constructor, which runs on the loader
         * thread, so buildView on the UI thread only inflates and fills views.
         */
        private val label: String = appInfo.loadLabel(pm).toString()
        val packageName: String = appInfo.packageName
        private var icon: Bitmap? = null
        private var sizeText: String? = null
        init {
            try {
                // If icon loading or conversion throws, icon stays null and the row shows no
                // image.
                icon = FormatUtils.drawableToBitmap(appInfo.loadIcon(pm), iconSize)
            } catch (ignored: Exception) {
            }
            try {
                val file = File(appInfo.sourceDir)
                // The size is the available() byte count of a freshly opened stream on the app's
                // source file. Any failure leaves sizeText null, and the size text view stays
                // empty.
                sizeText = FormatUtils.formatSize(FileInputStream(file).available().toLong())
            } catch (ignored: Exception) {
            }
        }

        fun buildView(): View {
            val view = itemInflater.inflate(R.layout.item_icon_text2v, null)
            view.setBackgroundColor(ThemeUtils.getAttrColor((activity), R.attr.color_item_background))
            (view.findViewById<View>(R.id.imageView1) as ImageView)
                .setImageBitmap(icon)
            (view.findViewById<View>(R.id.textView1) as TextView).text = label
            (view.findViewById<View>(R.id.textView2) as TextView).text = sizeText
            return view
        }
    }

    companion object Helper {
        /**
         * Process-wide, so the last tab survives fragment recreation but not process death.
         */
        private var startPage = 0
        fun isExternalStorageEmulated(): Boolean {
            try {
                // Called through reflection, and any reflection failure is reported as false,
                // which the caller treats as emulated storage.
                val cls = Class.forName("android.os.Environment")
                val method = cls.getMethod("isExternalStorageEmulated")
                return method.invoke(cls) as Boolean
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return false
        }

        // Узнаем, можно ли установить приложение на SD карту
        fun canMoveToSdCard(info: ApplicationInfo, context: Context): Boolean {
            var movable = false
            try {
                // Reads installLocation by reflection from the runtime class of the
                // ApplicationInfo. Only AUTO and PREFER_EXTERNAL count as movable.
                val installLocationField = info.javaClass.getDeclaredField("installLocation")
                val installLocation = installLocationField.getInt(info)
                movable = installLocation == PackageInfo.INSTALL_LOCATION_AUTO || installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL
            } catch (ex: Exception) {
                println("----------: " + ex.message)
                // Any reflection failure, such as the field not being declared on that class,
                // falls back to reading the package's own manifest.
                movable = hasInstallLocationInManifest(context, info.packageName)
            }
            return movable
        }

        fun hasInstallLocationInManifest(context: Context, packageName: String): Boolean {
            try {
                // Opens the compiled manifest from the target package's assets through a package
                // context for that app.
                val assets = context.createPackageContext(packageName, 0).assets
                val xml = assets.openXmlResourceParser("AndroidManifest.xml")
                var event = xml.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        val name = xml.name
                        // Regex.matches requires the whole string to match, so only a tag named
                        // exactly manifest is inspected.
                        if (Regex("manifest").matches(name)) {
                            for (index in 0 until xml.attributeCount) {
                                val attributeName = xml.getAttributeName(index)
                                // Returns true only when an attribute named exactly
                                // installLocation has the integer value 0. A non-numeric value
                                // throws, which lands in the catch and yields false.
                                if (Regex("installLocation").matches(attributeName) && xml.getAttributeValue(index).toInt() == 0) {
                                    return true
                                }
                            }
                        }
                    }
                    // nextToken walks every token, not just tags; the loop ends at END_DOCUMENT,
                    // returning false if no match was found.
                    event = xml.nextToken()
                }
            } catch (ex: Exception) {
                println("App2SD:  " + ex.message)
            }
            return false
        }
    }
}
