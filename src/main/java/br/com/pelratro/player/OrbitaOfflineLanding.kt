/*
 * Shows an offline screen listing saved downloads, where each entry can be played only when three
 * checks pass. A launched effect loads the cached license decision and the ids of entries from the
 * active source, both on the IO dispatcher, into remembered state. Each card masks its title
 * unless the profile checks pass, and enables its button only when the license allows it, the card
 * is unlocked and its id is permitted. Pressing the button starts PlayerActivity with the item's
 * extras, and the bottom button returns control through onContinue.
 */
package br.com.pelratro.player

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun OrbitaOfflineLanding(context: Context, entries: List<OrbitaOffline.Item>, onContinue: () -> Unit) {
    // Starts as not allowed, so every play button stays disabled and the waiting message shows
    // until the cached decision arrives.
    var license by remember { mutableStateOf(OrbitaOfflineAccess.Decision(false, "Consultando validade...")) }
    // Empty until the effect finishes, so every card reads "Outra lista" at first.
    var permittedIds by remember { mutableStateOf(emptySet<String>()) }
    // Keyed on entries, so passing a new list cancels a running effect and recomputes both values.
    LaunchedEffect(entries) {
        license = withContext(Dispatchers.IO) { OrbitaOfflineAccess.cached(context) }
        // Only downloads that belong to the active source may be played
        permittedIds = withContext(Dispatchers.IO) {
            entries.filter { OrbitaOffline.belongsToActiveSource(context, it.download.request) }.map { it.id }.toSet()
        }
    }

    Column(
        Modifier.fillMaxSize().background(Color(0xFF090D16))
            .statusBarsPadding().navigationBarsPadding().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Spacer(Modifier.height(18.dp))
        Text("ÓRBITA PLAYER", color = Color(0xFFA3F2DC), fontSize = 17.sp)
        Text("Seus downloads offline", color = Color.White, fontSize = 26.sp)
        Text("Você está sem internet. Estes vídeos já estão salvos neste aparelho.", color = Color.LightGray, fontSize = 13.sp)
        // Evaluated during composition rather than remembered, so it runs again on each
        // recomposition.
        if (Profiles.hasRestrictedProfiles(context)) {
            Text(
                "Selecione um perfil para visualizar os títulos e reproduzir downloads. Isso impede que conteúdos restritos apareçam antes da seleção.",
                color = Color(0xFFA3F2DC), fontSize = 12.sp
            )
        }
        // Both the prefix symbol and the colour follow license.allowed.
        Text(if (license.allowed) "✓ ${license.reason}" else "⚠ ${license.reason}",
            color = if (license.allowed) Color(0xFFA3F2DC) else Color(0xFFFFC9A0), fontSize = 12.sp)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Ids serve as LazyColumn keys, so they must be unique within entries or Compose
            // throws.
            items(entries.size, key = { entries[it].id }) { idx ->
                val item = entries[idx]
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF151E2C))) {
                    Column(Modifier.fillMaxWidth().padding(13.dp)) {
                        // A card unlocks only when no restricted profile exists at all and the
                        // profile check passes with an empty second argument.
                        val unlocked = !Profiles.hasRestrictedProfiles(context) &&
                            ParentalControl.permittedByProfile(context, item.title, "")
                        // A title that isAdult stays masked even on an unlocked card.
                        Text(if (unlocked && !ParentalControl.isAdult(item.title, "")) item.title
                            else "Conteúdo protegido", color = Color.White, fontSize = 16.sp)
                        Text(if (item.kind == MediaKind.MOVIE) "Filme • salvo" else "Episódio • salvo",
                            color = Color.LightGray, fontSize = 12.sp)
                        Button(onClick = {
                            context.startActivity(Intent(context, PlayerActivity::class.java).apply {
                                putExtra("orbita.stream.offlineId", item.id)
                                putExtra("orbita.stream.url", item.download.request.uri.toString())
                                putExtra("orbita.stream.kind", item.kind.name)
                                putExtra("orbita.stream.title", item.title)
                            })
                        }, enabled = license.allowed && unlocked && permittedIds.contains(item.id)) {
                            // The label depends only on the permitted set, so a locked or
                            // unlicensed item can still read "▶ Assistir" while disabled.
                            Text(if (permittedIds.contains(item.id)) "▶ Assistir" else "Outra lista")
                        }
                    }
                }
            }
        }
        // Continuing to the catalogue does not depend on the license or profile checks.
        OutlinedButton(onClick = onContinue, modifier = Modifier.fillMaxWidth()) {
            Text("Continuar para o catálogo", color = Color(0xFFA3F2DC))
        }
    }
}
