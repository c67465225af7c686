/*
 * Defines the app's design tokens and small UI building blocks: fixed brand colours and gradient,
 * the Onest font family, light and dark palettes, text styles, and composables for the background,
 * pill, back button and full-width button. The active palette travels through LocalDs, and the
 * `ds` getter reads it. Text styles and composables read `ds` during composition, so they follow
 * whichever palette an ancestor provides, or DsLight if none does. Text styles start from
 * onestLine and are then copied with a palette colour and weight. accentText builds an
 * AnnotatedString that reuses the same GradBrand brush as the primary button.
 */
package sh.doka.hub.droid.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import sh.doka.hub.droid.R

/**
 * Design tokens + reusable primitives.
 *
 * The brand palette is fixed; the surface/ink colours swap with light/dark via [DsPalette].
 */

// ── Brand palette ─────────────────────────────────────────────────────────────
val PgPink = Color(0xFFE91E8C)     // signature accent
/**
 * PgOrange and PgPink are the two GradBrand stops, so changing either one recolours every accent
 * span and every primary DsBlockButton.
 */
val PgOrange = Color(0xFFF7941D)   // gradient start stop
val PgRed = Color(0xFFE5283C)
/**
 * With no start or end given, the gradient runs from the top-left corner to the bottom-right
 * corner of whatever it paints. Each button or text span therefore gets the full orange-to-pink
 * sweep across its own bounds.
 */
val GradBrand = Brush.linearGradient(colors = listOf(PgOrange, PgPink)) // diagonal brand gradient

/**
 * Onest — single-family type, used at 400–800.
 */
val Onest = FontFamily(
    Font(R.font.onest_400, FontWeight.Normal),
    Font(R.font.onest_500, FontWeight.Medium),
    Font(R.font.onest_600, FontWeight.SemiBold),
    Font(R.font.onest_700, FontWeight.Bold),
    Font(R.font.onest_800, FontWeight.ExtraBold),
)

// ── Semantic palette (light + dark) ───────────────────────────────────────────
class DsPalette(
    val isDark: Boolean,
    val text: Color,
    val textMuted: Color,
    val textSubtle: Color,
    val surface2: Color,
    val surface: Color,
    val bgTop: Color,
    val bgBottom: Color,
    val hairline: Color,
)

/**
 * DsLight is the default value of LocalDs, so any composable outside an explicit provider renders
 * with these colours.
 */
val DsLight = DsPalette(
    isDark = false,
    text = Color(0xFF14161C),
    textMuted = Color(0xFF5B6472),
    textSubtle = Color(0xFF98A0AD),
    surface2 = Color(0x1414161C),
    surface = Color.White,
    bgTop = Color(0xFFF4F6F9),
    bgBottom = Color(0xFFF7F8FB),
    hairline = Color(0xFFECEEF4),
)

/**
 * isDark = true also raises the pink glow in AppBackground from 0.16 to 0.20 alpha.
 */
val DsDark = DsPalette(
    isDark = true,
    text = Color(0xFFF3F5F8),
    textMuted = Color(0xFF9AA4B3),
    textSubtle = Color(0xFF6A7484),
    surface2 = Color(0x1CFFFFFF),
    surface = Color(0xFF212B3F),
    bgTop = Color(0xFF323E56),
    bgBottom = Color(0xFF0D1424),
    hairline = Color(0xFF1A2236),
)

/**
 * A static local does not track individual reads; providing a new palette recomposes the whole
 * subtree under the provider.
 */
val LocalDs = staticCompositionLocalOf { DsLight }

/** Current palette: `ds.text`, `ds.hairline`, `ds.isDark`. */
val ds: DsPalette
    /**
     * Marking the getter ReadOnlyComposable lets the tDisplay-style getters, which are also
     * read-only, call it.
     */
    @Composable @ReadOnlyComposable get() = LocalDs.current

