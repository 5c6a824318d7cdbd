/*
 * Builds user-facing choices for every supported track of one type across all Media3 track groups.
 * Numbering runs consecutively across groups. Each label combines a pt-BR language name with
 * optional details. The group and track index are kept for later selection, along with whether the
 * track is currently selected.
 */
package br.com.pelratro.player

import androidx.media3.common.C
import androidx.media3.common.Tracks
import java.util.Locale

internal object OrbitaPlayerTracks {
    fun options(tracks: Tracks, type: Int): List<OrbitaTrackOption> {
        val options = mutableListOf<OrbitaTrackOption>()

        tracks.groups.forEach { group ->
            if (group.type != type) return@forEach

            for (index in 0 until group.length) {
                if (!group.isTrackSupported(index)) continue

                val format = group.getTrackFormat(index)
                // A blank or "und" language tag is treated as unknown and labeled "Idioma não
                // informado".
                val language = format.language?.takeIf { it.isNotBlank() && it != "und" }
                    ?.let {
                        // The language is shown by its Brazilian Portuguese name, with its first
                        // letter capitalized.
                        Locale.forLanguageTag(it)
                            .getDisplayLanguage(Locale.forLanguageTag("pt-BR"))
                            .replaceFirstChar { char -> char.uppercase() }
                    }
                    ?: "Idioma não informado"
                val details = buildList {
                    // A channel count is added only for audio, and only when it is positive.
                    if (type == C.TRACK_TYPE_AUDIO && format.channelCount > 0) {
                        add("${format.channelCount} canais")
                    }
                    format.label?.takeIf { it.isNotBlank() }?.let(::add)
                }
                // Any type other than text is labeled as audio.
                val kind = if (type == C.TRACK_TYPE_TEXT) "Legenda" else "Áudio"
                val text = buildString {
                    append(kind)
                    // The number is options.size + 1, so skipped unsupported tracks leave no gaps,
                    // giving labels such as "Áudio 2 • … • 6 canais".
                    append(" ${options.size + 1} • ")
                    append(language)
                    if (details.isNotEmpty()) {
                        append(" • ")
                        append(details.joinToString(" • "))
                    }
                }

                options += OrbitaTrackOption(
                    group = group.mediaTrackGroup,
                    trackIndex = index,
                    label = text,
                    selected = group.isTrackSelected(index),
                )
            }
        }

        return options
    }
}
