/*
 * Gives any Context a suspend shortcut to PreparationBlocks.all for itself.
 */
package fr.selnora.atelier

import android.content.Context

internal suspend fun Context.loadBlocks() = PreparationBlocks.all(this)
