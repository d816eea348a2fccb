/*
 * The app's root composable: a plain dark Material 3 theme around MeetAppContent, and the few
 * colours the screens share.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import network.unicrium.meet.meet.MeetEngine

/**
 * These values serve as the dark scheme's roles below and are also used directly by the screens,
 * so changing one changes both uses.
 */
val Background = Color(0xFF0E1116)
val Elevated = Color(0xFF181C23)
val Border = Color(0xFF2A303A)
val Accent = Color(0xFF4FC3F7)
val Muted = Color(0xFF8B95A5)
val Flame = Color(0xFFFF6B4A)

@Composable
fun MeetApp(engine: MeetEngine) {
    // Only these roles are mapped to the shared colours; darkColorScheme fills every other role
    // with its own dark defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent, onPrimary = Color.Black, background = Background, onBackground = Color.White,
            surface = Elevated, onSurface = Color.White, outline = Border, error = Flame,
        )
    ) {
        // The Surface paints Background over the whole screen, so areas the content leaves empty
        // still match the theme.
        Surface(Modifier.fillMaxSize(), color = Background) { MeetAppContent(engine) }
    }
}
