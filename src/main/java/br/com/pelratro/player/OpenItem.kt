package br.com.pelratro.player

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * The guide address in use: the one typed in settings, else the account's (XC) or the list's own,
 * as EpgSourceResolver settles it.
 */
internal fun catalogEpgUrl(context: Context, summary: CatalogSummary): String =
    EpgSourceResolver.resolve(OrbitaSecrets.getEpgUrl(context), if (summary.source == "xc://local") XcVault.epg(context) else summary.epgUrl, summary.source)

/**
 * Runs action unless the active profile may not see entry (status says so); an adult entry waits in
 * pendingAdultAction, which the hub's ParentalPinDialog runs once the PIN is given.
 */
internal fun requirePinFor(
    context: Context,
    status: MutableState<String?>,
    pendingAdultAction: MutableState<(() -> Unit)?>,
    entry: M3uEntry,
    action: () -> Unit
) {
    if (!ParentalControl.permittedByProfile(context, entry)) {
        status.value = "Conteúdo indisponível para a classificação deste perfil."
        return
    }
    if (ParentalControl.isAdult(entry) && !ParentalControl.unlocked()) pendingAdultAction.value = action
    else action()
}

/** A live channel plays at once; a film or an episode opens its detail (selectedEntry). */
internal fun openItem(
    context: Context,
    summary: MutableState<CatalogSummary>,
    selectedEntry: MutableState<M3uEntry?>,
    status: MutableState<String?>,
    pendingAdultAction: MutableState<(() -> Unit)?>,
    entry: M3uEntry
) = requirePinFor(context, status, pendingAdultAction, entry) {
    if (MediaClassifier.classify(entry) == MediaKind.LIVE) OrbitaPlayerLauncher.play(context, entry, MediaKind.LIVE, catalogEpgUrl(context, summary.value))
    else selectedEntry.value = entry
}
