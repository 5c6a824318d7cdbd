/*
 * Renders a six-tab bottom navigation bar in fixed dark and mint colours, with each tab's icon
 * drawn by hand on a Canvas. The bar keeps no selection state: the caller passes the selected
 * index in and gets the tapped index back through onSelect, so it must update `selected` itself
 * for the highlight to move. The position of a label in the list is also the index handed to
 * OrbitaNativeTabIcon, which uses it to pick one of its drawings, so labels and icon branches are
 * matched only by order.
 */
package br.com.pelratro.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tint for the selected tab's icon and text; navMuted is the tint for all other tabs.
 */
private val navMint = Color(0xFFA3F2DC)
private val navBackground = Color(0xFF0D171E)
private val navMuted = Color(0xFF99AAA8)

@Composable
internal fun OrbitaNativeNavigationBar(
    selected: Int,
    narrow: Boolean,
    onSelect: (Int) -> Unit
) {
    // The order here sets each tab's index. Index 5 and any label added after it fall into the
    // icon's else branch, so they all get the download arrow.
    val labels = listOf("Início", "Ao vivo", "Filmes", "Séries", "Conta", "Baixar")

    // Because navigationBarsPadding comes before height, the system navigation inset is added on
    // top of the fixed 66 or 72 dp rather than taken out of it.
    NavigationBar(
        modifier = Modifier
            .navigationBarsPadding()
            .height(if (narrow) 66.dp else 72.dp),
        containerColor = navBackground,
        tonalElevation = 0.dp
    ) {
        // `selected` is compared with each index, so a value outside 0..5 leaves no tab
        // highlighted.
        labels.forEachIndexed { index, label ->
            NavigationBarItem(
                selected = selected == index,
                onClick = remember(onSelect, index) { { onSelect(index) } },
                icon = {
                    OrbitaNativeTabIcon(
                        index = index,
                        tint = if (selected == index) navMint else navMuted
                    )
                },
                label = {
                    Text(
                        text = label,
                        fontSize = if (narrow) 9.sp else 10.sp,
                        fontWeight = if (selected == index) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1
                    )
                },
                alwaysShowLabel = true,
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = navMint,
                    selectedTextColor = navMint,
                    indicatorColor = Color(0xFF183D39),
                    unselectedIconColor = navMuted,
                    unselectedTextColor = navMuted
                )
            )
        }
    }
}

