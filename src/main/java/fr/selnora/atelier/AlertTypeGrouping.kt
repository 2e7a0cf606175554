package fr.selnora.atelier

import org.json.JSONObject

/** [Grouping] of (JSONObject, AlertInfo) pairs keyed by the alert's type. */
internal class AlertTypeGrouping(
    private val source: Iterable<Pair<JSONObject, AlertInfo>>
) : Grouping<Pair<JSONObject, AlertInfo>, String?> {
    override fun sourceIterator(): Iterator<Pair<JSONObject, AlertInfo>> = source.iterator()
    /**
     * A null type is a valid key, so untyped alerts form one group.
     */
    override fun keyOf(element: Pair<JSONObject, AlertInfo>): String? = element.second.type
}
