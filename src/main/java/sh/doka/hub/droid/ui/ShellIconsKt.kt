@file:JvmName("ShellIconsKt")

package sh.doka.hub.droid.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Скруглённый прямоугольник `x y w h` с радиусом `r` в виде SVG-пути. */
internal fun rr(x: Float, y: Float, w: Float, h: Float, r: Float): String =
    "M${x + r} ${y}h${w - 2 * r}a${r} ${r} 0 0 1 ${r} ${r}v${h - 2 * r}a${r} ${r} 0 0 1 " +
        "${-r} ${r}h${-(w - 2 * r)}a${r} ${r} 0 0 1 ${-r} ${-r}v${-(h - 2 * r)}a${r} ${r} 0 0 1 ${r} ${-r}z"

/** Окружность `cx cy r` в виде SVG-пути — `M(cx-r) cy a r r 0 1 0 2r 0 a r r 0 1 0 -2r 0 z`. */
internal fun circ(cx: Float, cy: Float, r: Float): String =
    "M${cx - r} ${cy}a${r} ${r} 0 1 0 ${2 * r} 0a${r} ${r} 0 1 0 ${-2 * r} 0z"

/** Иконка 24×24: [strokes] — контуры штрихом 1.8, [fills] — залитые фигуры. */
internal fun icon(
    name: String,
    strokes: List<String> = emptyList(),
    fills: List<String> = emptyList(),
): ImageVector {
    // The viewport equals the 24 dp default size, so one path unit is 1 dp at default size.
    val builder = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    )
    // Strokes are added before fills, so fills are drawn on top where they overlap.
    for (pathData in strokes) {
        // Every stroke path gets the same 1.8 width; round caps and joins shape open ends such as
        // in check and plus.
        builder.addPath(
            pathData = addPathNodes(pathData),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
    for (pathData in fills) {
        // Fill only, with no stroke, so a circle keeps exactly radius r.
        builder.addPath(pathData = addPathNodes(pathData), fill = SolidColor(Color.Black))
    }
    return builder.build()
}
