/*
 * Builds the entry screen from a SplashContent kept in Compose state, which starts as its defaults
 * and is replaced at most once by the API response. SplashScreen lays out the logo row, title, two
 * ChoiceCard instances and a mission banner, and each tappable region calls one of the four
 * callbacks passed in. Both the logo and the card glyphs load from a URL through Coil when the
 * content supplies one, and otherwise use bundled drawables.
 */
package sh.doka.hub.droid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import sh.doka.hub.droid.R
import sh.doka.hub.droid.SplashChoice
import sh.doka.hub.droid.SplashContent
import sh.doka.hub.droid.hubApp
import sh.doka.hub.droid.resolveApiUrl

/**
 * Splash screen: logo and help pill, display title, two choice cards and a mission banner.
 * Copy is loaded from the API, with the defaults of [SplashContent] as fallback.
 */
@Composable
fun SplashScreen(
    onJoin: () -> Unit,
    onLogin: () -> Unit,
    onMission: () -> Unit,
    onHelp: () -> Unit,
) {
    val context = LocalContext.current
    var content by remember { mutableStateOf(SplashContent()) }
    // LaunchedEffect(Unit) runs once when the screen enters composition, not on each
    // recomposition. Assigning the result to content triggers recomposition with the new copy.
    // runCatching discards any failure, so a failed request leaves the default copy on screen.
    LaunchedEffect(Unit) { runCatching { content = context.hubApp.api.splash() } }

    AppBackground {
        Column(
            Modifier.fillMaxSize().systemBarsPadding()
                .padding(top = 8.dp, bottom = 30.dp).padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // top row: mark left, help pill right
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Copied to a local so the null check smart-casts; a delegated state property like
                // content cannot be smart-cast.
                val logoUrl = content.logoUrl
                // Only a non-null logoUrl is loaded remotely. A null value falls back to the
                // bundled logo drawable at the same 24dp height.
                if (logoUrl != null) AsyncImage(model = resolveApiUrl(logoUrl), contentDescription = "ПЖ19", modifier = Modifier.height(24.dp))
                else Image(painterResource(R.drawable.logo_pg19), "ПЖ19", Modifier.height(24.dp))
                DsPill(content.helpLabel, onHelp)
            }
            Spacer(Modifier.height(26.dp))
            // Capping the width at 300dp makes a long title wrap within that width, even on wider
            // screens.
            Text(accentText(content.title, content.titleAccent), Modifier.widthIn(max = 300.dp), style = tDisplay)
            // Inside a fillMaxSize Column, the weighted spacer takes all leftover height. This
            // pushes the cards and the banner to the bottom of the screen.
            Spacer(Modifier.weight(1f))
            // two equal cards
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both cards carry weight 1f, so they split the row width equally after the 8dp
                // gap is taken out.
                ChoiceCard(content.join, R.drawable.glyph_p, Modifier.weight(1f), onJoin)
                ChoiceCard(content.login, R.drawable.glyph_1, Modifier.weight(1f), onLogin)
            }
            Spacer(Modifier.height(8.dp))
            // mission banner
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp)).background(ds.surface)
                    .clickable(onClick = onMission).padding(horizontal = 20.dp, vertical = 18.dp)
            ) {
                Text(
                    accentText(content.missionTitle, content.missionTitleAccent),
                    style = onestLine(17.sp), fontWeight = FontWeight.Bold, color = ds.text, letterSpacing = (-0.01).em,
                )
                Spacer(Modifier.height(3.dp))
                Text(content.missionSub, style = onestLine(13.sp), fontWeight = FontWeight.Medium, color = ds.textMuted)
            }
        }
    }
}

/** join/login card — text top-left, glyph bottom-right. */
@Composable
private fun ChoiceCard(choice: SplashChoice, glyphRes: Int, modifier: Modifier, onClick: () -> Unit) {
    // The same shape is reused for clip and border, so the hairline border follows the clipped
    // rounded outline.
    val shape = RoundedCornerShape(26.dp)
    // Modifier order matters here. Clip comes before background and clickable, so both the fill
    // and the touch ripple stay inside the rounded corners.
    Box(
        modifier
            .height(256.dp)
            .clip(shape)
            .background(ds.surface)
            .border(1.dp, ds.hairline, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // glyph pinned bottom-right, nudged 2dp right and 10dp down toward the rounded corner
        val glyphModifier = Modifier.align(Alignment.BottomEnd).offset(x = 2.dp, y = 10.dp).height(122.dp)
        // A non-null glyphUrl is loaded remotely. Otherwise the drawable passed as glyphRes is
        // shown. Both paths share glyphModifier, so placement and size are identical.
        if (choice.glyphUrl != null) AsyncImage(model = resolveApiUrl(choice.glyphUrl), contentDescription = null, modifier = glyphModifier, contentScale = ContentScale.Fit)
        else Image(painterResource(glyphRes), contentDescription = null, modifier = glyphModifier, contentScale = ContentScale.Fit)
        // The glyph is 122dp tall and is declared before the text. zIndex(2f) keeps the text drawn
        // above the glyph wherever the two overlap.
        Column(Modifier.padding(18.dp).zIndex(2f)) {
            // Setting the locale to Russian together with Hyphens.Auto lets long words break with
            // hyphens inside the narrow card. The second argument works out to 17 × 1.02 =
            // 17.34sp.
            Text(
                choice.title,
                style = onestLine(17.sp, 17.sp * 1.02).copy(localeList = LocaleList("ru"), hyphens = Hyphens.Auto),
                fontWeight = FontWeight.ExtraBold, color = ds.text, letterSpacing = (-0.02).em,
            )
            Spacer(Modifier.height(5.dp))
            // Limiting the subtitle to 132dp makes it wrap within the card's left part, even when
            // the card is wider.
            Text(choice.sub, Modifier.widthIn(max = 132.dp), style = onestLine(13.sp), fontWeight = FontWeight.Medium, color = ds.textMuted)
        }
    }
}
