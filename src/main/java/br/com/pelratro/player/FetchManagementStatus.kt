package br.com.pelratro.player

import android.content.Context

/**
 * Lê o status de gestão (null quando não houver).
 */
fun fetchManagementStatus(ctx: Context): OrbitaManagementStatus? =
    OrbitaManagementClient.statusOrNull(ctx)
