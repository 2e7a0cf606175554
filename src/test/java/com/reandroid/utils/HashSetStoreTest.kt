/*
 * Checks `HashSetStore` against a `HashSet` over 20,000 random operations. The store is a plain
 * `Any?` that each function takes and returns, so every result has to be kept in `store`. Once
 * every item is removed, the store becomes null.
 */
package com.reandroid.utils

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Test

class HashSetStoreTest {
    @Test
    fun behavesLikeAHashSet() {
        val random = Random(7)
        val expected = HashSet<String>()
        var store: Any? = null
        repeat(20_000) {
            // Equal but distinct instances, from a range small enough to collide often.
            val item = String(random.nextInt(if (it < 10_000) 40 else 600).toString().toCharArray())
            when (random.nextInt(10)) {
                in 0..4 -> { store = HashSetStore.add(store, item); expected += item }
                in 5..7 -> { store = HashSetStore.remove(store, item); expected -= item }
                8 -> {
                    // `addAll` gets zero to three items, sometimes an empty list, from a range
                    // that overlaps the single items.
                    val items = List(random.nextInt(4)) { random.nextInt(50).toString() }
                    store = HashSetStore.addAll(store, items)
                    expected += items
                }
                else -> assertEquals(item in expected, HashSetStore.contains(store, item))
            }
            assertEquals(expected.size, HashSetStore.size(store))
            assertEquals(expected.isEmpty(), HashSetStore.isEmpty(store))
        }
        assertEquals(expected, HashSetStore.iterator<String>(store).asSequence().toSet())
        assertEquals(expected.size, HashSetStore.iterator<String>(store).asSequence().count())
        // Removing null leaves the store as it is.
        assertEquals(expected.size, HashSetStore.size(HashSetStore.remove(store, null)))
        // Each item is removed through a fresh copy, which shows that removal goes by equality,
        // not by identity.
        expected.toList().forEach { store = HashSetStore.remove(store, String(it.toCharArray())) }
        assertEquals(null, store)
    }
}
