@file:JvmName("ResourceIdsKt")

package app.landadex.patcher.resource

import app.landadex.patcher.patch.PatchException

private fun current() = ResourceIds.current
    ?: throw PatchException("Resource ids are only available while an APK is being patched")

/**
 * The id of the resource with the given [type] and [name].
 *
 * @throws PatchException When the resource does not exist in the APK.
 */
fun resourceId(type: ResourceType, name: String) = current().get(type, name)

/**
 * Whether a resource with the given [type] and [name] exists in the APK.
 */
fun hasResourceId(type: ResourceType, name: String) = current().has(type, name)
