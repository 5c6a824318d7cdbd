/*
 * Draws a welcome screen: a dark gradient backdrop, a fixed star field, a rotating orbit ring
 * around a gently pulsing logo, title texts, and at the bottom either a progress spinner or a
 * continue button, chosen by whether the library is still being prepared. All content fades and
 * slides in once after the first composition, while a single infinite transition keeps the ring
 * spinning and the logo breathing. Ring, logo, text and spacing shrink when the available width or
 * height is small. A separate object holds a reusable bold label composable for a row-based button
 * slot.
 */
package br.com.pelratro.player

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette shared by the screen and the label object; background is also the last stop of the
 * screen's vertical gradient.
 */
private val background = Color(0xFF090D16)
private val mint = Color(0xFFA3F2DC)
private val white = Color(0xFFF4F6FB)
private val secondary = Color(0xFFA4B9C2)

@Composable
fun OrbitaWelcomeScreen(
    preparingLibrary: Boolean,
    onContinue: () -> Unit,
) {
    // mounted starts false and is set true only after the first composition, so
    // animateFloatAsState animates alpha from 0 to 1 over 760 ms instead of starting fully
    // visible.
    var mounted by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { mounted = true }
    val alpha by animateFloatAsState(if (mounted) 1f else 0f, tween(760), label = "Aparecer boas-vindas")
    // One infinite transition drives both loops: rotation restarts at 0 after reaching 360 every
    // 5000 ms with no visible jump, since both angles look the same, and breathing swings back and
    // forth between 0.97 and 1.035 every 1450 ms.
    val transition = rememberInfiniteTransition(label = "Órbita em movimento")
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(5000), RepeatMode.Restart),
        label = "Rotação suave",
    )
    val breathing by transition.animateFloat(
        initialValue = 0.97f,
        targetValue = 1.035f,
        animationSpec = infiniteRepeatable(tween(1450), RepeatMode.Reverse),
        label = "Respiração do símbolo",
    )

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF060A12), Color(0xFF102527), background)))
            .safeDrawingPadding(),
    ) {
        // shortHeight is tested before narrow in the size choices below, so a 320 x 600 dp area
        // gets a 126 dp ring and a 98 dp logo even though it is also narrow.
        val narrow = maxWidth < 360.dp
        val shortHeight = maxHeight < 650.dp
        val ringSize = when {
            shortHeight -> 126.dp
            narrow -> 148.dp
            else -> 184.dp
        }
        val logoSize = when {
            shortHeight -> 98.dp
            narrow -> 116.dp
            else -> 145.dp
        }
        // Full-size canvas drawn behind the Column; the mint glow is centred at 42% of the height
        // with a radius of 75% of the width.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val center = Offset(size.width * 0.5f, size.height * 0.42f)
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(mint.copy(alpha = 0.12f), Color.Transparent),
                    center = center,
                    radius = size.width * 0.75f,
                ),
                radius = size.width * 0.75f,
                center = center,
            )
            // Fixed, evenly scattered star field derived from the index
            repeat(23) { index ->
                val x = ((index * 37 + 11) % 101) / 101f * size.width
                // Positions come from modular arithmetic on the index, so every draw puts each
                // star in the same place; index 1 gives x = 48/101 of the width and y = 40/97 of
                // the height.
                val y = ((index * 23 + 17) % 97) / 97f * size.height
                // Every fifth star is drawn larger and every third brighter, so index 0 and index
                // 15 are both large and bright.
                val starSize = if (index % 5 == 0) 1.9.dp.toPx() else 1.dp.toPx()
                drawCircle(white.copy(alpha = if (index % 3 == 0) 0.34f else 0.15f), starSize, Offset(x, y))
            }
        }

        // Scrolling keeps content reachable when it is taller than the screen. translationY is 18
        // * (1 - alpha) pixels, so content starts 18 px low and rises as it fades in; at alpha 0.5
        // it sits 9 px low.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (narrow) 12.dp else 22.dp, vertical = if (shortHeight) 14.dp else 28.dp)
                .graphicsLayer(alpha = alpha, translationY = 18.dp.value * (1f - alpha)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(modifier = Modifier.size(ringSize), contentAlignment = Alignment.Center) {
                // rotate turns the whole canvas, so the arc and the dot spin together about the
                // ring's centre. The arc covers 22° to 247°, and the dot sits at the top of the
                // same inset circle (270°), which falls in the arc's gap.
                Canvas(modifier = Modifier.fillMaxSize().rotate(rotation)) {
                    val inset = 15.dp.toPx()
                    drawArc(
                        color = mint.copy(alpha = 0.67f),
                        startAngle = 22f,
                        sweepAngle = 225f,
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = Size(size.width - inset * 2, size.height - inset * 2),
                        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
                    )
                    drawCircle(mint, radius = 4.dp.toPx(), center = Offset(size.width / 2f, inset))
                }
                // breathing scales the clipped logo about its centre, so it pulses between 97% and
                // 103.5% of logoSize.
                Image(
                    painter = painterResource(R.drawable.orbita_logo_simbolo),
                    contentDescription = "Símbolo ÓRBITA Player",
                    modifier = Modifier
                        .size(logoSize)
                        .clip(CircleShape)
                        .graphicsLayer(scaleX = breathing, scaleY = breathing),
                    contentScale = ContentScale.Fit,
                )
            }

            Spacer(Modifier.height(if (shortHeight) 8.dp else 16.dp))
            // Unlike the ring sizes, narrow is tested first here, so a 320 x 600 dp area gets 32
            // sp rather than 36 sp.
            Text(
                text = "ÓRBITA",
                color = white,
                fontSize = if (narrow) 32.sp else if (shortHeight) 36.sp else 42.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = if (narrow) 2.sp else 4.sp,
            )
            Text(
                text = "P L A Y E R",
                color = mint,
                fontSize = 12.sp,
                letterSpacing = 4.sp,
            )

            Spacer(Modifier.height(if (shortHeight) 16.dp else 32.dp))
            Text(
                text = "Bem-vindo ao ÓRBITA Player",
                color = white,
                fontSize = if (narrow) 19.sp else 23.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = if (narrow) 24.sp else 29.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Seu universo de entretenimento começa aqui.",
                color = secondary,
                fontSize = if (narrow) 13.sp else 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )

            Spacer(Modifier.height(if (shortHeight) 14.dp else 36.dp))
            // While preparingLibrary is true no button is shown, so onContinue can only be
            // triggered once it becomes false.
            if (preparingLibrary) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = mint,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.height(8.dp))
                Text("Preparando sua biblioteca...", color = secondary, fontSize = 12.sp)
            } else {
                // heightIn keeps the tap target at least 48 dp tall even in compact layouts.
                TextButton(onClick = onContinue, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text("Continuar", color = mint, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Singleton composables de OrbitaWelcome.
 */
object OrbitaWelcomeLabels {

    @JvmField
    internal val entrarAgoraLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "ENTRAR AGORA  ›",
            color = mint,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
        )
    }
}
