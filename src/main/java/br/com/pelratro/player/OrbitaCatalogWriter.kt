/*
 * A single process-wide lock that makes catalog writers run one at a time.
 */
package br.com.pelratro.player

import kotlinx.coroutines.sync.Mutex

object OrbitaCatalogWriter {
    val mutex = Mutex()
}
