package br.com.pelratro.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Singleton composables de OrbitaWelcome.
 */
object ComposableSingletonsOrbitaWelcomeKt {

    /**
     * Two spaces before › keep the arrow apart from the bold 13 sp text, which already has 1.2 sp
     * letter spacing.
     */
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
