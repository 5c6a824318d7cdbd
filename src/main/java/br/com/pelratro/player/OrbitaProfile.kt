/*
 * Holds a profile's id, display name and audience, which defaults to ADULTO.
 */
package br.com.pelratro.player

data class OrbitaProfile(
    val id: String,
    val name: String,
    val audience: ProfileAudience = ProfileAudience.ADULTO,
)
