package app.internal

/**
 * Every empty input returns this same zero-length array instance.
 */
private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

/** Copies the elements of [collection] into a new array that is exactly as long as needed. */
internal fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return EMPTY_ARRAY
    val iterator = collection.iterator()
    // The reported size may disagree with what the iterator yields, so every step checks hasNext.
    if (!iterator.hasNext()) return EMPTY_ARRAY

    var result = arrayOfNulls<Any?>(size)

    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result

            // The collection yielded more elements than its size said: grow the array by about half.
            var newCapacity = (i * 3 + 1) ushr 1
            // With i = 10 the capacity grows to 31 ushr 1 = 15; for very large i the product wraps
            // and the result is no longer above i.
            if (newCapacity <= i) { // overflow
                // The capacity is capped at Int.MAX_VALUE - 2, and the copy fails once that cap is
                // already reached.
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newCapacity = Int.MAX_VALUE - 2
            }

            result = result.copyOf(newCapacity)
        } else if (!iterator.hasNext()) {
            // Trims to the number of elements actually yielded.
            return result.copyOf(i)
        }
    }
}

/**
 * Copies the elements of [collection] into [array] if it is large enough,
 * otherwise into a new array of the same component type.
 */
internal fun toArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        if (array.isNotEmpty()) {
            // An empty collection leaves the caller's array in place, with a null at index 0 as
            // the end marker.
            array[0] = null
        }
        return array
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }

    var result = if (size <= array.size) {
        // Easy case: iterator will fill the preexisting array.
        array
    } else {
        // A too-small caller array is left untouched, and the new array keeps its component type.
        @Suppress("UNCHECKED_CAST")
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }

    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result

            // The collection yielded more elements than its size said: grow the array by about half.
            var newCapacity = (i * 3 + 1) ushr 1
            if (newCapacity <= i) { // overflow
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newCapacity = Int.MAX_VALUE - 2
            }

            result = result.copyOf(newCapacity)
        } else if (!iterator.hasNext()) {
            if (result === array) {
                // Mark the end of the copied elements in the caller's array.
                array[i] = null
                return array
            }

            // Collection had fewer elements than expected.
            return result.copyOf(i)
        }
    }
}
