/*
 * Wraps one profile and the same shared Compose state holders into a no-argument callback. Running
 * it forwards everything to enterProfile tagged with the action "select".
 */
package br.com.pelratro.player

import android.content.Context

/**
 * Construction does nothing but keep references. The same holders can back many instances, one per
 * profile, because no state is read until invoke runs.
 */
internal class ProfileSelectAction(
    private val profile: OrbitaProfile,
    private val context: Context,
    private val onSelect: (String) -> Unit,
    private val masterActionState: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    private val editingState: androidx.compose.runtime.MutableState<OrbitaProfile?>,
    private val nameState: androidx.compose.runtime.MutableState<String>,
    private val audienceState: androidx.compose.runtime.MutableState<ProfileAudience>,
    private val newPinState: androidx.compose.runtime.MutableState<String>,
    private val errorState: androidx.compose.runtime.MutableState<String>,
    private val pinTargetState: androidx.compose.runtime.MutableState<OrbitaProfile?>,
    private val pinActionState: androidx.compose.runtime.MutableState<String>,
    private val pinAttemptState: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    /**
     * Each invocation calls enterProfile again with the current profile and "select". No result or
     * guard is kept between calls.
     */
    override fun invoke() = enterProfile(
        context = context,
        onSelect = onSelect,
        masterActionState = masterActionState,
        editingState = editingState,
        nameState = nameState,
        audienceState = audienceState,
        newPinState = newPinState,
        errorState = errorState,
        pinTargetState = pinTargetState,
        pinActionState = pinActionState,
        pinAttemptState = pinAttemptState,
        profile = profile,
        action = "select"
    )
}
