/*
 * Shows the profile picker screen, where a person can enter, create, edit or delete a viewing
 * profile, and manages per-profile PINs and parental authorization. ProfilesScreen keeps all
 * screen state in remembered Compose state and shows a dialog for each non-null target: the
 * create/edit form, the profile PIN prompt, the parental PIN prompt and the delete confirmation.
 * Changes to storage go through Profiles, and each change bumps a version counter so the list is
 * read again. enterProfile decides whether to enter or edit a profile directly, ask for parental
 * authorization first, or open the profile PIN prompt, and it does this only by writing to the
 * state holders it receives.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These colours are internal rather than private, so they can be used elsewhere in the module; the
 * other two stay private to this file.
 */
internal val Mint = Color(0xFFA3F2DC)
private val Background = Color(0xFF080D13)
internal val Card = Color(0xFF0D2B26)
private val Muted = Color(0xFF9EB0AD)

/** A stable avatar colour per profile, picked from the app's light accents by its id. */
private val OrbitaProfile.accentColor: Long
    get() = listOf(0xFFA3F2DC, 0xFF9CC9FF, 0xFFFFC9A0, 0xFFE2B8FF, 0xFFFFE28A)[id.hashCode().mod(5)]

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ProfilesScreen(onSelect: (String) -> Unit) {
    val context = LocalContext.current
    val actualSize = orbitaWindowSize()
    var version by remember { mutableIntStateOf(0) }
    // The list is read from Profiles only when version changes, so every save, delete or PIN
    // removal must bump version or the screen keeps showing stale data.
    val profiles = remember(version) { Profiles.all(context) }
    // Holds an action that is waiting for parental authorization; while it is non-null the
    // ParentalPinDialog below is shown, and the action runs only once the PIN is granted.
    val pendingSensitiveState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var pendingSensitive by pendingSensitiveState
    // A non-null value opens the form dialog in edit mode for that profile; showForm opens the
    // same dialog in create mode.
    val selectedState = remember { mutableStateOf<OrbitaProfile?>(null) }
    var selected by selectedState
    var showForm by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<OrbitaProfile?>(null) }
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val formAudienceState = remember { mutableStateOf(ProfileAudience.ADULTO) }
    var formAudience by formAudienceState
    val formPinState = remember { mutableStateOf("") }
    var formPin by formPinState
    val errorState = remember { mutableStateOf("") }
    // One error slot is shared by the form dialog and the profile PIN dialog, so each path clears
    // it before showing its own dialog.
    var error by errorState

    val pinTargetState = remember { mutableStateOf<OrbitaProfile?>(null) }
    var pinTarget by pinTargetState
    // Records what a correct profile PIN should lead to: "select" enters the profile, and any
    // other value opens the edit form.
    val pinActionState = remember { mutableStateOf("select") }
    var pinAction by pinActionState
    val pinInputState = remember { mutableStateOf("") }
    var pinInput by pinInputState
    // Counts wrong profile PINs; pinLockedUntil is a wall-clock time in milliseconds, and 0 means
    // no lockout.
    var pinFailures by remember { mutableIntStateOf(0) }
    var pinLockedUntil by remember { mutableLongStateOf(0L) }

    // Runs the action right away when parental control is unlocked, otherwise asks for the parental PIN first.
    fun requireMaster(action: () -> Unit) {
        if (ParentalControl.unlocked()) action() else pendingSensitive = action
    }

    fun saveProfile() {
        try {
            // An empty PIN skips this check, which leaves the current PIN unchanged when editing.
            // For example "12345" fails with the message, while "123456" and "12345678" pass; the
            // field already limits input to 8 digits.
            if (formPin.isNotEmpty()) require(formPin.length in 6..8) { "O PIN precisa ter 6 a 8 números" }
            // An Infantil profile can be saved only after a custom parental PIN exists; otherwise
            // the require throws and the message is shown in the form.
            require(formAudience != ProfileAudience.INFANTIL || ParentalControl.hasCustomPin(context)) {
                "Defina primeiro um PIN parental personalizado em Configurações para proteger a saída do perfil infantil."
            }
            // showForm is checked first, so create mode wins over edit mode even if selected is
            // also set.
            if (showForm) {
                val created = Profiles.add(context, name, formAudience)
                // The new PIN is set with the id returned by add, so it is applied to the profile
                // that was just created.
                if (formPin.isNotEmpty()) Profiles.setPin(context, created.id, formPin)
            } else {
                selected?.let { profile ->
                    Profiles.rename(context, profile.id, name)
                    // The audience is written only when it changed, while the name is always
                    // written again.
                    if (formAudience != profile.audience) Profiles.setAudience(context, profile.id, formAudience)
                    if (formPin.isNotEmpty()) Profiles.setPin(context, profile.id, formPin)
                }
            }
            // Clearing both showForm and selected closes the form dialog, and bumping version
            // reloads the list. If an exception is thrown at any earlier step, none of this runs,
            // so the dialog stays open with the error; steps that already ran are not undone here.
            formPin = ""; showForm = false; selected = null; version += 1; error = ""
        } catch (e: Exception) {
            // If the exception has no message, error becomes empty, and the form then shows no
            // error text.
            error = e.localizedMessage.orEmpty()
        }
    }

    MaterialTheme(colorScheme = darkColorScheme(primary = Mint, background = Background, surface = Card, onSurface = Color.White)) {
        Column(
            Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF071C16), Background))).safeDrawingPadding().padding(actualSize.horizontalPadding)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("ÓRBITA", color = Color.White, fontSize = if (actualSize.narrow) 26.sp else 32.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                Spacer(Modifier.width(8.dp))
                Text("PLAYER", color = Mint, fontSize = 10.sp, letterSpacing = 2.sp)
            }
            Spacer(Modifier.height(if (actualSize.short) 12.dp else 20.dp))
            Text("Quem está assistindo?", color = Color.White, fontSize = if (actualSize.narrow) 20.sp else 25.sp, fontWeight = FontWeight.Bold)
            Text("Histórico, favoritos e progresso separados para cada pessoa.", color = Muted, fontSize = 12.sp)
            Text("Categorias Infantil, Adolescente e Adulto. O controle usa a classificação informada pela origem.", color = Muted, fontSize = 11.sp)
            Spacer(Modifier.height(if (actualSize.short) 12.dp else 22.dp))
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(11.dp)) {
                // Keying by id keeps each row's identity stable when the list is reloaded after a
                // change.
                items(profiles, key = { it.id }) { profile ->
                    val open = ProfileSelectAction(profile, context, onSelect, pendingSensitiveState, selectedState, nameState, formAudienceState, formPinState, errorState, pinTargetState, pinActionState, pinInputState)
                    // Both handlers get the screen's shared state holders. A tap on the row runs
                    // open, and a long press runs edit.
                    val edit = ProfileEditAction(profile, context, onSelect, pendingSensitiveState, selectedState, nameState, formAudienceState, formPinState, errorState, pinTargetState, pinActionState, pinInputState)
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).tvFocusOutline().combinedClickable(
                            onClick = open,
                            onLongClick = edit,
                        ).padding(15.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The avatar shows the first letter of the name, upper-cased; an empty
                        // name gives an empty circle.
                        Box(Modifier.size(if (actualSize.narrow) 42.dp else 49.dp).clip(CircleShape).background(Color(profile.accentColor)), contentAlignment = Alignment.Center) {
                            Text(profile.name.take(1).uppercase(), color = Color.Black, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Spacer(Modifier.width(if (actualSize.narrow) 8.dp else 14.dp)); Column(Modifier.weight(1f)) {
                            Text(profile.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Profiles.hasPin is checked for every row each time it is composed,
                            // so the "PIN ativo" label follows the stored state after a reload.
                            Text("${profile.audience.label}${if (Profiles.hasPin(context, profile.id)) " • PIN ativo" else ""}", color = Muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Fills the form with the profile's current values, which opens the edit
                        // dialog because selected becomes non-null.
                        val editAction = {
                            selected = profile; name = profile.name; formAudience = profile.audience; formPin = ""; error = ""
                        }
                        // While any restricted profile exists, editing needs parental
                        // authorization, even when the profile has its own PIN. Otherwise a
                        // profile with a PIN goes through the same handler as the long press, and
                        // a profile without one opens the form directly.
                        TextButton(onClick = {
                            if (Profiles.hasRestrictedProfiles(context)) {
                                requireMaster(editAction)
                            } else if (Profiles.hasPin(context, profile.id)) {
                                edit()
                            } else {
                                editAction()
                            }
                        }) {
                            Text("Editar")
                        }
                    }
                }
                // The "Novo perfil" row disappears once there are 8 profiles, which enforces the
                // limit stated in the footer.
                if (profiles.size < 8) {
                    item {
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).tvFocusOutline().clickable {
                                // A new profile form always starts as Adulto with empty fields.
                                val action = { showForm = true; name = ""; formPin = ""; error = ""; formAudience = ProfileAudience.ADULTO }
                                if (Profiles.hasRestrictedProfiles(context)) requireMaster(action) else action()
                            }.padding(15.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.size(if (actualSize.narrow) 42.dp else 49.dp).clip(CircleShape).border(1.dp, Mint, CircleShape), contentAlignment = Alignment.Center) {
                                Text("+", color = Mint, fontSize = 30.sp)
                            }
                            Spacer(Modifier.width(if (actualSize.narrow) 8.dp else 14.dp))
                            Text("Novo perfil", color = Muted, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            Text("Biblioteca M3U compartilhada • Perfis independentes • Até 8 perfis", color = Muted, fontSize = 11.sp)
        }

        if (showForm || selected != null) {
            AlertDialog(
                onDismissRequest = { showForm = false; selected = null },
                confirmButton = {
                    TextButton(onClick = {
                        if (selected != null && formAudience != selected?.audience || showForm && formAudience == ProfileAudience.ADULTO && Profiles.hasRestrictedProfiles(context)) requireMaster { saveProfile() } else saveProfile()
                    }) { Text("Salvar") }
                },
                dismissButton = {
                    Row {
                        // Delete is offered only when more than one profile exists, so the last
                        // remaining profile can't be deleted from this dialog.
                        selected?.let { profile ->
                            if (profiles.size > 1) TextButton(onClick = { deleteTarget = profile; selected = null }) { Text("Excluir perfil") }
                            // The PIN is removed at once, with no confirmation. The version bump
                            // refreshes the "PIN ativo" label, and clearing selected closes the
                            // dialog.
                            if (Profiles.hasPin(context, profile.id)) TextButton(onClick = { Profiles.removePin(context, profile.id); selected = null; version += 1 }) { Text("Remover PIN") }
                        }
                        // Cancel clears the typed PIN so it does not carry over into the next
                        // opening of the form; the name is refilled by the code that opens the
                        // form.
                        TextButton(onClick = { showForm = false; selected = null; formPin = "" }) { Text("Cancelar") }
                    }
                },
                title = { Text(if (showForm) "Criar perfil" else "Editar perfil") },
                text = {
                    Column(
                        Modifier.fillMaxWidth().heightIn(max = (actualSize.heightDp * 0.45f).dp).verticalScroll(rememberScrollState())
                    ) {
                        // Names longer than 30 characters are cut to 30 as they are typed.
                        OutlinedTextField(name, { name = it.take(30) }, singleLine = true, label = { Text("Nome") })
                        Spacer(Modifier.height(9.dp))
                        Text("Classificação do perfil", color = Mint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            ProfileAudience.entries.forEach { audience ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    RadioButton(formAudience == audience, { formAudience = audience })
                                    Text(audience.label, color = Muted, fontSize = 12.sp, modifier = Modifier.clickable { formAudience = audience })
                                }
                            }
                        }
                        Spacer(Modifier.height(9.dp))
                        // Non-digits are dropped and the value is cut to 8 characters, so typing
                        // "12a3456789" leaves "12345678"; saveProfile enforces the lower bound of
                        // 6.
                        OutlinedTextField(
                            formPin, { formPin = it.filter(Char::isDigit).take(8) }, singleLine = true,
                            label = { Text(if (showForm) "PIN opcional • 6 a 8 números" else "Novo PIN (opcional)") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            visualTransformation = PasswordVisualTransformation(),
                        )
                        // This hint appears only when an existing profile with a PIN is being
                        // edited.
                        selected?.takeIf { Profiles.hasPin(context, it.id) }?.let {
                            Text("Deixe vazio para manter o PIN atual.", color = Muted, fontSize = 11.sp)
                        }
                        if (error.isNotBlank()) Text(error, color = Color(0xFFFFA8A8), fontSize = 12.sp)
                    }
                },
            )
        }

        // Appears whenever pinTarget is set, which enterProfile does for any profile that has a
        // PIN.
        pinTarget?.let { profile ->
            AlertDialog(
                onDismissRequest = { pinTarget = null; pinInput = "" },
                confirmButton = {
                    TextButton(onClick = {
                        val currentTime = System.currentTimeMillis()
                        if (currentTime < pinLockedUntil) {
                            // The lockout is checked before the PIN, so even a correct PIN is
                            // refused until pinLockedUntil has passed.
                            error = "Muitas tentativas. Tente novamente em alguns segundos."
                        } else if (Profiles.verifyPin(context, profile.id, pinInput)) {
                            // A correct PIN resets the failure counter and lockout and closes this
                            // dialog before continuing.
                            pinFailures = 0; pinLockedUntil = 0; pinTarget = null; pinInput = ""; error = ""
                            if (pinAction == "select") {
                                onSelect(profile.id)
                            } else {
                                // When the PIN was asked for an edit, this fills the form and
                                // opens it in edit mode for the profile.
                                selected = profile; name = profile.name; formAudience = profile.audience; formPin = ""
                            }
                        } else {
                            // After 5 wrong PINs, further attempts are blocked for 30 seconds.
                            pinFailures += 1
                            // The counter is reset when the lockout starts, so each further run of
                            // 5 wrong PINs starts a new 30-second lockout. For example, a fifth
                            // failure at time T blocks attempts until T + 30000 ms.
                            if (pinFailures >= 5) { pinLockedUntil = currentTime + 30_000; pinFailures = 0 }
                            // The input is cleared after every wrong PIN, so each attempt starts
                            // from an empty field.
                            error = "PIN incorreto."; pinInput = ""
                        }
                    }) { Text("Confirmar") }
                },
                dismissButton = { TextButton(onClick = { pinTarget = null; pinInput = "" }) { Text("Cancelar") } },
                title = { Text("PIN de ${profile.name}") },
                text = {
                    Column {
                        Text("Digite o PIN de 6 a 8 números para acessar este perfil.", color = Muted, fontSize = 12.sp)
                        OutlinedTextField(
                            value = pinInput,
                            onValueChange = { pinInput = it.filter(Char::isDigit).take(8) },
                            label = { Text("PIN") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        )
                        // This shows the shared error slot, which the lockout and wrong-PIN
                        // branches above write to.
                        if (error.isNotBlank()) Text(error, color = Color(0xFFFFB9B9), fontSize = 12.sp)
                    }
                },
            )
        }

        // onGranted clears the pending action before running it, so the dialog closes, and
        // anything the action stores in pendingSensitive is not overwritten afterwards.
        pendingSensitive?.let { action ->
            ParentalPinDialog(
                context = context,
                onGranted = { pendingSensitive = null; action() },
                onCancel = { pendingSensitive = null },
                dialogTitle = "Autorização parental",
            )
        }

        // Deleting a profile that isn't Adulto needs parental authorization, while an Adulto
        // profile is deleted as soon as the deletion is confirmed.
        deleteTarget?.let { profile ->
            AlertDialog(
                onDismissRequest = { deleteTarget = null },
                confirmButton = {
                    TextButton(onClick = {
                        val delete = { Profiles.delete(context, profile.id); version += 1; deleteTarget = null }
                        if (profile.audience != ProfileAudience.ADULTO) requireMaster(delete) else delete()
                    }) { Text("Excluir") }
                },
                dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Cancelar") } },
                title = { Text("Excluir ${profile.name}?") },
                text = { Text("Esta ação não pode ser desfeita.") },
            )
        }
    }
}

/**
 * Routes entering or editing a profile, with action "select" or any other value, by writing only
 * to the given state holders, so the result appears in whichever screen reads those same holders.
 */
internal fun enterProfile(
    context: Context,
    onSelect: (String) -> Unit,
    masterActionState: MutableState<(() -> Unit)?>,
    editingState: MutableState<OrbitaProfile?>,
    nameState: MutableState<String>,
    audienceState: MutableState<ProfileAudience>,
    newPinState: MutableState<String>,
    errorState: MutableState<String>,
    pinTargetState: MutableState<OrbitaProfile?>,
    pinActionState: MutableState<String>,
    pinAttemptState: MutableState<String>,
    profile: OrbitaProfile,
    action: String,
) {
    // These delegates read and write the caller's MutableState objects, so every assignment below
    // changes the caller's state directly.
    var selected by editingState
    var name by nameState
    var formAudience by audienceState
    var formPin by newPinState
    var error by errorState
    var pinTarget by pinTargetState
    var pinAction by pinActionState
    var pinInput by pinAttemptState
    // Runs the action right away when parental control is unlocked, otherwise asks for the parental PIN first.
    fun requireMaster(action: () -> Unit) {
        if (ParentalControl.unlocked()) action() else masterActionState.value = action
    }
    // A profile without a PIN is handled here; a profile with a PIN always goes to the PIN prompt
    // below, whatever its audience.
    if (!Profiles.hasPin(context, profile.id)) {
        if (action == "select") {
            // Entering an Adulto profile needs parental authorization whenever any restricted
            // profile exists; other profiles are entered straight away.
            if (profile.audience == ProfileAudience.ADULTO && Profiles.hasRestrictedProfiles(context)) {
                requireMaster { onSelect(profile.id) }
            } else {
                onSelect(profile.id)
            }
        } else {
            // Fills the edit form with the profile's values and clears the typed PIN and any old
            // error.
            val doEdit = {
                selected = profile
                name = profile.name
                formAudience = profile.audience
                formPin = ""
                error = ""
            }
            // The same rule as for entering applies to editing: an Adulto profile needs parental
            // authorization when restricted profiles exist.
            if (profile.audience == ProfileAudience.ADULTO && Profiles.hasRestrictedProfiles(context)) {
                requireMaster(doEdit)
            } else {
                doEdit()
            }
        }
    } else {
        // Setting the target opens the PIN prompt. pinAction is stored so that a correct PIN goes
        // on to either select or edit, and the input and error are cleared so that nothing from an
        // earlier attempt is shown.
        pinTarget = profile
        pinAction = action
        pinInput = ""
        error = ""
    }
}