@Composable
fun OrbitaNativeTabIcon(index: Int, tint: Color) {
    // Drawings use a 24-unit grid. With a 23 dp canvas at density 2 (46 px), each unit is about
    // 1.92 px.
    Canvas(modifier = Modifier.size(23.dp)) {
        // Icons are laid out on a 24x24 grid scaled to the canvas size
        val sx = size.width / 24f
        // The canvas is square, so sy equals sx. Both are kept so that every x and y coordinate
        // scales on its own axis.
        val sy = size.height / 24f
        // Strokes are 1.8 grid units wide, about 3.45 px at density 2, and have round ends and
        // joins. Lines drawn with drawLine set their own width and take a cap only where one is
        // passed.
        val stroke = Stroke(width = sx * 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (index) {
            // House: a roof line to the apex at (12,3), open-topped walls down to y=21, and a door
            // from x=10 to 14.
            0 -> {
                val path = Path().apply {
                    moveTo(3f * sx, 11f * sy)
                    lineTo(12f * sx, 3f * sy)
                    lineTo(21f * sx, 11f * sy)
                    moveTo(5f * sx, 10f * sy)
                    lineTo(5f * sx, 21f * sy)
                    lineTo(19f * sx, 21f * sy)
                    lineTo(19f * sx, 10f * sy)
                    moveTo(10f * sx, 21f * sy)
                    lineTo(10f * sx, 15f * sy)
                    lineTo(14f * sx, 15f * sy)
                    lineTo(14f * sx, 21f * sy)
                }
                drawPath(path, tint, style = stroke)
            }

            1 -> {
                // Screen outline spanning y=5 to 19. The stand below it is drawn by the next two
                // lines.
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(2f * sx, 5f * sy),
                    size = Size(20f * sx, 14f * sy),
                    cornerRadius = CornerRadius(3f * sx, 3f * sy),
                    style = stroke
                )
                drawLine(
                    color = tint,
                    start = Offset(9f * sx, 22f * sy),
                    end = Offset(15f * sx, 22f * sy),
                    strokeWidth = sx * 1.8f,
                    cap = StrokeCap.Round
                )
                // The stem runs from the screen's bottom edge at y=19 (5 + 14) down to the base at
                // y=22.
                drawLine(
                    color = tint,
                    start = Offset(12f * sx, 19f * sy),
                    end = Offset(12f * sx, 22f * sy),
                    strokeWidth = sx * 1.8f
                )
            }

            2 -> {
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(3f * sx, 4f * sy),
                    size = Size(18f * sx, 16f * sy),
                    cornerRadius = CornerRadius(2f * sx, 2f * sy),
                    style = stroke
                )
                // The vertical lines at x=7 and x=17 mark off film strips along both sides.
                drawLine(
                    color = tint,
                    start = Offset(7f * sx, 4f * sy),
                    end = Offset(7f * sx, 20f * sy),
                    strokeWidth = sx * 1.8f
                )
                drawLine(
                    color = tint,
                    start = Offset(17f * sx, 4f * sy),
                    end = Offset(17f * sx, 20f * sy),
                    strokeWidth = sx * 1.8f
                )
                // The horizontal lines at y=9 and y=15 run the full width of the frame and cross
                // the side strips.
                drawLine(
                    color = tint,
                    start = Offset(3f * sx, 9f * sy),
                    end = Offset(21f * sx, 9f * sy),
                    strokeWidth = sx * 1.8f
                )
                drawLine(
                    color = tint,
                    start = Offset(3f * sx, 15f * sy),
                    end = Offset(21f * sx, 15f * sy),
                    strokeWidth = sx * 1.8f
                )
            }

            3 -> {
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(3f * sx, 4f * sy),
                    size = Size(18f * sx, 16f * sy),
                    cornerRadius = CornerRadius(3f * sx, 3f * sy),
                    style = stroke
                )
                val play = Path().apply {
                    moveTo(10f * sx, 8f * sy)
                    lineTo(16f * sx, 12f * sy)
                    lineTo(10f * sx, 16f * sy)
                    close()
                }
                // Drawn with no style, so the play triangle is filled rather than outlined.
                drawPath(play, tint)
            }

            4 -> {
                // Head: a circle of radius 4.2 units centred at (12,8).
                drawCircle(
                    color = tint,
                    radius = 4.2f * sx,
                    center = Offset(12f * sx, 8f * sy),
                    style = stroke
                )
                val path = Path().apply {
                    moveTo(4f * sx, 21f * sy)
                    // Shoulders: a curve from (4,21) to (20,21), with both control points at y=13,
                    // which arches it upward.
                    cubicTo(4f * sx, 13f * sy, 20f * sx, 13f * sy, 20f * sx, 21f * sy)
                }
                drawPath(path, tint, style = stroke)
            }

            else -> {
                // Every index not matched above lands here, including negatives. Shaft of the
                // download arrow, from y=3 to y=16.
                drawLine(
                    color = tint,
                    start = Offset(12f * sx, 3f * sy),
                    end = Offset(12f * sx, 16f * sy),
                    strokeWidth = sx * 1.8f,
                    cap = StrokeCap.Round
                )
                // The arrowhead's tip sits at (12,17), one unit below the shaft's end.
                val arrow = Path().apply {
                    moveTo(7f * sx, 12f * sy)
                    lineTo(12f * sx, 17f * sy)
                    lineTo(17f * sx, 12f * sy)
                }
                drawPath(arrow, tint, style = stroke)
                // Tray line under the arrow at y=20, from x=4 to x=20.
                drawLine(
                    color = tint,
                    start = Offset(4f * sx, 20f * sy),
                    end = Offset(20f * sx, 20f * sy),
                    strokeWidth = sx * 1.8f,
                    cap = StrokeCap.Round
                )
            }
        }
    }
}
