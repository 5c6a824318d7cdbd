/*
 * Decides whether an item may be shown: it passes only when ParentalClassificationRules.isAdult is
 * false, and the Context overloads also require ParentalControl.permittedByProfile; entry
 * overloads forward its name, group and description.
 */
package br.com.pelratro.player

import android.content.Context

object HomeVisibilityRules {
    fun allowed(title: String, group: String, description: String = ""): Boolean =
        !ParentalClassificationRules.isAdult(title, group, description)
    fun allowed(entry: M3uEntry): Boolean =
        allowed(entry.name, entry.group, entry.description)

    fun allowed(context: Context, entry: M3uEntry): Boolean =
        allowed(entry) && ParentalControl.permittedByProfile(context, entry)

    fun allowed(context: Context, title: String, group: String, description: String = ""): Boolean =
        allowed(title, group, description) && ParentalControl.permittedByProfile(context, title, group, description)
}
