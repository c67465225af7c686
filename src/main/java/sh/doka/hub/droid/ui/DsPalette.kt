package sh.doka.hub.droid.ui

import androidx.compose.ui.graphics.Color

/**
 * Палитра дизайн-системы.
 */
data class DsPalette(
    val isDark: Boolean,

    // ─── Текст / границы ───
    val text: Color,
    val textMuted: Color,
    val textFaint: Color,
    val hairline: Color,

    // ─── Слои поверхностей ───
    val surface: Color,
    val surface2: Color,

    // ─── Фоновый градиент (сверху→снизу) ───
    val bgTop: Color,
    val bgBottom: Color,
)
