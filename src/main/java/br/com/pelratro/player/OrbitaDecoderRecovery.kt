package br.com.pelratro.player

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/**
 * Recuperação de falhas de decodificação no ExoPlayer. Ativa o fallback de
 * decodificador do Media3 e, quando pedido, tenta primeiro os decodificadores
 * de software, depois os de hardware, mantendo a ordem original dentro de
 * cada grupo. Surfaces seguras e modo tunneling não são alterados.
 */
object OrbitaDecoderRecovery {
    /** Predicado central de erro de decodificação. */
    fun isDecoderError(code: Int): Boolean = OrbitaDecoderRecoveryRules.isDecoderError(code)

    /** Permite uma única tentativa alternativa, e só para erros de decodificação. */
    fun shouldTryAlternative(code: Int, attempted: Boolean, alreadyAlternative: Boolean): Boolean =
        OrbitaDecoderRecoveryRules.shouldTryAlternative(code, attempted, alreadyAlternative)

    /**
     * When true, the text points to a different source format. Otherwise it offers compatibility
     * mode.
     */
    fun explanation(alternativeFailed: Boolean): String = if (alternativeFailed) {
        "Este episódio não pôde ser decodificado neste aparelho nem com o modo de compatibilidade. Tente outra qualidade ou formato da fonte (por exemplo, H.264/AAC), ou verifique o arquivo no provedor."
    } else {
        "Falha ao decodificar áudio ou vídeo. Tente novamente ou use o modo de compatibilidade."
    }

    /**
     * Decoder fallback is always enabled. The custom selector is added only when preferSoftware is
     * set.
     */
    fun renderers(context: Context, preferSoftware: Boolean): DefaultRenderersFactory {
        val factory = DefaultRenderersFactory(context).setEnableDecoderFallback(true)
        if (preferSoftware) {
            factory.setMediaCodecSelector { mime, secure, tunnel ->
                val base = MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunnel)
                // Example: [hwA, swB, hwC, swD] becomes [swB, swD, hwA, hwC].
                if (secure || tunnel) base
                else base.sortedWith(
                    compareByDescending<MediaCodecInfo> { it.softwareOnly },
                )
            }
        }
        return factory
    }
}
