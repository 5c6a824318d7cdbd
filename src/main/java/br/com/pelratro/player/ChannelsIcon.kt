package br.com.pelratro.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** The TV glyph of the "Ao vivo" tab (OrbitaNativeTabIcon 1) as an icon: screen, stem and stand. */
val ChannelsIcon: ImageVector = ImageVector.Builder("Channels", 24.dp, 24.dp, 24f, 24f).path(
    stroke = SolidColor(Color.White),
    strokeLineWidth = 1.8f,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round,
) {
    moveTo(2f, 5f); horizontalLineTo(22f); verticalLineTo(19f); horizontalLineTo(2f); close()
    moveTo(12f, 19f); verticalLineTo(22f)
    moveTo(9f, 22f); horizontalLineTo(15f)
}.build()
