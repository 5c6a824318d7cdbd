/*
 * Checks when an install announcement is due and which HTTP statuses call for announcing or
 * rechecking.
 */
package br.com.pelratro.player

object InstallRegistrationRules {
    private const val revalidateAfterMs = 3 * 60 * 1000
    /**
     * Due when lastElapsed is negative, time went backwards, or 180,000 ms have passed.
     */
    fun announceDue(lastElapsed: Long, nowElapsed: Long): Boolean =
        lastElapsed < 0 || nowElapsed < lastElapsed || nowElapsed - lastElapsed >= revalidateAfterMs
    fun shouldAnnounce(http: Int): Boolean = http == 401 || http == 403
    fun shouldRecheck(http: Int): Boolean = http == 200 || http == 201 || http == 409
}
