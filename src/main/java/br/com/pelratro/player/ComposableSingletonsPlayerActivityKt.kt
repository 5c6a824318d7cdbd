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
 * same lambda reference instead of a new one each time. The suppression covers member names that
 * don't follow naming conventions.
 */
@Suppress("FunctionName", "PropertyName")
internal object ComposableSingletonsPlayerActivityKt {
    /**
     * The RowScope receiver lets each lambda fill a row-scoped content slot, though none of the
     * bodies use it. Labels here take no parameters, so their text and colour can only change by
     * editing this object.
     */
    internal val lambda2063635382: @Composable RowScope.() -> Unit = {
        Text(text = "⛶ Ampliar", color = PlayerMint)
    }

    internal val lambdaNeg608221753: @Composable RowScope.() -> Unit = {
        Text(text = "✕ Fechar Mini Player", color = Color.White)
    }

    internal val lambda864048972: @Composable RowScope.() -> Unit = {
        Text(
            text = "Sair da tela cheia",
            color = PlayerMint,
            fontSize = 12.sp,
        )
    }

    /**
     * This content is only an icon, so contentDescription supplies its accessibility label. The
     * tint replaces the drawable's own colours with PlayerMint.
     */
    internal val lambdaNeg1418459658: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.orbita_cast),
            contentDescription = "Espelhar na TV",
            modifier = Modifier.size(21.dp),
            tint = PlayerMint
        )
    }

    internal val lambda449001387: @Composable RowScope.() -> Unit = {
        Text(
            text = "▣ Mini",
            color = PlayerMint,
            fontSize = 12.sp,
        )
    }

    internal val lambda33953802: @Composable RowScope.() -> Unit = {
        Text(
            text = "✕ Fechar vídeo",
            color = Color.White,
            fontSize = 12.sp,
        )
    }

    internal val lambda1667881384: @Composable RowScope.() -> Unit = {
        Text(
            text = "Próximo episódio ›",
            color = PlayerMint,
            fontSize = 12.sp,
        )
    }

    /**
     * This gear differs from lambdaNeg976133086 only in size (27.sp against 26.sp).
     */
    internal val lambdaNeg1332816775: @Composable RowScope.() -> Unit = {
        Text(
            text = "⚙",
            color = Color.White,
            fontSize = 27.sp,
        )
    }

    internal val lambda1032263458: @Composable RowScope.() -> Unit = {
        Text(text = "↻ Tentar novamente", color = PlayerMint)
    }

    internal val lambdaNeg773613073: @Composable RowScope.() -> Unit = {
        Text(
            text = "▶ Reprodutor integrado alternativo",
            color = PlayerMint,
        )
    }

    /**
     * The same label is also in lambda1905717990 and lambdaNeg1505714522. Editing one copy leaves
     * the others unchanged, and the same applies to the repeated retry, alternative-player and
     * next-episode labels.
     */
    internal val lambda1964693827: @Composable RowScope.() -> Unit = {
        Text(text = "Pular abertura")
    }

    internal val lambdaNeg310205743: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar", color = PlayerMint)
    }

    internal val lambdaNeg1909899398: @Composable RowScope.() -> Unit = {
        Text(text = "Reproduzir", color = PlayerMint)
    }

    internal val lambda1905717990: @Composable RowScope.() -> Unit = {
        Text(text = "Pular abertura")
    }

    internal val lambdaNeg976133086: @Composable RowScope.() -> Unit = {
        Text(
            text = "⚙",
            color = Color.White,
            fontSize = 26.sp,
        )
    }

    internal val lambdaNeg1136736268: @Composable RowScope.() -> Unit = {
        Text(
            text = "⛶ Tela cheia horizontal",
            color = PlayerMint,
            fontSize = 12.sp,
        )
    }

    internal val lambda1520978000: @Composable RowScope.() -> Unit = {
        Text(
            text = "Próximo episódio ›",
            color = PlayerMint,
            fontSize = 12.sp,
        )
    }

    internal val lambdaNeg144088913: @Composable RowScope.() -> Unit = {
        Text(
            text = "▣ Abrir Mini Player",
            color = PlayerMint,
            fontSize = 12.sp,
        )
    }

    internal val lambda529955229: @Composable RowScope.() -> Unit = {
        Text(text = "↻ Tentar novamente", color = PlayerMint)
    }

    internal val lambda1924111755: @Composable RowScope.() -> Unit = {
        Text(
            text = "▶ Reprodutor integrado alternativo",
            color = PlayerMint,
        )
    }

    internal val lambdaNeg1853394408: @Composable RowScope.() -> Unit = {
        Text(
            text = "↻ Atualizar programação",
            color = PlayerMint,
            fontSize = 12.sp,
        )
    }

    internal val lambdaNeg1616146384: @Composable RowScope.() -> Unit = {
        Text(text = "Reproduzir do início")
    }

    internal val lambdaNeg1505714522: @Composable RowScope.() -> Unit = {
        Text(text = "Pular abertura")
    }

    /**
     * These three opening-marker labels use the default text colour, unlike most entries here,
     * which set PlayerMint or white.
     */
    internal val lambda1289415243: @Composable RowScope.() -> Unit = {
        Text("Marcar início da abertura")
    }

    internal val lambdaNeg50003427: @Composable RowScope.() -> Unit = {
        Text("Marcar fim da abertura")
    }

    internal val lambdaNeg281266146: @Composable RowScope.() -> Unit = {
        Text("Remover marcação")
    }

    internal val lambda1992627495: @Composable RowScope.() -> Unit = {
        Text(text = "Mini-player flutuante")
    }

    internal val lambda1213224195: @Composable RowScope.() -> Unit = {
        Text(text = "Fechar")
    }
}
