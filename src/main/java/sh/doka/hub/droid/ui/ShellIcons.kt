package sh.doka.hub.droid.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Набор glyph-иконок shell-а 24×24: контуры рисуются штрихом,
 * точки и кружки — заливкой.
 */
object ShellIcons {
    /** home — дом. */
    val home: ImageVector by lazy {
        // by lazy builds each vector once, on first access, and reuses it afterwards.
        icon(
            name = "home",
            strokes = listOf("M4 11l8-6 8 6v8a1 1 0 0 1-1 1h-4v-5h-6v5H5a1 1 0 0 1-1-1z"),
        )
    }

    /** wallet — скруглённый прямоугольник с полосой и залитой точкой. */
    val wallet: ImageVector by lazy {
        // The dot is a fill, so it stays solid; its centre 16.5,14.5 sits in the body below the
        // stripe at y=10.
        icon(
            name = "wallet",
            strokes = listOf(rr(3.5f, 6f, 17f, 13f, 3f), "M3.5 10h17"),
            fills = listOf(circ(16.5f, 14.5f, 1.1f)),
        )
    }

    /** chat — облако-чат. */
    val chat: ImageVector by lazy {
        icon(
            name = "chat",
            strokes = listOf("M4 5h16v11H9l-4 3v-3H4z"),
        )
    }

    /** grid — 4 квадрата. */
    val grid: ImageVector by lazy {
        // Two 6.5 squares per row (4..10.5 and 13.5..20) leave a 3-unit gap and 4-unit margins on
        // both sides.
        icon(
            name = "grid",
            strokes = listOf(
                rr(4f, 4f, 6.5f, 6.5f, 1.6f),
                rr(13.5f, 4f, 6.5f, 6.5f, 1.6f),
                rr(4f, 13.5f, 6.5f, 6.5f, 1.6f),
                rr(13.5f, 13.5f, 6.5f, 6.5f, 1.6f),
            ),
        )
    }

    /** more — три заполненные точки без контура. */
    val more: ImageVector by lazy {
        // Only fills, so the stroke width does not affect these dots; centres are 7 apart around
        // x=12.
        icon(
            name = "more",
            fills = listOf(circ(5f, 12f, 1.4f), circ(12f, 12f, 1.4f), circ(19f, 12f, 1.4f)),
        )
    }

    /** user — окружность-голова + дуга-плечи. */
    val user: ImageVector by lazy {
        icon(
            name = "user",
            strokes = listOf(circ(12f, 8.5f, 3.5f), "M5 19.5c1.2-3.2 4-4.5 7-4.5s5.8 1.3 7 4.5"),
        )
    }

    /** plus. */
    val plus: ImageVector by lazy {
        icon(
            name = "plus",
            strokes = listOf("M12 5v14M5 12h14"),
        )
    }

    /** sim — sim-карта со срезанным углом и чипом. */
    val sim: ImageVector by lazy {
        // The chip spans 10..15 by 12..18, inside the card's 7..18 width.
        icon(
            name = "sim",
            strokes = listOf("M7 3h7l4 4v14H7z", rr(10f, 12f, 5f, 6f, 1f)),
        )
    }

    /** check. */
    val check: ImageVector by lazy {
        icon(
            name = "check",
            strokes = listOf("M5 12.5l4.5 4.5L19 7"),
        )
    }

    // Call screen glyphs: plain placeholders, one solid shape each, told apart by shape.

    /** Mic — залитый скруглённый прямоугольник. */
    val Mic: ImageVector by lazy { icon(name = "mic", fills = listOf(rr(8.5f, 3f, 7f, 13f, 3.5f))) }

    /** MicOff — тот же прямоугольник, перечёркнутый. */
    val MicOff: ImageVector by lazy {
        icon(name = "micOff", strokes = listOf("M4 4l16 16"), fills = listOf(rr(8.5f, 3f, 7f, 13f, 3.5f)))
    }

    /** Phone — залитый круг. */
    val Phone: ImageVector by lazy { icon(name = "phone", fills = listOf(circ(12f, 12f, 7f))) }

    /** PhoneDown — залитая широкая полоса. */
    val PhoneDown: ImageVector by lazy { icon(name = "phoneDown", fills = listOf(rr(3f, 9.5f, 18f, 5f, 2.5f))) }

    /** Key — залитый круг-головка и полоса-стержень. */
    val Key: ImageVector by lazy {
        icon(name = "key", fills = listOf(circ(7.5f, 12f, 4.5f), rr(10f, 10.75f, 11f, 2.5f, 1.25f)))
    }
}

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
