package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once and shared. Those with a RowScope receiver can only be passed where
 * content is laid out in a row; the first takes no receiver.
 */
internal object `ComposableSingletons$ShizukuSettingsKt` {
  private val lambda_580048722: @Composable () -> Unit = { 
    Text(text = "Package à vérifier")
  }

  private val lambda_122654529: @Composable RowScope.() -> Unit = { 
    Text(text = "Autoriser Atelier")
  }

  private val lambda_1494076488: @Composable RowScope.() -> Unit = { 
    Text(text = "Vérifier")
  }

  private val lambda_525292223: @Composable RowScope.() -> Unit = { 
    Text(text = "Ouvrir Shizuku")
  }

  /** Retrieve the [Function2] defined in ShizukuSettings.kt */
  internal val `lambda$580048722`: @Composable () -> Unit
    get() = lambda_580048722

  /** Retrieve the [Function3] defined in ShizukuSettings.kt */
  internal val `lambda$-122654529`: @Composable RowScope.() -> Unit
    get() = lambda_122654529

  /** Retrieve the [Function3] defined in ShizukuSettings.kt */
  internal val `lambda$-1494076488`: @Composable RowScope.() -> Unit
    get() = lambda_1494076488

  /** Retrieve the [Function3] defined in ShizukuSettings.kt */
  internal val `lambda$-525292223`: @Composable RowScope.() -> Unit
    get() = lambda_525292223
}
