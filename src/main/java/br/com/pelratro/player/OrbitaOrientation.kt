/*
 * Stores the user's screen orientation choice in a private shared-preferences file and applies it
 * to an activity. Values pass through OrientationRules.normalize on both save and read. apply maps
 * the stored choice to a fixed portrait or landscape orientation, or to unspecified for anything
 * else.
 */
package br.com.pelratro.player

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo

object OrbitaOrientation {
    private const val PREFS = "orbita_ui_orientation_v100"
    private const val KEY = "mode"

    const val AUTO = "auto"
    const val PORTRAIT = "portrait"
    const val LANDSCAPE = "landscape"

    fun normalize(value: String?): String = OrientationRules.normalize(value)

    fun read(context: Context): String {
        return normalize(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, AUTO))
    }

    fun save(context: Context, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, normalize(value))
            .apply()
    }

    fun apply(activity: Activity) {
        activity.requestedOrientation = when (read(activity)) {
            PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}
