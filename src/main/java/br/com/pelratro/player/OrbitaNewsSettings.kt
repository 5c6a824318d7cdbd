/*
 * Two composables decide whether catalog-news notifications are on. The settings screen mirrors
 * the stored flag in local state. On Android 13 and later, it requests the notification permission
 * before switching on and stores the user's answer. The startup composable lets
 * OrbitaStartupNewsRules choose to enable, request or do nothing once ready is set, and records a
 * request before launching it.
 */
package br.com.pelratro.player

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun OrbitaNewsSettings() {
    val context = LocalContext.current
    // The state is read from storage only on first composition. After that, the switch and the
    // permission callback update state and storage together.
    val enabled = remember { mutableStateOf(OrbitaCatalogNews.enabled(context)) }
    val permission = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted: Boolean ->
        enabled.value = granted
        // A denial stores false and turns the switch off.
        OrbitaCatalogNews.enable(context, granted)
    }
    Text(
        text = "Notificações de novidades",
        color = Color.White,
        fontSize = 22.sp,
    )
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Switch(
            checked = enabled.value,
            onCheckedChange = { new ->
                if (new && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    enabled.value = new
                    OrbitaCatalogNews.enable(context, new)
                }
            },
        )
        Text("Avisar sobre novos filmes e episódios", color = Color.White)
    }
    Text(
        text = "Compara o catálogo anterior com o novo quando você sincroniza a mesma lista. Não consulta a origem sozinho e não mostra títulos nem credenciais na notificação.",
        color = Color(0xFF96A6B9),
        fontSize = 13.sp,
    )
}

@Composable
fun OrbitaInitialNewsPermission(ready: Boolean) {
    val context = LocalContext.current
    val permission = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted: Boolean ->
        OrbitaCatalogNews.enable(context, granted)
    }
    // Keyed on ready, so the decision runs again when ready changes, for example from false to
    // true.
    androidx.compose.runtime.LaunchedEffect(ready) {
        val action = OrbitaStartupNewsRules.decide(
            ready = ready,
            chosen = OrbitaCatalogNews.hasChosen(context),
            asked = OrbitaCatalogNews.initialRequested(context),
            sdk = Build.VERSION.SDK_INT,
            granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED,
        )
        when (action) {
            OrbitaStartupNewsRules.Action.ENABLE -> {
                OrbitaCatalogNews.enable(context, true)
            }
            OrbitaStartupNewsRules.Action.REQUEST -> {
                // Marked before launching, so the stored flag is set however the dialog ends.
                OrbitaCatalogNews.markInitialRequested(context)
                permission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            else -> Unit
        }
    }
}
