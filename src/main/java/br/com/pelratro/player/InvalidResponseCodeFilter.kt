/*
 * True only for Media3 HTTP invalid-response-code errors; null gives false.
 */
package br.com.pelratro.player

import androidx.media3.datasource.HttpDataSource

val InvalidResponseCodeFilter = { error: Any? ->
    error is HttpDataSource.InvalidResponseCodeException
}
