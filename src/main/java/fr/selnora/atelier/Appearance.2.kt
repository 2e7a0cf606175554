package fr.selnora.atelier

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat

@Composable
fun AtelierTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val version = Appearance.changes.collectAsState().value
    val systemDark = isSystemInDarkTheme()
    // Keyed on the change counter and the system setting, so a stored theme change or a system
    // dark-mode toggle re-reads the preference.
    val dark = remember(version, systemDark) {
        when (Appearance.get(context, "theme", "system")) {
            "dark" -> true
            "light" -> false
            else -> systemDark
        }
    }
    val scheme = Appearance.scheme(context, dark)
    SideEffect {
        // Without an Activity, such as in a preview, bar styling is skipped and only the theme
        // applies.
        val window = (context as? Activity)?.window ?: return@SideEffect
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Light bar icons are used only on a light theme, so they stay readable against the
        // surface colour.
        controller.isAppearanceLightStatusBars = !dark
        controller.isAppearanceLightNavigationBars = !dark
        window.statusBarColor = scheme.surface.toArgb()
        window.navigationBarColor = scheme.surface.toArgb()
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
