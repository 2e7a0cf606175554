package fr.selnora.atelier

private object TaskLogItemNullKey {
    /**
     * Returns null for every argument.
     */
    operator fun invoke(any: Any?): Any? = null
}
