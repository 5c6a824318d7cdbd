/*
 * Wraps one profile and a set of shared Compose state holders into a no-argument callback. When
 * the callback runs, it passes all of them to enterProfile with the action "edit".
 */
package br.com.pelratro.player

import android.content.Context

/**
 * Each MutableState parameter is stored as the holder object itself. enterProfile therefore reads
 * and writes the values the states hold when the callback runs, not values copied at construction.
 */
internal class ProfileEditAction(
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
     * The call is the same as ProfileSelectAction's except for the action string. What "edit"
     * changes is decided inside enterProfile.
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
        action = "edit"
    )
}
