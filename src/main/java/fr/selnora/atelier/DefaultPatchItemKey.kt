package fr.selnora.atelier

// Default content type for lazy items: none
internal object DefaultPatchItemKey : (Any?) -> Any? { override fun invoke(value: Any?): Any? = null }