// ── Type ──────────────────────────────────────────────────────────────────────
/** Tight Onest line: 1.275× leading by default + centered trim, no font padding. */
fun onestLine(size: TextUnit, lineHeight: TextUnit = size * 1.275) = TextStyle(
    fontFamily = Onest,
    fontSize = size,
    lineHeight = lineHeight,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
)

/** Hero display: 46/45 ExtraBold. */
val tDisplay: TextStyle
    /**
     * A line height of 45sp is below the 46sp size, which packs display lines tighter than the
     * glyph size. The copy adds the palette colour, so the style changes with light/dark.
     */
    @Composable @ReadOnlyComposable get() = onestLine(46.sp, 45.sp).copy(
        color = ds.text, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.025).em,
    )

/** Login screen title: 30/31 ExtraBold. */
val tLoginTitle: TextStyle
    /**
     * Same construction as tDisplay, with a 31sp line height slightly above the 30sp size.
     */
    @Composable @ReadOnlyComposable get() = onestLine(30.sp, 31.sp).copy(
        color = ds.text, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.025).em,
    )

/** Login screen subtitle: 15/21 Medium, muted. */
val tLoginSub: TextStyle
    /**
     * Only the colour differs in kind from the titles: it uses textMuted instead of text.
     */
    @Composable @ReadOnlyComposable get() = onestLine(15.sp, 21.sp).copy(
        color = ds.textMuted, fontWeight = FontWeight.Medium,
    )

// ── Gradient accent text ──────────────────────────────────────────────────────
/**
 * Renders [text], painting the first occurrence of [accent] with the brand gradient.
 * No-op accent (null/blank/missing) renders plain.
 */
fun accentText(text: String, accent: String?): AnnotatedString = buildAnnotatedString {
    // Blank accents are excluded before indexOf, because indexOf("") returns 0 and would otherwise
    // take the split path with an empty gradient span.
    val i = if (accent.isNullOrBlank()) -1 else text.indexOf(accent)
    // A negative index covers three cases: a null accent, a blank accent, and an accent not found
    // in text.
    if (i < 0) {
        append(text)
    } else {
        // For example, text "Hello world" with accent "world" gives i = 6, so "Hello " is appended
        // plain here.
        append(text.substring(0, i))
        // A non-negative i is reachable only when accent is non-null, so the !! here does not
        // throw. Only this first match gets the gradient; later repeats stay plain.
        withStyle(SpanStyle(brush = GradBrand)) { append(accent!!) }
        // This appends the remainder after the match, which is empty in the "world" example (6 + 5
        // = 11 = length).
        append(text.substring(i + accent!!.length))
    }
}

// ── Background ────────────────────────────────────────────────────────────────
/**
 * App canvas: a diagonal gradient between the palette's background colours plus two soft
 * halo accents — a warm glow bottom-left and a pink glow top-right.
 */
@Composable
fun AppBackground(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The palette is captured here because the drawBehind lambda is not composable and cannot read
    // LocalDs itself.
    val p = ds
    // The layers are painted in order: base rect, warm glow, then pink glow, each on top of the
    // previous. The base gradient runs from 62% width at the top to 38% at the bottom, a slight
    // tilt. Each glow's brush radius equals its circle radius, so the colour fades to transparent
    // exactly at the circle's edge. Both radii scale with width only.
    Box(
        modifier
            .fillMaxSize()
            .drawBehind {
                // Base diagonal gradient.
                drawRect(
                    brush = Brush.linearGradient(
                        colors = listOf(p.bgTop, p.bgBottom),
                        start = Offset(size.width * 0.62f, 0f),
                        end = Offset(size.width * 0.38f, size.height),
                    ),
                )
                // Warm glow, bottom-left.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color(0xFFF29313).copy(alpha = 0.20f), Color.Transparent),
                        center = Offset(size.width * 0.16f, size.height * 0.92f),
                        radius = size.width * 1.05f,
                    ),
                    radius = size.width * 1.05f,
                    center = Offset(size.width * 0.16f, size.height * 0.92f),
                )
                // Pink glow, top-right.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color(0xFFE51562).copy(alpha = if (p.isDark) 0.20f else 0.16f), Color.Transparent),
                        center = Offset(size.width * 0.9f, size.height * 0.08f),
                        radius = size.width * 1.0f,
                    ),
                    radius = size.width * 1.0f,
                    center = Offset(size.width * 0.9f, size.height * 0.08f),
                )
            },
    ) { content() }
}

