package br.com.pelratro.player

object OrbitaSessionContract {
    /** Whether the session may use offline content; OrbitaOfflineAccess.Decision is one. */
    interface ProfileAccess {
        val allowed: Boolean
    }
}
