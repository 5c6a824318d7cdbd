/*
 * Failure carrying a Portuguese message meant to be shown to the user.
 */
package br.com.pelratro.player

import java.io.IOException

class XcAccessException(val publicReason: String) : IOException(publicReason)
