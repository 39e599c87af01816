package app.collections

/**
 * Returns an empty read-only map.
 */
@Suppress("UNCHECKED_CAST")
internal fun <K, V> emptyMap(): Map<K, V> = EmptyMap as Map<K, V>

/**
 * Returns the empty map if this map has no entries, a single-entry map if it has one,
 * or this map otherwise.
 */
internal fun <K, V> Map<K, V>.optimizeReadOnlyMap(): Map<K, V> {
    // Empty and one-entry maps are replaced so callers hold no larger map than the entries need.
    return when (size) {
        0 -> emptyMap<K, V>()
        1 -> toSingletonMap()
        else -> this
    }
}

/**
 * Puts all the given [pairs] into this map.
 *
 * If any two pairs have the same key, the last one wins.
 */
internal fun <K, V> MutableMap<in K, in V>.putAllPairs(pairs: Iterable<Pair<K, V>>) {
    // Entries are put in iteration order, so a later pair with a repeated key overwrites the
    // earlier value.
    for ((key, value) in pairs) {
        put(key, value)
    }
}

/**
 * Returns a read-only map containing the key-value pairs of this collection.
 *
 * If any two pairs have the same key, the last one gets added to the map.
 * The returned map preserves the iteration order of the original collection.
 */
internal fun <K, V> Iterable<Pair<K, V>>.toMapFromPairs(): Map<K, V> {
    // A Collection reports its size up front, so the result is presized and never shrunk.
    if (this is Collection<Pair<K, V>>) {
        return when (size) {
            0 -> emptyMap()
            1 -> mapOf(if (this is List) this.get(0) else iterator().next())
            else -> fillMapFromPairs(LinkedHashMap(mapCapacity(size)))
        }
    }
    // The size is unknown until iterated, so the map is filled first and then shrunk.
    return fillMapFromPairs(LinkedHashMap()).optimizeReadOnlyMap()
}

/**
 * Puts all pairs of this collection into the given [destination] map and returns it.
 */
internal fun <K, V> Iterable<Pair<K, V>>.fillMapFromPairs(destination: MutableMap<K, V>): MutableMap<K, V> {
    destination.putAllPairs(this)
    return destination
}

// Own versions of the kotlin-stdlib internals the functions above use (those are private there).
private object EmptyMap : Map<Any?, Nothing> by kotlin.collections.emptyMap()

internal fun <K, V> Map<out K, V>.toSingletonMap(): Map<K, V> =
    entries.first().let { java.util.Collections.singletonMap(it.key, it.value) }

// Capacity of a hash map that holds expectedSize entries at the default load factor 0.75 without
// growing: 3 gives 5, 12 gives 17.
internal fun mapCapacity(expectedSize: Int): Int = when {
    expectedSize < 3 -> expectedSize + 1
    expectedSize < (1 shl 30) -> (expectedSize / 0.75f + 1.0f).toInt()
    else -> Int.MAX_VALUE
}
