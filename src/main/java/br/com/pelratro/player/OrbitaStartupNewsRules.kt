package br.com.pelratro.player

/** Decide, ao abrir o app, se o aviso de novidades liga sozinho ou pede a permissão uma vez. */
object OrbitaStartupNewsRules {
    enum class Action { NONE, ENABLE, REQUEST }

    fun decide(ready: Boolean, chosen: Boolean, asked: Boolean, sdk: Int, granted: Boolean): Action = when {
        !ready || chosen -> Action.NONE
        granted -> Action.ENABLE
        sdk >= 33 && !asked -> Action.REQUEST
        else -> Action.NONE
    }
}
