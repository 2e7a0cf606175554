/*
 * Stores theme choices in the appearance SharedPreferences and turns them into a Material colour
 * scheme. Each set bumps the changes counter. AtelierTheme and AppearanceSettings collect that
 * counter as state and key their remember blocks on it, so they reread the preferences and
 * recompose. set also asks the widget and the bubble to refresh. The theme is system, light or
 * dark. Dynamic colours apply only from Android 12 when enabled; otherwise one of two fixed
 * palettes is used.
 */
package fr.selnora.atelier

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import kotlinx.coroutines.flow.MutableStateFlow

object Appearance {
    /**
     * A counter rather than a value: only its change matters, because it invalidates the remember
     * blocks keyed on it.
     */
    val changes = MutableStateFlow(0)
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("appearance", Context.MODE_PRIVATE)
    /**
     * Falls back both when the key is missing and when it holds null.
     */
    fun get(ctx: Context, key: String, fallback: String) = prefs(ctx).getString(key, fallback) ?: fallback
    fun set(ctx: Context, key: String, value: String) {
        // apply writes to disk later, but the in-memory preferences already hold the new value
        // when the counter changes, so recomposing readers see it.
        prefs(ctx).edit().putString(key, value).apply()
        changes.value += 1
        QuickWidget.refresh(ctx)
        BubbleController.refresh(ctx)
    }

    /**
     * Any stored value other than dark or light follows the night bit of the current
     * configuration.
     */
    fun dark(ctx: Context) = when (get(ctx, "theme", "system")) {
        "dark" -> true
        "light" -> false
        else -> ctx.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Dynamic colours default to on. The fixed palettes set only primary, onPrimary, background
     * and surface, so other roles keep the Material defaults.
     */
    @Suppress("DEPRECATION")
    fun scheme(ctx: Context, dark: Boolean): ColorScheme =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && get(ctx, "dynamic", "true") == "true") {
            if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
        } else if (dark) darkColorScheme(
            primary = Color(0xFFB9EDB2), onPrimary = Color(0xFF142712),
            background = Color(0xFF10151D), surface = Color(0xFF141C23)
        ) else lightColorScheme(
            primary = Color(0xFF2E663A), onPrimary = Color.White,
            background = Color(0xFFF5F8F2), surface = Color(0xFFF5F8F2)
        )
}

/**
 * Remembering dark on both the change counter and the system mode means either a settings change
 * or a system switch recomputes it; unknown theme values follow the system.
 */
@Composable
fun AtelierTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val version = Appearance.changes.collectAsState().value
    val systemDark = isSystemInDarkTheme()
    val dark = remember(version, systemDark) {
        when (Appearance.get(context, "theme", "system")) {
            "dark" -> true
            "light" -> false
            else -> systemDark
        }
    }
    // Not remembered, so the scheme is rebuilt on every recomposition of this function.
    val scheme = Appearance.scheme(context, dark)
    // Runs after each successful composition so the system bars follow the scheme; outside an
    // Activity it does nothing.
    SideEffect {
        val window = (context as? Activity)?.window ?: return@SideEffect
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // A light bar appearance means dark icons, so it is turned on only for the light theme.
        controller.isAppearanceLightStatusBars = !dark
        controller.isAppearanceLightNavigationBars = !dark
        // Both bars take the surface colour, which blends them with the app's own background
        // areas.
        window.statusBarColor = scheme.surface.toArgb()
        window.navigationBarColor = scheme.surface.toArgb()
    }
    MaterialTheme(colorScheme = scheme, content = content)
}

/** The "appearance" settings: theme and the phone's own colours, read again after each change. */
@Composable
fun AppearanceSettings() {
    val context = LocalContext.current
    val version = Appearance.changes.collectAsState().value
    // Both values are reread only when the counter changes, and each chip or switch change causes
    // that through Appearance.set.
    val theme = remember(version) { Appearance.get(context, "theme", "system") }
    val dynamic = remember(version) { Appearance.get(context, "dynamic", "true") == "true" }
    Card {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Apparence", style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip is selected when its key matches the stored theme; tapping it stores that
                // key, and the selection updates on the next read.
                listOf("system" to "Système", "light" to "Clair", "dark" to "Sombre").forEach { (key, label) ->
                    AgentFilterChip("settings.appearance.theme.$key", "Thème $label", theme == key, { Appearance.set(context, "theme", key) }, { Text(label) })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Couleurs du téléphone (Material You)", Modifier.weight(1f))
                // The phone's palette exists from Android 12; before, the app's own colours stay.
                AgentSwitch("settings.appearance.dynamic", "Couleurs du téléphone", dynamic, { Appearance.set(context, "dynamic", it.toString()) }, enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            }
            // This holds because Appearance.set refreshes both QuickWidget and BubbleController
            // after each change.
            Text("Le widget et la bulle de progression suivent ces choix.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
