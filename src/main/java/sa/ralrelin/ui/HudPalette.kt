package sa.ralrelin.ui

import androidx.compose.ui.graphics.Color

/**
 * The HUD palette: background, surfaces, text, buttons and semantic state colours.
 */
private data class HudPalette(
    val background: Color,
    val surface: Color,
    val surfaceBorder: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val primaryButton: Color,
    // Semantic colours.
    val danger: Color,
    val dangerContainer: Color,
    val onTarget: Color,
    val onTargetContainer: Color,
    val caution: Color,
    val cautionContainer: Color,
    val steerContainer: Color,
    val dialTick: Color,
    val trueNorth: Color,
)

/** The cream surface and dark green the screens use for text on the map. */
internal val paper = Color(0xFFFAF5EC)
internal val forest = Color(0xFF163E35)