// ── Pill (surface-2 round) ────────────────────────────────────────────────────
/** Surface-2 pill button: 15sp Bold, pill radius. */
@Composable
fun DsPill(text: String, onClick: () -> Unit) {
    // The clip comes before background and clickable so the fill and ripple follow the pill. A
    // 999dp radius is clamped to half the height, giving fully round ends. Padding comes after
    // clickable, so the padded area is tappable too.
    Box(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(ds.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 11.dp),
    ) {
        // The default leading makes this 15 × 1.275 = 19.125sp.
        Text(text, style = onestLine(15.sp), color = ds.text, fontWeight = FontWeight.Bold)
    }
}

// ── Back-arrow circle ─────────────────────────────────────────────────────────
/** Circular surface-2 button with a chevron-left glyph. */
@Composable
fun BackCircle(onClick: () -> Unit) {
    // The palette is captured outside Canvas because its draw block cannot read composition
    // locals.
    val p = ds
    // The border is drawn after the background, so the hairline ring sits over the fill. Clip
    // comes before clickable, so the ripple stays circular.
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(p.surface2)
            .border(1.dp, p.hairline, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // An 11dp drawing area is centred in the 40dp circle by contentAlignment.
        Canvas(Modifier.size(11.dp)) {
            // Only the stroke's width, converted to pixels, is used by the drawLine calls.
            val s = Stroke(width = 2.4.dp.toPx(), cap = StrokeCap.Round)
            // The upper stroke runs from 72% width at the top to 22% width at mid-height, where
            // the chevron's tip sits.
            drawLine(p.text, Offset(size.width * 0.72f, 0f), Offset(size.width * 0.22f, size.height / 2f), strokeWidth = s.width, cap = StrokeCap.Round)
            // The lower stroke mirrors the upper one from the tip down to the bottom edge,
            // completing the left-pointing chevron.
            drawLine(p.text, Offset(size.width * 0.22f, size.height / 2f), Offset(size.width * 0.72f, size.height), strokeWidth = s.width, cap = StrokeCap.Round)
        }
    }
}

// ── Brand CTA (full-width block button) ───────────────────────────────────────
/**
 * Full-width CTA: 17sp Bold white on the brand gradient, 18 radius, 17dp padding.
 * Disabled → 40% opacity. Shows a spinner while [loading]. [primary] = false paints the
 * neutral surface/hairline button.
 */
@Composable
fun DsBlockButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val p = ds
    // The same shape is passed to clip, background and border so all three share the 18dp corners.
    val shape = RoundedCornerShape(18.dp)
    // Only the primary variant fades to 0.4 alpha when disabled; the neutral variant keeps full
    // colour. Clicks are blocked while loading as well as when disabled, so repeated taps during
    // the spinner do nothing.
    Box(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .then(
                if (primary) Modifier.background(GradBrand, shape = shape, alpha = if (enabled) 1f else 0.4f)
                else Modifier.background(p.surface2, shape = shape).border(1.dp, p.hairline, shape),
            )
            .clickable(enabled = enabled && !loading, onClick = onClick)
            .padding(17.dp),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the spinner replaces the label entirely, so text is not shown.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = if (primary) Color.White else p.text,
                strokeWidth = 2.5.dp,
            )
        } else {
            // The label is white on the gradient and uses the palette's text colour on the neutral
            // surface, with 17 × 1.275 = 21.675sp leading.
            Text(
                text,
                style = onestLine(17.sp),
                color = if (primary) Color.White else p.text,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
