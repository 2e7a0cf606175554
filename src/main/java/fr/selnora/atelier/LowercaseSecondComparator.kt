package fr.selnora.atelier

import java.util.Comparator

// Orders pairs by their second value, ignoring case (Locale.ROOT lowercasing).
class LowercaseSecondComparator<T> : Comparator<Pair<*, String>> {
    override fun compare(a: Pair<*, String>, b: Pair<*, String>): Int {
        val aValue = a.second.lowercase()
        val bValue = b.second.lowercase()
        // Plain code-unit order, not locale collation; the first values are ignored, so equal
        // lowercased seconds compare as 0.
        return aValue.compareTo(bValue)
    }
}
