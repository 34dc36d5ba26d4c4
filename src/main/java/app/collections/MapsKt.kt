package app.collections

import java.util.LinkedHashMap

/**
 * Returns an empty read-only map.
 */
public fun <K, V> emptyMap(): Map<K, V> = EmptyMap as Map<K, V>

/**
 * Calculate the initial capacity of a map for the expected number of entries.
 */
@PublishedApi
internal fun mapCapacity(expectedSize: Int): Int = when {
    // Sizes 0 to 2 get one spare slot.
    expectedSize < 3 -> expectedSize + 1
    // Adds a third so the size stays within the default 0.75 load factor without rehashing, e.g.
    // 12 gives 16.
    expectedSize < 1073741824 -> expectedSize + expectedSize / 3
    // any large value
    else -> Int.MAX_VALUE
}

/**
 * Puts all the elements of this collection to the given [destination] map.
 * If any of elements of the given collection have the same key, the last one gets added to the map.
 */
public fun <K, V, M : MutableMap<in K, in V>> Iterable<Pair<K, V>>.toMapTo(destination: M): M {
    destination.putPairs(this)
    return destination
}

/**
 * Puts all the given [pairs] into this mutable map.
 */
public fun <K, V> MutableMap<in K, in V>.putPairs(pairs: Iterable<Pair<K, V>>): Unit {
    for ((k, v) in pairs) {
        put(k, v)
    }
}

/**
 * Returns a new map containing all key-value pairs from the given collection of pairs.
 *
 * The returned map preserves the entry iteration order of the original collection.
 * If any of two pairs would have the same key the last one gets added to the map.
 */
public fun <K, V> Iterable<Pair<K, V>>.toMap(): Map<K, V> {
    // Collection sizes are known up front, so empty and single-pair inputs skip building a hash
    // map.
    if (this is Collection) {
        return when (size) {
            0 -> emptyMap()
            // A list is read by index, so no iterator is created.
            1 -> mapOf(if (this is List) get(0) else iterator().next())
            else -> toMapTo(LinkedHashMap<K, V>(mapCapacity(size)))
        }
    }
    // Size is unknown until iterated, so the map is built first and then shrunk to an empty or
    // singleton map.
    return toMapTo(LinkedHashMap<K, V>()).optimizeReadOnlyMap()
}

// Returns an empty or singleton map for small sizes, otherwise this map itself.
@PublishedApi
internal fun <K, V> Map<K, V>.optimizeReadOnlyMap(): Map<K, V> = when (size) {
    0 -> emptyMap()
    1 -> toSingletonMap()
    else -> this
}
