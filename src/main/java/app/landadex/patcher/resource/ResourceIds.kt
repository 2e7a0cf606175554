package app.landadex.patcher.resource

import app.landadex.patcher.patch.PatchException

/**
 * Resource ids of an APK, read by [resourceId] and [hasResourceId], keyed by `"<type>/<name>"`.
 */
class ResourceIds internal constructor(load: () -> Map<String, Long>) {
    // Loaded on first use.
    private val ids: Map<String, Long> by lazy(load)

    /**
     * @return The id of the resource with the given [type] and [name], or `null`, when it does
     * not exist in the APK.
     */
    fun getOrNull(type: ResourceType, name: String) = ids[key(type, name)]

    /**
     * @return The id of the resource with the given [type] and [name].
     * @throws PatchException When the resource does not exist in the APK.
     */
    fun get(type: ResourceType, name: String) =
        getOrNull(type, name) ?: throw PatchException("Could not find resource type: $type name: $name")

    /**
     * @return True, when a resource with the given [type] and [name] exists in the APK.
     */
    fun has(type: ResourceType, name: String) = getOrNull(type, name) != null

    internal companion object {
        // The ids of the APK currently being patched.
        @Volatile
        internal var current: ResourceIds? = null

        internal fun key(type: ResourceType, name: String) = "${type.value}/$name"
    }
}
