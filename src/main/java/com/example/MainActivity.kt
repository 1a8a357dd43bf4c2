package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.example.ui.theme.AppPalette
import com.example.ui.theme.WaijepTheme
import com.example.waijep.data.AppState
import com.example.waijep.data.SettingsPreferenceManager
import com.example.waijep.ui.WaijepViewModel

class MainActivity : ComponentActivity() {
    
    private val viewModel: WaijepViewModel by viewModels()

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePushIntent(intent)
    }

    private fun handlePushIntent(intent: Intent?) {
        intent?.data?.let { uri ->
            viewModel.handleLink(uri.path)
        }
        // Link handling runs before this return, so an intent with data but no extras still
        // reaches handleLink.
        val extras = intent?.extras ?: return
        // Without a "type" extra, the other push fields are ignored.
        val type = extras.getString("type") ?: return
        viewModel.handlePush(
            type,
            extras.getString("conversation_id"),
            extras.getString("target_type"),
            extras.getString("target_id"),
        )
        // The push extras are removed once handled, so running this same intent again, as onCreate
        // does after recreation, doesn't repeat the push.
        listOf("type", "conversation_id", "target_type", "target_id").forEach {
            intent.removeExtra(it)
        }
    }

    override fun onStart() {
        super.onStart()
        AppState.isForeground = true
    }

    override fun onStop() {
        // AppState.isForeground is true only between onStart and onStop.
        AppState.isForeground = false
        super.onStop()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Aplica el modo de tema y el alto contraste guardados antes de setContent.
        val initialPrefs = SettingsPreferenceManager(applicationContext)
        AppPalette.themeMode = initialPrefs.themeMode
        AppPalette.highContrast = initialPrefs.highContrast
        // The launch intent is handled before setContent, so the ViewModel gets it before the
        // first composition.
        handlePushIntent(intent)
        setContent {
            WaijepTheme {
                // remember creates the preference manager once, not on every recomposition.
                val prefs = remember { SettingsPreferenceManager(applicationContext) }
                // Escala el texto multiplicando fontScale por el tamaño elegido en ajustes.
                val baseDensity = LocalDensity.current
                // For example, a system fontScale of 1.0 and a scale of 1.2 gives 1.2. Density is
                // kept, so only sp sizes change and dp layouts stay put.
                val textScale = prefs.textSize.scale
                CompositionLocalProvider(
                    LocalDensity provides Density(
                        density = baseDensity.density,
                        fontScale = baseDensity.fontScale * textScale
                    )
                ) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                        WaijepApp()
                    }
                }
            }
        }
    }
}
