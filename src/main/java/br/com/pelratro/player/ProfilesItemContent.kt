/*
 * Renders one tappable profile row in a lazy list and turns taps into changes on state objects
 * that the caller owns. A tap on the row either calls onSelect directly or sets the PIN-prompt
 * state (target, action, empty attempt, cleared error) when the profile has a stored PIN. A tap on
 * "Editar" instead loads the profile into the shared edit-form state. The row only writes these
 * states and never reads them, so the caller decides what the prompt or form shows. Sizes and
 * spacing shrink when windowSize.narrow is set.
 */
package br.com.pelratro.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One row of the profile list: avatar initial, name, audience and an edit action. */
@Composable
internal fun LazyItemScope.ProfilesItemContent(
    profile: OrbitaProfile,
    ctx: Context,
    onSelect: (OrbitaProfile) -> Unit,
    masterAction: MutableState<MasterAction?>,
    editing: MutableState<OrbitaProfile?>,
    name: MutableState<String>,
    audience: MutableState<ProfileAudience>,
    newPin: MutableState<String>,
    error: MutableState<String?>,
    pinTarget: MutableState<OrbitaProfile?>,
    pinAction: MutableState<PinAction?>,
    pinAttempt: MutableState<String>,
    windowSize: OrbitaWindowSize,
) {
    // Remembered with profile as a key, so a recycled item that shows a different profile gets a
    // callback that captures the new profile.
    val onOpen = remember(ctx, onSelect, profile) {
        {
            // The PIN is looked up on every tap, so a PIN set elsewhere applies without
            // recomposing. A profile with a PIN routes the tap to the PIN prompt; one without opens
            // directly.
            if (Profiles.hasPin(ctx, profile.id)) {
                // The attempt and error are cleared so the prompt opens empty, and the action
                // records that a correct PIN should open this profile.
                pinTarget.value = profile; pinAction.value = PinAction.OpenProfile; pinAttempt.value = ""; error.value = null
            } else onSelect(profile)
        }
    }
    // clickable comes after clip, so the touch ripple follows the rounded corners, and padding
    // comes after clickable, so the padded margin is tappable too.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Card)
            .border(1.dp, Color(0xFF276252), RoundedCornerShape(22.dp))
            .tvFocusOutline()
            .clickable(onClick = onOpen)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(if (windowSize.narrow) 44.dp else 54.dp)
                .clip(CircleShape)
                .background(Color(0xFF127E68)),
            contentAlignment = Alignment.Center
        ) {
            // take(1) on an empty name gives an empty string, which leaves the circle blank
            // instead of throwing.
            Text(profile.name.take(1).uppercase(), color = Color.White, fontSize = 29.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(if (windowSize.narrow) 8.dp else 14.dp))
        // weight(1f) gives the name column all leftover width, which pushes the edit label and
        // trailing mark to the row's end.
        Column(Modifier.weight(1f)) {
            Text(
                profile.name,
                color = Color.White,
                fontSize = (if (windowSize.narrow) 15 else 19).sp,
                fontWeight = FontWeight.Bold
            )
            Text(profile.audience.label, color = Mint, fontSize = 11.sp)
        }
        // Copies the stored name and audience into the form and clears the PIN field and error, so
        // the form starts from the saved values with no pending PIN change.
        val onEdit = remember(ctx, onSelect, profile) {
            {
                editing.value = profile
                name.value = profile.name
                audience.value = profile.audience
                newPin.value = ""
                error.value = null
            }
        }
        // This inner clickable takes the tap, so pressing "Editar" opens the form and does not
        // also trigger onOpen.
        Text(
            "Editar",
            Modifier
                .clickable(onClick = onEdit)
                .padding(if (windowSize.narrow) 3.dp else 7.dp),
            color = Mint,
            fontSize = 12.sp
        )
        // Decorative only: it has no click handler, and taps on it fall through to the row's
        // onOpen.
        Text("\u203a", color = Mint, fontSize = 24.sp)
    }
}

/** An action that waits for parental authorization, as ProfilesScreen's pending action. */
internal typealias MasterAction = () -> Unit

/** What a correct profile PIN opens. */
internal enum class PinAction { OpenProfile }
