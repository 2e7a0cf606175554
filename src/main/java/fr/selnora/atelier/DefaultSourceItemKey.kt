package fr.selnora.atelier

// Default content type for lazy items: none
internal object DefaultSourceItemKey : (Any?) -> Any? { override fun invoke(value: Any?): Any? = null }
