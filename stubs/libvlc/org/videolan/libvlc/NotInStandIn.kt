package org.videolan.libvlc

import java.lang.reflect.Proxy

/**
 * Part of the LibVLC test stand-in (see MediaPlayer.kt): an [I] whose every method fails, for the members of
 * LibVLC's interfaces that the app never calls; the stand-ins implement the ones it does.
 */
internal inline fun <reified I> notInStandIn(): I =
    Proxy.newProxyInstance(I::class.java.classLoader, arrayOf(I::class.java)) { _, method, _ ->
        throw UnsupportedOperationException("LibVLC stand-in: ${method.name} is not called by the app")
    } as I
