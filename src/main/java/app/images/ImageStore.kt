package app.images

import android.graphics.Bitmap
import android.util.LruCache

/**
 * The in-memory cache of thumbnails that FormatUtils.loadImage fills, keyed by file path and
 * bounded to an eighth of the heap.
 */
class ImageStore private constructor() {
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    fun get(key: String): Bitmap? = cache.get(key)

    fun put(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }

    /** Empties the cache. */
    fun release() {
        cache.evictAll()
    }

    companion object {
        private val instance = ImageStore()

        @JvmStatic
        fun getInstance(): ImageStore = instance
    }
}
