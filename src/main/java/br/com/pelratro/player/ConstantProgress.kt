/*
 * Returns the same progress value fixed at construction on every call.
 */
package br.com.pelratro.player

private class ConstantProgress(private val progress: Float) : () -> Float {
    override fun invoke(): Float = progress
}
