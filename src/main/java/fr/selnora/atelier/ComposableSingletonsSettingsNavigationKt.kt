package fr.selnora.atelier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda is created once, when this object is first used, and every getter returns that same
 * instance. They read only fixed icons and strings, so one shared instance serves every caller.
 */
internal object `ComposableSingletons$SettingsNavigationKt` {
  /**
   * No text sits beside this icon, so it keeps its own description for screen readers.
   */
  private val lambda_1440606603: @Composable () -> Unit = { 
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription = "Effacer la recherche"
    )
  }

  /**
   * The text after the arrow already names the action, so the icon carries no description for
   * accessibility services.
   */
  private val lambda_228770414: @Composable RowScope.() -> Unit = { 
    Icon(
      imageVector = Icons.Outlined.ArrowBack,
      contentDescription = null
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Tous les réglages")
  }

  private val lambda_908820474: @Composable () -> Unit = { 
    Icon(
      imageVector = Icons.Outlined.Search,
      contentDescription = null
    )
  }

  private val lambda_834023510: @Composable () -> Unit = { 
    Text(text = "Rechercher un réglage")
  }

  private val lambda_1919908114: @Composable RowScope.() -> Unit = { 
    Text(text = "Afficher tous les réglages")
  }

  /** Retrieve the [Function2] defined in SettingsNavigation.kt */
  internal val `lambda$1440606603`: @Composable () -> Unit
    get() = lambda_1440606603

  /** Retrieve the [Function3] defined in SettingsNavigation.kt */
  internal val `lambda$228770414`: @Composable RowScope.() -> Unit
    get() = lambda_228770414

  /** Retrieve the [Function2] defined in SettingsNavigation.kt */
  internal val `lambda$908820474`: @Composable () -> Unit
    get() = lambda_908820474

  /** Retrieve the [Function2] defined in SettingsNavigation.kt */
  internal val `lambda$-834023510`: @Composable () -> Unit
    get() = lambda_834023510

  /** Retrieve the [Function3] defined in SettingsNavigation.kt */
  internal val `lambda$1919908114`: @Composable RowScope.() -> Unit
    get() = lambda_1919908114
}
