/*
 * Returns the license status OrbitaMobileLicense computes for the given context.
 */
package br.com.pelratro.player

import android.content.Context

fun checkLicense(ctx: Context): OrbitaMobileLicense.Status =
    OrbitaMobileLicense.check(ctx)
