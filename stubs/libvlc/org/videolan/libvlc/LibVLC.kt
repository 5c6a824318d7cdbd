package org.videolan.libvlc

import android.content.Context
import org.videolan.libvlc.interfaces.ILibVLC

/**
 * Test stand-in for LibVLC's LibVLC (the native library instance; the real one loads .so files, which this JVM
 * cannot, and then ends the process). Same package, name and constructors; keeps the real ILibVLC type.
 */
class LibVLC(private val context: Context, val options: List<String>?) : ILibVLC by notInStandIn() {
    constructor(context: Context) : this(context, null)

    private var released = false

    override fun getAppContext(): Context = context
    override fun getLibVLC(): ILibVLC = this
    override fun retain(): Boolean = !released
    override fun release() { released = true }
    override fun isReleased(): Boolean = released
}
