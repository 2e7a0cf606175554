package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The casts to FunctionN are unchecked, and the getters may have no callers by name, so both
 * warnings are suppressed.
 */
@Suppress("unused", "UNCHECKED_CAST")
internal object `ComposableSingletons$PreparationQueueUiKt` {
    /**
     * Each lambda is built once when the object initializes, so every use gets the same instance
     * instead of a new allocation. The integer is the lambda's fixed key.
     */
    private var `lambda-1`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1228447503, false, @Composable {
        Icon(
            Icons.Outlined.RemoveCircleOutline,
            "Retirer de l’activité",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }) as Function2<Composer, Int, Unit>

    /**
     * These take a RowScope receiver but ignore it, so they fit Row-shaped content slots.
     */
    private var `lambda-2`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1098900704, false, @Composable { _: RowScope ->
        Text("Détails du traitement")
    }) as Function3<RowScope, Composer, Int, Unit>

    private var `lambda-3`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1182038036, false, @Composable { _: RowScope ->
        Text("Redémarrer")
    }) as Function3<RowScope, Composer, Int, Unit>

    private var `lambda-4`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(325238224, false, @Composable { _: RowScope ->
        Text("Sauvegarder l’APK")
    }) as Function3<RowScope, Composer, Int, Unit>

    private var `lambda-5`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2096434095, false, @Composable { _: RowScope ->
        Text("Reprendre")
    }) as Function3<RowScope, Composer, Int, Unit>

    private var `lambda-6`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1687220476, false, @Composable { _: RowScope ->
        Text("Annuler")
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The padding sits on the Text itself, so the label keeps 16dp horizontal and 10dp vertical
     * spacing in any container.
     */
    private var `lambda-7`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1134605076, false, @Composable {
        Text("Pause", modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = MaterialTheme.colorScheme.onSecondaryContainer)
    }) as Function2<Composer, Int, Unit>

    /**
     * This repeats the label of lambda-6 but has its own key, so the two stay separate instances.
     */
    private var `lambda-8`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-863544932, false, @Composable { _: RowScope ->
        Text("Annuler")
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Getter names encode the key, with "_" for a minus sign: -1228447503 becomes
     * `lambda$_1228447503`.
     */
    internal val `lambda$_1228447503`: Function2<Composer, Int, Unit>
        get() = `lambda-1`

    internal val `lambda$_1098900704`: Function3<RowScope, Composer, Int, Unit>
        get() = `lambda-2`

    internal val `lambda$1182038036`: Function3<RowScope, Composer, Int, Unit>
        get() = `lambda-3`

    internal val `lambda$325238224`: Function3<RowScope, Composer, Int, Unit>
        get() = `lambda-4`

    internal val `lambda$2096434095`: Function3<RowScope, Composer, Int, Unit>
        get() = `lambda-5`

    internal val `lambda$1687220476`: Function3<RowScope, Composer, Int, Unit>
        get() = `lambda-6`

    internal val `lambda$_1134605076`: Function2<Composer, Int, Unit>
        get() = `lambda-7`

    internal val `lambda$_863544932`: Function3<RowScope, Composer, Int, Unit>
        get() = `lambda-8`
}
