/*
 * Compose UI shown while a catalog import runs, with two separate sources of progress.
 * OrbitaImportExperience reads a WorkManager WorkInfo: its progress data keys "count" and "status"
 * and its state. It turns these into status lines, and adds a rotating tip and a quiz that cycles
 * through a fixed list of challenges. Quiz and tip positions are kept with rememberSaveable, so
 * they survive configuration changes. OrbitaStartupPreparing wraps that card in a full-screen
 * scrolling page. OrbitaForegroundImportProgress instead shows an OrbitaForegroundImport.State and
 * sends cancellation back through OrbitaForegroundImport.cancel().
 */
package br.com.pelratro.player

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.work.WorkInfo
import kotlinx.coroutines.delay

/**
 * Accent and text colors reused by the composables below; mint and quiet appear in all three.
 */
private val mint = Color(0xFFA3F2DC)
private val white = Color(0xFFF4F6FB)
private val quiet = Color(0xFF9DADBD)

/**
 * Each challenge's correct value is an index into its own answers list. The feedback text reads
 * answers[correct], so it must stay in range. List order is the order players see, because
 * challengeIndex only ever counts up.
 */
private val challenges = listOf(
    Challenge(
        question = "Onde retomar um filme do ponto em que você parou?",
        answers = listOf("Continuar assistindo", "Configurações", "Playlist"),
        correct = 0,
        explanation = "O ÓRBITA guarda o progresso de reprodução quando disponível."
    ),
    Challenge(
        question = "Qual recurso ajuda a encontrar um título sem digitar?",
        answers = listOf("Modo paisagem", "Pesquisa por voz", "Favoritos"),
        correct = 1,
        explanation = "A busca por voz usa o reconhecimento disponível no aparelho."
    ),
    Challenge(
        question = "Qual área reúne seus canais preferidos?",
        answers = listOf("EPG", "Downloads", "Favoritos"),
        correct = 2,
        explanation = "Favorite canais, filmes e séries para encontrá-los rapidamente."
    ),
    Challenge(
        question = "O que acontece se você sair desta tela enquanto a lista é preparada?",
        answers = listOf("A importação é cancelada", "O Android continua o trabalho quando permitido", "A lista desaparece"),
        correct = 1,
        explanation = "Você poderá acompanhar a atualização pela notificação ou quando voltar ao app."
    )
)

/**
 * Must stay non-empty: the rotation takes tipIndex modulo tips.size, and the first frame reads
 * tips[0].
 */
private val tips = listOf(
    "Dica: pesquise por voz para encontrar conteúdos mais rápido.",
    "Dica: adicione seus títulos preferidos aos Favoritos.",
    "Dica: o player pode continuar no modo Mini Player quando compatível.",
    "Dica: use o modo paisagem para uma experiência ampla.",
    "Dica: seu catálogo anterior permanece salvo se a atualização falhar."
)

