package com.tools.tools

import android.view.View

/**
 * One row of a StorageAdapter list; the row builds its own view.
 */
abstract class BaseItem {
    abstract fun createView(): View
}
