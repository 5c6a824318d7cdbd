/*
 * Shows a help screen with a title and a list of questions, each toggling its own answer. The
 * title and rows are emitted straight into the caller's layout, which supplies any column or
 * scrolling. Each row keeps its own open-or-closed flag, and every row starts closed. A row is a
 * text button that flips its flag and shows a minus sign when open and a plus sign when closed.
 * When the row is open, its answer appears under the button, and a divider follows every row, the
 * last one included.
 */
package br.com.pelratro.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun OrbitaHelpPage() {
    // Each pair is a question and its answer, shown in this order.
    val items = listOf(
        "Como entrar?" to "Informe o código do painel e as credenciais da lista. Se o administrador enviou a lista ao seu aparelho, use Sincronizar lista.",
        "Por que o MAC aparece, mas a lista não carrega?" to "O MAC identifica o aparelho. A recuperação também exige o vínculo seguro; use as credenciais válidas da lista se solicitado.",
        "Um canal não abre" to "Teste a conexão, tente novamente e use o reprodutor alternativo quando disponível. Respostas 401/403 não são contornadas. HTTP 503 pode ser temporário.",
        "Como escolher áudio, legenda ou qualidade?" to "Abra as configurações do player. As opções dependem das faixas realmente oferecidas pelo vídeo; a qualidade adaptativa funciona quando existem variantes.",
        "Como atualizar?" to "Em Configurações, abra Atualizações do aplicativo. O Android pode solicitar confirmação. Não desinstale a versão anterior.",
        "Como pedir suporte?" to "Abra Diagnóstico do aplicativo e use Compartilhar relatório. Revise o texto antes de escolher seu contato de suporte. Não envie senha, token, código ou URL.",
        "Como pular a abertura?" to "No Media3, em um episódio, marque o início e o fim da abertura nas configurações do player. O botão de pular aparece quando uma marcação válida existe e a reprodução está dentro dela."
    )
    Text("Central de ajuda", color = Color.White, fontSize = 22.sp)
    items.forEach { (question, answer) ->
        val expanded = remember(question) { mutableStateOf(false) }
        TextButton(onClick = { expanded.value = !expanded.value }) {
            Text((if (expanded.value) "\u2212 " else "+ ") + question, color = Color(0xFFA3F2DC))
        }
        // A closed answer is not composed at all, so it takes no space.
        if (expanded.value) {
            Text(answer, color = Color(0xFFD0D9E0), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
        }
        HorizontalDivider()
    }
}