@Composable
fun OrbitaImportExperience(info: WorkInfo?, expanded: Boolean = false) {
    val size = orbitaWindowSize()
    // challengeIndex grows without limit and is reduced modulo the list size only where it is
    // read, so it never needs resetting.
    var challengeIndex by rememberSaveable { mutableIntStateOf(0) }
    // -1 means no answer chosen yet; any other value is the tapped index into the current
    // challenge's answers.
    var selectedAnswer by rememberSaveable { mutableIntStateOf(-1) }
    var tipIndex by rememberSaveable { mutableIntStateOf(0) }
    // Rotates the tip every 10 seconds.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so the loop starts once when the card enters composition
        // and is cancelled when it leaves. On return, the delay starts over from the saved
        // tipIndex. With five tips, index 4 becomes (4 + 1) % 5 = 0.
        while (true) {
            delay(10_000L)
            tipIndex = (tipIndex + 1) % tips.size
        }
    }
    // Drives which wording appears in the status lines below; a null info is passed straight to
    // isActive.
    val active = OrbitaCatalogWork.isActive(info)
    // Falls back to 0 when info is null or the worker has not published a count.
    val count = info?.progress?.getInt("count", 0) ?: 0
    // A published status string wins. Otherwise ENQUEUED gets the waiting-for-network text, and
    // every other case gets the generic text. That includes a null info, because null?.state never
    // equals ENQUEUED.
    val status = info?.progress?.getString("status")
        ?: if (info?.state == WorkInfo.State.ENQUEUED) {
            "Aguardando rede e agendamento do Android..."
        } else {
            "Preparando conteúdo..."
        }
    // Wraps the endless counter onto the list, e.g. challengeIndex 5 with 4 challenges shows
    // challenge 1.
    val challenge = challenges[challengeIndex % challenges.size]

    // Narrow windows take the smallest padding even when expanded is true; expanded only matters
    // on wider windows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF163A37), Color(0xFF121E2D))
                ),
                RoundedCornerShape(20.dp)
            )
            .border(1.dp, Color(0xFF3C7970), RoundedCornerShape(20.dp))
            .padding(if (size.narrow) 10.dp else if (expanded) 18.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(if (size.short) 7.dp else 11.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "✦ SUA BIBLIOTECA ESTÁ GANHANDO VIDA",
            color = mint,
            fontSize = if (expanded) 15.sp else 12.sp,
            fontWeight = FontWeight.Black
        )
        // No progress value is passed, so the bar is indeterminate rather than tied to count.
        LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp),
            color = mint,
            trackColor = Color(0xFF274641)
        )
        // While the work is not active, the status computed above is ignored and a fixed message
        // is shown.
        Text(
            text = if (!active) "Verificando sua biblioteca local..." else status,
            color = white,
            fontSize = 12.sp
        )
        // A positive count takes precedence over the active flag, so processed items still show
        // after the work stops being active.
        Text(
            text = if (count > 0) {
                "$count itens processados"
            } else if (active) {
                "Conectando e organizando seus conteúdos..."
            } else {
                "Preparando a próxima etapa..."
            },
            color = mint,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = if (active) {
                "Você pode sair do aplicativo. O Android tentará concluir a tarefa em segundo plano."
            } else {
                "Enquanto isso, participe dos desafios abaixo."
            },
            color = quiet,
            fontSize = 12.sp
        )
        // tipIndex is only ever set by the modulo step, so it stays inside the list's range.
        Text(tips[tipIndex], color = quiet, fontSize = 12.sp)

        HorizontalDivider(color = Color(0xFF41615C))
        Text(
            "ENQUANTO ISSO, UM DESAFIO RÁPIDO",
            color = mint,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            challenge.question,
            color = white,
            fontSize = if (expanded) 16.sp else 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Buttons are enabled only while selectedAnswer is -1, so the first tap locks in the
        // answer. The chosen button keeps its mint border and text afterwards.
        challenge.answers.forEachIndexed { index, answer ->
            OutlinedButton(
                onClick = { selectedAnswer = index },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                enabled = selectedAnswer == -1,
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(
                    1.dp,
                    if (selectedAnswer == index) mint else Color(0xFF49665F)
                )
            ) {
                Text(
                    answer,
                    color = if (selectedAnswer == index) mint else white,
                    fontSize = 12.sp
                )
            }
        }
        // Feedback, explanation and the next button appear only after an answer is chosen.
        if (selectedAnswer != -1) {
            Text(
                if (selectedAnswer == challenge.correct) {
                    "✓ Acertou!"
                } else {
                    "Quase! Resposta: ${challenge.answers[challenge.correct]}"
                },
                color = mint,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(challenge.explanation, color = quiet, fontSize = 11.sp)
            // Resetting selectedAnswer to -1 re-enables the answer buttons for the next challenge.
            // Incrementing the index moves on and wraps via the modulo.
            TextButton(
                modifier = Modifier.align(Alignment.End),
                onClick = {
                    challengeIndex += 1
                    selectedAnswer = -1
                }
            ) {
                Text("Próximo desafio")
            }
        }
    }
}

/**
 * Full-screen startup page that embeds the import card in expanded form.
 */
@Composable
fun OrbitaStartupPreparing(info: WorkInfo?) {
    // Needed only by the background button. If the context is not an Activity, the cast yields
    // null and the click does nothing.
    val context = LocalContext.current
    val size = orbitaWindowSize()

    // safeDrawingPadding is applied before scrolling so content stays clear of system bars.
    // verticalScroll lets the card and button fit on short windows.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF091D1F), Color(0xFF090D16))))
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = size.horizontalPadding, vertical = if (size.short) 10.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (size.short) 9.dp else 16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("ÓRBITA  ·  PLAYER", color = mint, fontSize = 23.sp, fontWeight = FontWeight.Black)
        Text(
            "Preparando sua experiência",
            color = white,
            fontSize = if (size.narrow) 18.sp else 22.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            "Sua biblioteca está sendo verificada sem bloquear os desafios abaixo.",
            color = quiet,
            fontSize = 13.sp
        )
        OrbitaImportExperience(info, expanded = true)
        // The button is offered only while the work is active, matching the card's text about
        // leaving the app.
        if (OrbitaCatalogWork.isActive(info)) {
            OutlinedButton(
                onClick = { (context as? Activity)?.moveTaskToBack(true) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Continuar em segundo plano", color = white)
            }
        }
    }
}

/**
 * Compact progress for the foreground import, driven by its own state object rather than a
 * WorkInfo.
 */
@Composable
internal fun OrbitaForegroundImportProgress(state: OrbitaForegroundImport.State) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = mint)
        Text(state.message, color = mint, fontSize = 12.sp)
        Text(
            "A importação continua ao alternar de aplicativo.",
            color = quiet,
            fontSize = 11.sp
        )
        // Disabled once the phase is CANCELLING, so further taps do not call cancel() again while
        // cancellation is under way.
        TextButton(
            enabled = state.phase != OrbitaForegroundImport.Phase.CANCELLING,
            onClick = { OrbitaForegroundImport.cancel() }
        ) {
            Text("Cancelar")
        }
    }
}
