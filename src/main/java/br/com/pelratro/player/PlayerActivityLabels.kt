/*
 * Supplies the Portuguese texts and the cast icon for the player's controls as composable lambdas.
 * Their RowScope receiver matches the content slot of Material3 buttons. Each lambda sits in a val
 * of one object, so it is built once, when the object is first used, and that instance is handed
 * to every caller. They hold no state and read only their own constants and the PlayerMint color,
 * so they can be used in any order.
 */
package br.com.pelratro.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds fixed button and label contents as single shared instances, so every caller passes the
 * same lambda reference instead of a new one each time.
 */
internal object PlayerActivityLabels {
    /**
     * Sets only text and color, so the size and weight come from the ambient text style, which
     * inside a Material3 button is the button's label style.
     */
    internal val enlargeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "⛶ Ampliar", color = PlayerMint)
    }

    /**
     * Uses white where most actions here use PlayerMint, and keeps the ambient font size.
     */
    internal val closeMiniPlayerLabel: @Composable RowScope.() -> Unit = {
        Text(text = "✕ Fechar Mini Player", color = Color.White)
    }

    /**
     * The explicit 12.sp overrides the ambient style, as in the other compact labels such as
     * miniLabel and closeVideoLabel.
     */
    internal val exitFullscreenLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Sair da tela cheia",
            color = PlayerMint,
            fontSize = 12.sp,
        )
    }

    /**
     * The fixed 21.dp size replaces the drawable's own dimensions and the tint recolors it in
     * PlayerMint. With no visible text, the contentDescription is what accessibility services
     * announce.
     */
    internal val castIcon: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.orbita_cast),
            contentDescription = "Espelhar na TV",
            modifier = Modifier.size(21.dp),
            tint = PlayerMint
        )
    }

    internal val miniLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "▣ Mini",
            color = PlayerMint,
            fontSize = 12.sp,
        )
    }

    /**
     * Keeps the white of closeMiniPlayerLabel but at the compact 12.sp size.
     */
    internal val closeVideoLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "✕ Fechar vídeo",
            color = Color.White,
            fontSize = 12.sp,
        )
    }

    internal val nextEpisodeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Próximo episódio ›",
            color = PlayerMint,
            fontSize = 12.sp,
        )
    }

    /**
     * This gear differs from settingsWideLabel only in size (27.sp against 26.sp).
     */
    internal val settingsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "⚙",
            color = Color.White,
            fontSize = 27.sp,
        )
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "↻ Tentar novamente", color = PlayerMint)
    }

    internal val alternativePlayerLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "▶ Reprodutor integrado alternativo",
            color = PlayerMint,
        )
    }

    /**
     * The same label is also in skipIntroWideLabel. Editing one copy leaves the other unchanged,
     * and the same applies to the repeated retry, alternative-player and next-episode labels.
     */
    internal val skipIntroLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Pular abertura")
    }

    /**
     * Same style as playLabel; only the text differs.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar", color = PlayerMint)
    }

    internal val playLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reproduzir", color = PlayerMint)
    }

    /**
     * No color is set, so, like skipIntroLabel, it takes the enclosing button's content color
     * instead of PlayerMint.
     */
    internal val skipIntroWideLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Pular abertura")
    }

    /**
     * Besides the name, one sp is the only difference from settingsLabel.
     */
    internal val settingsWideLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "⚙",
            color = Color.White,
            fontSize = 26.sp,
        )
    }

    /**
     * Shares the 12.sp PlayerMint style of exitFullscreenLabel.
     */
    internal val landscapeFullscreenLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "⛶ Tela cheia horizontal",
            color = PlayerMint,
            fontSize = 12.sp,
        )
    }

    internal val nextEpisodeWideLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Próximo episódio ›",
            color = PlayerMint,
            fontSize = 12.sp,
        )
    }

    internal val openMiniPlayerLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "▣ Abrir Mini Player",
            color = PlayerMint,
            fontSize = 12.sp,
        )
    }

    internal val retryWideLabel: @Composable RowScope.() -> Unit = {
        Text(text = "↻ Tentar novamente", color = PlayerMint)
    }

    internal val alternativePlayerWideLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "▶ Reprodutor integrado alternativo",
            color = PlayerMint,
        )
    }

    /**
     * The ↻ glyph is the same one retryLabel uses, but here at 12.sp.
     */
    internal val refreshGuideLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "↻ Atualizar programação",
            color = PlayerMint,
            fontSize = 12.sp,
        )
    }

    /**
     * This label and the intro-marking, floating and close labels below set neither color nor
     * size. Both therefore come from the surrounding button's content color and text style.
     */
    internal val playFromStartLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reproduzir do início")
    }

    /**
     * The string is passed positionally to Text's first parameter, text, which gives the same
     * result as the named form used above.
     */
    internal val markIntroStartLabel: @Composable RowScope.() -> Unit = {
        Text("Marcar início da abertura")
    }

    internal val markIntroEndLabel: @Composable RowScope.() -> Unit = {
        Text("Marcar fim da abertura")
    }

    internal val removeIntroMarkLabel: @Composable RowScope.() -> Unit = {
        Text("Remover marcação")
    }

    internal val floatingMiniPlayerLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Mini-player flutuante")
    }

    /**
     * Plain "Fechar", without the ✕ glyph of closeMiniPlayerLabel and closeVideoLabel, and in the
     * inherited color rather than white.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Fechar")
    }
}
